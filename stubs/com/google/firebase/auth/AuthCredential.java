// Stand-in for Firebase Authentication's AuthCredential, which is not served here: an email and password
// made by EmailAuthProvider.getCredential, checked by FirebaseUser.reauthenticate.
package com.google.firebase.auth;

public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
