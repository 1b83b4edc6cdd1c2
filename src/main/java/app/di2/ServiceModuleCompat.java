/*
 * Static entry point that forwards Context, NoteRepository, BackendInteractor, AppPreferences and
 * CryptoHelper to ServiceModule.provideServiceA. It returns the BackupManager after
 * Preconditions.requireProvided, and ServiceStoreCompat takes such a BackupManager to build its
 * AttachmentWriter.
 */
package app.di2;

import android.content.Context;

import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.analytics.BackupManager;
import app.analytics.CryptoHelper;
import app.di3.Preconditions;
import app.di3.Provider;

public abstract class ServiceModuleCompat implements Provider<BackupManager> {
    public static BackupManager provideServiceA(ServiceModule module, Context context,
                                                app.analytics.NoteRepository noteRepository, BackendInteractor backendInteractor, AppPreferences preferences,
                                                CryptoHelper cryptoHelper) {
        return Preconditions.requireProvided(module.provideServiceA(context, noteRepository, backendInteractor, preferences, cryptoHelper));
    }
}
