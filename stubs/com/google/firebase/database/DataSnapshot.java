/*
 * Stand-in for the Firebase Realtime Database snapshot (not the real library).
 */
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** HashMap for an object, Long for a whole number, null for an absent path. */
    public Object getValue() {
        return value;
    }
}
