package app.biometric;

/**
 * Host of the lock entry and setup screens (PIN, password, pattern): receives the accepted or newly
 * set secret, the additional protection mode that was set, wrong entries and the action text taps.
 */
public interface PinHost {

    void onPasswordEntered(String password, int type);

    /**
     * mode is the additional protection mode: 2 is the fake password and 3 is self-destruction.
     */
    void onProtectionModeSet(int mode);

    void onWrongPin();

    void onActionTextClicked();

    void onActionTextClickedWithPassword();
}
