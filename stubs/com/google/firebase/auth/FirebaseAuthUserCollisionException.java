// Stand-in for Firebase Authentication's FirebaseAuthUserCollisionException, which is not served here: the in-memory
// FirebaseAuth fails a task with it for a sign-up with an email already in use.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
