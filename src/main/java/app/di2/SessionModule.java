/*
 * Holds one note editor session's values, fixed at construction, and feeds them to
 * NoteEditorPresenter alongside the graph's shared objects. provideJobState builds the
 * NoteEditorInteractor that provideSessionHandler then takes as its first argument. AppComponent
 * takes this module for noteEditorDialogInjector, which fills EditNoteFragment.
 */
package app.di2;

import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.attrs.SchedulersFactory;
import app.editnote.binding.NoteEditorInteractor;
import app.editnote.binding.NoteEditorPresenter;
import app.reminder.ReminderHelper;
import app.util.AudioHelper;
import app.util.DeviceInfo;
import app.util.EncryptedImageRepository;
import app.account.BackendInteractor;
import app.account.ErrorMessageResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.model2.TimedItem;

public class SessionModule {
    private long sessionId;
    private int sessionType;
    private TimedItem sessionStore;
    private boolean sessionActive;
    private boolean sessionPaused;
    private boolean sessionLocked;
    private int sessionCount;
    private Context sessionContext;
    private Bundle sessionBundle;

    public SessionModule(long id, int type,
                         TimedItem item, boolean isNew, boolean isCreateFirstSession, boolean isEditMode,
                         int numOfSessions, Context context, Bundle arguments) {
        this.sessionId = id;
        this.sessionType = type;
        this.sessionStore = item;
        // The flags are stored under different names: sessionActive holds isNew, sessionPaused
        // holds isCreateFirstSession and sessionLocked holds isEditMode, and they reach the
        // presenter in that order.
        this.sessionActive = isNew;
        this.sessionPaused = isCreateFirstSession;
        this.sessionLocked = isEditMode;
        this.sessionCount = numOfSessions;
        this.sessionContext = context;
        this.sessionBundle = arguments;
    }

    public NoteEditorInteractor provideJobState(app.analytics.NoteRepository repoWriter, ReminderHelper reminderHelper,
                                       SchedulersFactory schedulersFactory, BackendInteractor inter) {
        return new NoteEditorInteractor(repoWriter, reminderHelper, schedulersFactory, inter);
    }

    public NoteEditorPresenter provideSessionHandler(NoteEditorInteractor presenter, BackendInteractor connection,
                                                   app.analytics.NoteRepository interactor, EncryptedImageRepository imageRepository,
                                                   AudioHelper audioHelper, ErrorMessageResolver resolver, SchedulersFactory schedulersFactory,
                                                   AppPreferences store, ReminderHelper helper, EventTracker tracker, DeviceInfo info) {
        // A new android.os.Handler is created on each call and, with no arguments, binds to the
        // calling thread's Looper, so this must run on a thread that has one. DeviceInfo is passed
        // before EventTracker here, the reverse of this method's parameters.
        return new NoteEditorPresenter(presenter, connection, interactor, imageRepository, audioHelper,
                resolver, schedulersFactory, store, helper, sessionContext, new Handler(), info, tracker,
                sessionBundle, sessionId, sessionType, sessionStore, sessionActive, sessionPaused, sessionLocked,
                sessionCount);
    }
}
