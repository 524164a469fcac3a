/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (artifact
 * com.google.firebase:firebase-database, not served on Maven Central): a path in the in-process
 * tree of FirebaseDatabase. Values are stored as their JSON form (Gson), as Firebase stores a
 * bean's fields.
 */
package com.google.firebase.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private static final Gson GSON = new Gson();

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * @param pathString one key or several joined with "/"
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    /**
     * Writes the value (null removes it) and tells the listeners it concerns.
     */
    public void setValue(Object value) {
        database.set(path, value == null ? null : GSON.toJsonTree(value));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(listener);
    }

    public static void goOffline() {
        FirebaseDatabase.getInstance().setOnline(false);
    }

    public static void goOnline() {
        FirebaseDatabase.getInstance().setOnline(true);
    }
}
