// Stand-in for Firebase Authentication, which is not served here: keeps email/password accounts in memory
// (email -> password, uid, verified flag) for the life of the process. Only the members this app calls.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    /** One stored account. Guarded by the FirebaseAuth instance. */
    static final class Account {
        final String email;
        final String uid;
        String password;
        boolean emailVerified;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
            this.uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        }
    }

    private static FirebaseAuth instance;

    private final Map<String, Account> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /**
     * Stands in for the user opening the link of the verification email (no email is sent here).
     * Like the real service, a signed-in user sees the change after FirebaseUser.reload() or a new sign-in.
     */
    public static void markEmailVerified(String email) {
        FirebaseAuth auth = getInstance();
        synchronized (auth) {
            Account account = auth.accounts.get(key(email));
            if (account != null) account.emailVerified = true;
        }
    }

    /** The language of the emails the service would send; no emails are sent here. */
    public void setLanguageCode(String languageCode) {
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = accounts.get(key(email));
        if (account == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user record for this email."));
        }
        if (!account.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        }
        currentUser = new FirebaseUser(this, account);
        return Tasks.forResult(new AuthResult());
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = key(email);
        if (accounts.containsKey(key)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
        }
        // No password strength or email format check here; Firebase rejects passwords under six
        // characters and malformed emails.
        Account account = new Account(key, password);
        accounts.put(key, account);
        currentUser = new FirebaseUser(this, account);
        return Tasks.forResult(new AuthResult());
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(key(email))) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user record for this email."));
        }
        return Tasks.forResult(null);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    // For FirebaseUser

    /** The stored account, or null once it was deleted. */
    synchronized Account find(Account account) {
        return accounts.get(account.email) == account ? account : null;
    }

    synchronized void remove(Account account) {
        accounts.remove(account.email);
        if (currentUser != null && currentUser.account == account) currentUser = null;
    }

    private static String key(String email) {
        // Null maps to the empty key, so lookups just miss; Firebase throws on a null or empty
        // email.
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }
}
