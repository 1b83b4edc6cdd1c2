// Stand-in for Firebase Authentication's FirebaseAuthInvalidUserException, which is not served here: the in-memory
// FirebaseAuth fails a task with it for an unknown or deleted account.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidUserException extends FirebaseException {
    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
