/*
 * Static entry point that forwards NoteRepository, ReminderHelper, SchedulersFactory and
 * BackendInteractor to SessionModule.provideJobState. It returns the NoteEditorInteractor after
 * Preconditions.requireProvided, and SessionHandlerCompat needs that interactor to build the
 * presenter.
 */
package app.di2;

import app.attrs.SchedulersFactory;
import app.account.BackendInteractor;
import app.di3.Preconditions;
import app.di3.Provider;
import app.editnote.binding.NoteEditorInteractor;
import app.reminder.ReminderHelper;

public abstract class SessionModuleCompat implements Provider<NoteEditorInteractor> {
    public static NoteEditorInteractor provideJobState(SessionModule module,
                                                 app.analytics.NoteRepository noteRepository, ReminderHelper reminderHelper, SchedulersFactory schedulersFactory,
                                                 BackendInteractor backendInteractor) {
        return Preconditions.requireProvided(module.provideJobState(noteRepository, reminderHelper, schedulersFactory, backendInteractor));
    }
}
