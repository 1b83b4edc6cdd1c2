/*
 * Holds one static helper that asks a PinModule for a PinPresenter built from a CryptoHelper, a
 * NotesDbHelper and AppPreferences. The result is passed through Preconditions.requireProvided and
 * then cast.
 */
package app.di2;

import app.analytics.AppPreferences;
import app.analytics.CryptoHelper;
import app.analytics.NotesDbHelper;
import app.di3.Preconditions;
import app.di3.Provider;
import app.pin.PinPresenter;

public abstract class ControllerBinding implements Provider {

    public static PinPresenter bindController(PinModule pinModule, CryptoHelper cryptoHelper, NotesDbHelper dbHelper, AppPreferences prefs) {
        return (PinPresenter) Preconditions.requireProvided(pinModule.providePinPresenter(cryptoHelper, dbHelper, prefs));
    }

}
