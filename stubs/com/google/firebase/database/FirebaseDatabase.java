// Stand-in for the Firebase Realtime Database client, which no registry here serves: the database
// tree is the JSON file named by the system property "firebase.database.file".
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(System.getProperty("firebase.database.file", "stubs/database.json"), new String[0]);
    }
}
