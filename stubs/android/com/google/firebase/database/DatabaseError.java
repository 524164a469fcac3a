/*
 * Stand-in for Firebase Realtime Database's DatabaseError (artifact
 * com.google.firebase:firebase-database, not served on Maven Central). The in-process database has
 * no access rules or connection to lose, so no listener is ever cancelled with one.
 */
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
