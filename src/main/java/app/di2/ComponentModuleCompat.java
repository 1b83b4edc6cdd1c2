/*
 * Static entry point that forwards NoteRepository, AppPreferences, BackendInteractor and
 * ReminderHelper to ComponentModule.provideComponentA. The NoteInteractor it returns after
 * Preconditions.requireProvided is what ComponentBCompat needs for its presenter.
 */
package app.di2;

import app.analytics.AppPreferences;
import app.account.BackendInteractor;
import app.di3.Preconditions;
import app.di3.Provider;
import app.module.dialogs.NoteInteractor;
import app.reminder.ReminderHelper;

public abstract class ComponentModuleCompat implements Provider<NoteInteractor> {
    public static NoteInteractor provideComponentA(ComponentModule module, app.analytics.NoteRepository noteRepository,
                                                   AppPreferences preferences, BackendInteractor backendInteractor, ReminderHelper reminderHelper) {
        return Preconditions.requireProvided(module.provideComponentA(noteRepository, preferences, backendInteractor, reminderHelper));
    }
}
