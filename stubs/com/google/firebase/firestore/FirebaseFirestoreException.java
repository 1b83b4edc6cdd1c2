// Stand-in for Firebase Firestore's FirebaseFirestoreException, which is not served here: the error type of
// Firestore tasks and listener events. The in-memory FirebaseFirestore has no failing case that raises it.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
