// Stand-in for Firebase Authentication's EmailAuthProvider, which is not served here: makes the email and
// password credential that FirebaseUser.reauthenticate checks against the in-memory accounts.
package com.google.firebase.auth;

public final class EmailAuthProvider {
    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
