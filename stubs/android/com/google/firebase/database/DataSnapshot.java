/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (artifact
 * com.google.firebase:firebase-database, not served on Maven Central): the value a path had when
 * the event was made.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class DataSnapshot {
    private static final Gson GSON = new Gson();

    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    /**
     * The value read into the given class, or null when the path holds nothing.
     */
    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : GSON.fromJson(value, valueType);
    }
}
