// Stand-in for Firebase Authentication's FirebaseAuthInvalidCredentialsException, which is not served here: the in-memory
// FirebaseAuth fails a task with it for a wrong password.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
