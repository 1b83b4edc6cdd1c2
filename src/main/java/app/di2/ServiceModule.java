/*
 * The module AppComponent takes for importEncryptedBackupInjector. provideServiceA builds a
 * BackupManager from Context, NoteRepository, BackendInteractor, preferences and CryptoHelper.
 * provideServiceB wraps a given BackupManager, together with preferences and EventTracker, in an
 * AttachmentWriter.
 */
package app.di2;

import android.content.Context;

import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.analytics.BackupManager;
import app.analytics.AttachmentWriter;
import app.analytics.EventTracker;
import app.analytics.NotesDbHelper;
import app.analytics.CryptoHelper;

public class ServiceModule {

    public ServiceModule() {
    }

    public BackupManager provideServiceA(Context context, app.analytics.NoteRepository writer,
                                      BackendInteractor connection, AppPreferences configurer, CryptoHelper cryptoHelper) {
        return new BackupManager(context, writer, connection, configurer, cryptoHelper);
    }

    public AttachmentWriter provideServiceB(Context context, AppPreferences configurer, NotesDbHelper cacheFetcher,
                                          BackupManager backupManager, EventTracker tracker) {
        return new AttachmentWriter(configurer, backupManager, tracker);
    }
}
