package app.biometric;

/**
 * View of an entry screen; told when the entered secret or the fingerprint is accepted (the
 * secret is null for a fingerprint).
 */
public interface BasePinView {

    /**
     * On a fingerprint success this runs on the main thread, after the mode is stored.
     */
    void onPinAccepted(String encryptedPassword);
}
