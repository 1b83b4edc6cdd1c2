package app.biometric;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.analytics.AppPreferences;
import ru.talrefen.protectednotes.R;

/**
 * Base of the entry screens' logic: keeps the view, records whether the real or the fake password
 * opened the app, and offers the fingerprint on the lock screen.
 */
public class BaseBiometricAuthenticator {

    /**
     * activityLockMode of the lock screen (ProtectionActivity); 0 is the backup import and 2 the
     * protection setup in settings, where the fingerprint cannot stand in for the secret.
     */
    public static final int LOCK_SCREEN_MODE = 1;

    protected final AppPreferences prefManager;
    protected final String token;

    private final Context context;
    private final boolean newPin;
    private final int activityLockMode;

    private BasePinView callback;
    private BiometricPrompt prompt;

    public BaseBiometricAuthenticator(AppPreferences prefManager, Context context, boolean newPin,
                                      int activityLockMode, String token) {
        this.prefManager = prefManager;
        this.context = context;
        this.newPin = newPin;
        this.activityLockMode = activityLockMode;
        this.token = token;
    }

    public void setCallback(BasePinView callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        // Cancels a showing prompt before the view is dropped, so that no prompt outlives the
        // screen.
        onStart();
        callback = null;
    }

    /**
     * True when the fake password was entered, false for the real one (or the fingerprint).
     */
    protected void updateAuthEnabled(boolean fakePasswordEntered) {
        // Stored in preferences, so the mode outlasts this screen.
        prefManager.setInFakePasswordMode(fakePasswordEntered);
    }

    /**
     * The fake password opens the app only while its mode (2) is on and its hash is stored.
     */
    protected boolean isModeEnabled() {
        return prefManager.hasFakePassword();
    }

    public boolean isAuthNotNone() {
        return prefManager.isProtectionEnabled();
    }

    /**
     * Cancels a fingerprint prompt that is showing; called when the screen pauses.
     */
    public void onStart() {
        if (prompt != null) {
            prompt.cancelAuthentication();
            // Cleared so that a second call does nothing, and the next authenticateIfAvailable
            // builds a fresh prompt.
            prompt = null;
        }
    }

    /**
     * Shows the fingerprint prompt on the lock screen when it is enabled and a strong biometric is
     * enrolled; a recognised finger is accepted like the real password.
     */
    public void authenticateIfAvailable(Fragment fragment) {
        // The fingerprint stands in only for the saved password on the lock screen. Setting a new
        // secret, a token, another mode or a disabled fingerprint all skip it.
        if (newPin || token != null || activityLockMode != LOCK_SCREEN_MODE || !prefManager.isFingerprintEnabled()) {
            return;
        }
        // Checks the same class that setAllowedAuthenticators asks for, so the prompt never opens
        // for a sensor it would refuse.
        if (BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                != BiometricManager.BIOMETRIC_SUCCESS) {
            return;
        }
        // Callbacks run on the main thread, the same thread that touches prompt and callback.
        prompt = new BiometricPrompt(fragment, ContextCompat.getMainExecutor(context),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        // Cleared first, so a later onStart does not cancel a prompt that has
                        // already finished.
                        prompt = null;
                        updateAuthEnabled(false);
                        // With no view attached, the success is still recorded in preferences.
                        if (callback != null) callback.onPinAccepted(null);
                    }
                });
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(context.getString(R.string.fingerprint_prompt_title))
                .setNegativeButtonText(context.getString(R.string.dialog_cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build());
    }
}
