// Stand-in for Firebase Authentication's FirebaseUser, which is not served here: the signed-in account of the
// in-memory FirebaseAuth. The verified flag is cached, as in the real SDK, until reload() or a new sign-in.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final FirebaseAuth auth;
    final FirebaseAuth.Account account;
    private volatile boolean emailVerified;

    FirebaseUser(FirebaseAuth auth, FirebaseAuth.Account account) {
        this.auth = auth;
        this.account = account;
        this.emailVerified = account.emailVerified;
    }

    public String getUid() {
        return account.uid;
    }

    public String getEmail() {
        return account.email;
    }

    /** Email/password accounts have no photo. */
    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /**
     * No recent-login or strength check here; Firebase can fail this with
     * FirebaseAuthRecentLoginRequiredException or a weak-password error.
     */
    public Task<Void> updatePassword(String password) {
        synchronized (auth) {
            if (auth.find(account) == null) return userGone();
            account.password = password;
        }
        return Tasks.forResult(null);
    }

    /** Nothing is sent: FirebaseAuth.markEmailVerified stands in for opening the link. */
    public Task<Void> sendEmailVerification() {
        if (auth.find(account) == null) return userGone();
        return Tasks.forResult(null);
    }

    public Task<Void> reload() {
        synchronized (auth) {
            if (auth.find(account) == null) return userGone();
            emailVerified = account.emailVerified;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        synchronized (auth) {
            if (auth.find(account) == null) return userGone();
            auth.remove(account);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        synchronized (auth) {
            if (auth.find(account) == null) return userGone();
            String email = credential.email == null ? "" : credential.email.trim();
            if (!account.email.equalsIgnoreCase(email)) {
                return Tasks.forException(new FirebaseAuthInvalidUserException("The credential belongs to a different user."));
            }
            if (!account.password.equals(credential.password)) {
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
            }
        }
        return Tasks.forResult(null);
    }

    /** There is no token server: any live account gets a token, refreshed or not. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (auth.find(account) == null) return userGone();
        return Tasks.forResult(new GetTokenResult());
    }

    private static <T> Task<T> userGone() {
        return Tasks.forException(new FirebaseAuthInvalidUserException("The user account no longer exists."));
    }
}
