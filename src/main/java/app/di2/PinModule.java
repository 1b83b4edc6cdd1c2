package app.di2;

import android.content.Context;

import app.analytics.AppPreferences;
import app.analytics.CryptoHelper;
import app.analytics.NotesDbHelper;
import app.pin.PinPresenter;

/**
 * Holds one PIN screen's arguments: new PIN or entry, the additional protection mode, the
 * activity lock mode and the hash to check against (null for the saved password).
 */
public class PinModule {

    private final Context context;
    private final boolean setNewPin;
    private final int mode;
    private final int activityLockMode;
    private final String hash;

    public PinModule(Context context, boolean setNewPin, int mode, int activityLockMode, String hash) {
        this.context = context;
        this.setNewPin = setNewPin;
        this.mode = mode;
        this.activityLockMode = activityLockMode;
        this.hash = hash;
    }

    public PinPresenter providePinPresenter(CryptoHelper cryptoHelper, NotesDbHelper dbHelper, AppPreferences prefs) {
        // Each call builds a new presenter from this module's arguments. A null hash checks
        // against the saved password.
        return new PinPresenter(cryptoHelper, dbHelper, prefs, context, setNewPin, mode, activityLockMode, hash);
    }
}
