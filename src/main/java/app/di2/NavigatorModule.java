/*
 * Builds two objects and keeps no state. One is a BackupManager made from five services. The other
 * is an AttachmentWriter that takes a BackupManager as one of its inputs, so a BackupManager must
 * exist before provideRouter can be called.
 */
package app.di2;

import android.content.Context;

import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.analytics.AttachmentWriter;
import app.analytics.BackupManager;
import app.analytics.CryptoHelper;
import app.analytics.EventTracker;
import app.analytics.NoteRepository;

public class NavigatorModule {

    public BackupManager provideNavigatorCore(
            Context context, NoteRepository noteRepository, BackendInteractor backendInteractor,
            AppPreferences prefs, CryptoHelper cryptoHelper) {

        // A new BackupManager is created on each call; this module neither keeps nor reuses it.
        return new BackupManager(
                context, noteRepository, backendInteractor, prefs, cryptoHelper);
    }

    public AttachmentWriter provideRouter(
            AppPreferences prefs, BackupManager backupManager, EventTracker eventTracker) {

        return new AttachmentWriter(prefs, backupManager, eventTracker);
    }
}
