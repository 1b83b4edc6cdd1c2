/*
 * Static entry point that forwards eleven shared objects to SessionModule.provideSessionHandler
 * and returns the NoteEditorPresenter after Preconditions.requireProvided. The
 * NoteEditorInteractor it takes is what SessionModuleCompat builds, so that call must come first.
 * The rest of what the presenter receives comes from the SessionModule instance: the note id,
 * type, item, three flags, count, Context and arguments Bundle.
 */
package app.di2;

import app.account.BackendInteractor;
import app.account.ErrorMessageResolver;
import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.attrs.SchedulersFactory;
import app.di3.Preconditions;
import app.di3.Provider;
import app.editnote.binding.NoteEditorInteractor;
import app.editnote.binding.NoteEditorPresenter;
import app.util.AudioHelper;
import app.util.DeviceInfo;
import app.util.EncryptedImageRepository;
import app.reminder.ReminderHelper;

public abstract class SessionHandlerCompat implements Provider<NoteEditorPresenter> {
    public static NoteEditorPresenter provideSessionHandler(SessionModule module,
                                                            NoteEditorInteractor noteEditorInteractor, BackendInteractor backendInteractor,
                                                            app.analytics.NoteRepository noteRepository, EncryptedImageRepository imageRepository, AudioHelper audioHelper,
                                                            ErrorMessageResolver errorMessageResolver, SchedulersFactory schedulersFactory, AppPreferences preferences,
                                                            ReminderHelper reminderHelper, EventTracker eventTracker, DeviceInfo deviceInfo) {
        return Preconditions.requireProvided(module.provideSessionHandler(noteEditorInteractor, backendInteractor, noteRepository,
                imageRepository, audioHelper, errorMessageResolver, schedulersFactory, preferences, reminderHelper,
                eventTracker, deviceInfo));
    }
}
