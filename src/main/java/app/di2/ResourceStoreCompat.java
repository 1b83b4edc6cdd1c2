/*
 * Static entry point that forwards NoteRepository, SchedulersFactory, BackendInteractor,
 * AppPreferences, ReminderHelper, EventTracker and FolderAdapter to
 * ResourceModule.provideResourceStore. It returns the app.folders.NotesPresenter after
 * Preconditions.requireProvided. When the FolderAdapter comes from ResourceHelperCompat with the
 * same module, adapter and presenter share one Resources.
 */
package app.di2;

import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.attrs.SchedulersFactory;
import app.di3.Preconditions;
import app.di3.Provider;
import app.folders.FolderAdapter;
import app.folders.NotesPresenter;
import app.reminder.ReminderHelper;

public abstract class ResourceStoreCompat implements Provider<NotesPresenter> {
    public static NotesPresenter provideResourceStore(ResourceModule module,
                                                      app.analytics.NoteRepository noteRepository, SchedulersFactory schedulersFactory, BackendInteractor backendInteractor,
                                                      AppPreferences preferences, ReminderHelper reminderHelper, EventTracker eventTracker, FolderAdapter folderAdapter) {
        return Preconditions.requireProvided(module.provideResourceStore(noteRepository, schedulersFactory, backendInteractor,
                preferences, reminderHelper, eventTracker, folderAdapter));
    }
}
