// Stand-in for Cloud Firestore's CollectionReference: a collection path in the in-memory database.
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(String path) {
        super(path);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(path, id);
    }
}
