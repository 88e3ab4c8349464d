/*
 * Stand-in for the Firebase Realtime Database reference (not the real library): a path into the
 * tree of the FirebaseDatabase stand-in. Callbacks arrive on the main looper, as the real
 * client's do.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> segments = new ArrayList<>();
    private final Set<ValueEventListener> valueListeners = ConcurrentHashMap.newKeySet();

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, String.join("/", segments) + "/" + path);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        post(listener, false);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        valueListeners.add(listener);
        // The listener fires once here because this stub's tree never changes after loading,
        // whereas the real client calls it again on each change at the path.
        post(listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        valueListeners.remove(listener);
    }

    private void post(final ValueEventListener listener, final boolean onlyWhileRegistered) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onlyWhileRegistered && !valueListeners.contains(listener)) {
                    return;
                }
                if (database.getLoadError() != null) {
                    listener.onCancelled(database.getLoadError());
                } else {
                    listener.onDataChange(new DataSnapshot(database.valueAt(segments)));
                }
            }
        });
    }
}
