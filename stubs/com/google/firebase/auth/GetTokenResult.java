// Stand-in for Firebase Authentication's GetTokenResult, which is not served here: the result of
// FirebaseUser.getIdToken. This app reads nothing from it, so it carries nothing.
package com.google.firebase.auth;

public final class GetTokenResult {
    GetTokenResult() {
    }
}
