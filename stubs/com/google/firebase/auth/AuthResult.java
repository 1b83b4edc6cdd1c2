// Stand-in for Firebase Authentication's AuthResult, which is not served here: the result of a sign-in or
// sign-up. This app reads nothing from it, so it carries nothing.
package com.google.firebase.auth;

public final class AuthResult {
    AuthResult() {
    }
}
