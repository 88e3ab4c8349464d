package com.norrara.sdk.firebase;

/**
 * Receives each model that a database listener builds.
 */
public interface ValueSetter<V> {
    void set(V value);
}
