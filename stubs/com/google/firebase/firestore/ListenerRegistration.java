// Stand-in for Firebase Firestore's ListenerRegistration, which is not served here: remove() stops the
// in-memory FirebaseFirestore from delivering further events to that listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
