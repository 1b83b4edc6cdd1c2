// Stand-in for Firebase Firestore's EventListener, which is not served here: the snapshot listener callback
// (one method, so Kotlin lambdas convert to it). The in-memory store never reports an error.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
