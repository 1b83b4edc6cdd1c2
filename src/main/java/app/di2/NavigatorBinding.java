/*
 * Holds a static helper that builds a BackupManager through NavigatorModule.provideNavigatorCore
 * from a Context, a NoteRepository, a BackendInteractor, AppPreferences and a CryptoHelper. It
 * returns the result through Preconditions.requireProvided after a cast.
 */
package app.di2;

import android.content.Context;

import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.analytics.BackupManager;
import app.analytics.CryptoHelper;
import app.analytics.NoteRepository;
import app.di3.Preconditions;
import app.di3.Provider;

public abstract class NavigatorBinding implements Provider {

    public static BackupManager bindNavigatorCore(NavigatorModule navigatorModule, Context context, NoteRepository noteRepository, BackendInteractor backendInteractor, AppPreferences prefs, CryptoHelper cryptoHelper) {
        return (BackupManager) Preconditions.requireProvided(navigatorModule.provideNavigatorCore(context, noteRepository, backendInteractor, prefs, cryptoHelper));
    }

}
