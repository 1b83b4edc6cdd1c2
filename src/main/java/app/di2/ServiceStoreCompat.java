/*
 * Static entry point that forwards its arguments in the same order to
 * ServiceModule.provideServiceB and returns the AttachmentWriter after
 * Preconditions.requireProvided. Its BackupManager argument is of the kind ServiceModuleCompat
 * produces.
 */
package app.di2;

import android.content.Context;

import app.analytics.AppPreferences;
import app.analytics.AttachmentWriter;
import app.analytics.BackupManager;
import app.analytics.EventTracker;
import app.analytics.NotesDbHelper;
import app.di3.Preconditions;
import app.di3.Provider;

public abstract class ServiceStoreCompat implements Provider<AttachmentWriter> {
    public static AttachmentWriter provideAttachmentWriter(ServiceModule module, Context context,
                                                           AppPreferences preferences, NotesDbHelper notesDbHelper, BackupManager backupManager, EventTracker eventTracker) {
        return Preconditions.requireProvided(module.provideServiceB(context, preferences, notesDbHelper, backupManager, eventTracker));
    }
}
