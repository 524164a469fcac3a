/*
 * Stand-in for Firebase Realtime Database (com.google.firebase.database, artifact
 * com.google.firebase:firebase-database), which is not served on Maven Central. It keeps one
 * in-process tree of JSON values: setValue writes at a path, and every value listener on that path,
 * above it or below it gets the new value of its own path on the main thread. While offline
 * (DatabaseReference.goOffline) events are held back; going online delivers each listener its
 * current value.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final JsonObject root = new JsonObject();
    private final List<List<String>> listenerPaths = new ArrayList<>();
    private final List<ValueEventListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean online = true;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    synchronized JsonElement get(List<String> path) {
        JsonElement node = root;
        for (String key : path) {
            if (node == null || !node.isJsonObject()) {
                return null;
            }
            node = node.getAsJsonObject().get(key);
        }
        return node == null ? null : node.deepCopy();
    }

    synchronized void set(List<String> path, JsonElement value) {
        if (path.isEmpty()) {
            for (String key : new ArrayList<>(root.keySet())) {
                root.remove(key);
            }
            if (value != null && value.isJsonObject()) {
                for (String key : value.getAsJsonObject().keySet()) {
                    root.add(key, value.getAsJsonObject().get(key));
                }
            }
        } else {
            JsonObject parent = root;
            for (String key : path.subList(0, path.size() - 1)) {
                JsonElement child = parent.get(key);
                if (child == null || !child.isJsonObject()) {
                    if (value == null) {
                        return;
                    }
                    child = new JsonObject();
                    parent.add(key, child);
                }
                parent = child.getAsJsonObject();
            }
            String last = path.get(path.size() - 1);
            if (value == null) {
                parent.remove(last);
            } else {
                parent.add(last, value);
            }
        }
        if (!online) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            List<String> listenerPath = listenerPaths.get(i);
            if (startsWith(path, listenerPath) || startsWith(listenerPath, path)) {
                post(listenerPath, listeners.get(i));
            }
        }
    }

    synchronized void addListener(List<String> path, ValueEventListener listener) {
        listenerPaths.add(path);
        listeners.add(listener);
        if (online) {
            post(path, listener);
        }
    }

    synchronized void removeListener(ValueEventListener listener) {
        int index;
        while ((index = listeners.indexOf(listener)) >= 0) {
            listeners.remove(index);
            listenerPaths.remove(index);
        }
    }

    synchronized void setOnline(boolean online) {
        boolean wasOffline = !this.online;
        this.online = online;
        if (online && wasOffline) {
            for (int i = 0; i < listeners.size(); i++) {
                post(listenerPaths.get(i), listeners.get(i));
            }
        }
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    /**
     * Delivers the value the path has when the event runs, unless the listener was removed or the
     * database went offline in the meantime.
     */
    private void post(final List<String> path, final ValueEventListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (!online || !listeners.contains(listener)) {
                        return;
                    }
                }
                listener.onDataChange(new DataSnapshot(get(path)));
            }
        });
    }
}
