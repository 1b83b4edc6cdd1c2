/*
 * Backs AppComponent's dialogInjector, whose injector fills NotesListFragment, using Resources and
 * an arguments Bundle captured at construction. provideComponentA makes the NoteInteractor that
 * provideComponentB wraps, together with the stored Resources and Bundle, in
 * app.module.dialogs.NotesPresenter. provideComponentC makes a FileImporter from shared objects
 * only.
 */
package app.di2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.analytics.FileImporter;
import app.attrs.SchedulersFactory;
import app.account.BackendInteractor;
import app.module.dialogs.NoteInteractor;
import app.module.dialogs.NotesPresenter;
import app.reminder.ReminderHelper;

public class ComponentModule {
    /**
     * Set only by the constructor and read only by provideComponentB.
     */
    Resources resources;
    Bundle arguments;

    public ComponentModule(Resources resources, Bundle arguments) {
        this.resources = resources;
        this.arguments = arguments;
    }

    public NoteInteractor provideComponentA(app.analytics.NoteRepository saver, AppPreferences preferenceHelper,
                                         BackendInteractor backendInteractor, ReminderHelper reminderHelper) {
        return new NoteInteractor(saver, preferenceHelper, backendInteractor, reminderHelper);
    }

    public NotesPresenter provideComponentB(NoteInteractor interactor, SchedulersFactory schedulersFactory,
                                        AppPreferences helper, EventTracker tracker) {
        return new NotesPresenter(interactor, schedulersFactory, helper, resources, tracker, arguments);
    }

    public FileImporter provideComponentC(Context context, app.analytics.NoteRepository noteSaver, BackendInteractor interactor) {
        return new FileImporter(context, noteSaver, interactor);
    }
}
