/*
 * Backs AppComponent's protectionRuleInjector, which fills FoldersFragment, using Resources
 * captured at construction. provideResourceHelper builds a FolderAdapter. provideResourceStore
 * takes a FolderAdapter from outside instead of building one, and passes it with the same
 * Resources into app.folders.NotesPresenter.
 */
package app.di2;

import android.content.res.Resources;

import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.attrs.SchedulersFactory;
import app.account.BackendInteractor;
import app.folders.FolderAdapter;
import app.folders.NotesPresenter;
import app.reminder.ReminderHelper;

public class ResourceModule {
    private final Resources resources;

    public ResourceModule(Resources resources) {
        this.resources = resources;
    }

    public FolderAdapter provideResourceHelper() {
        return new FolderAdapter(resources);
    }

    public NotesPresenter provideResourceStore(app.analytics.NoteRepository repoWriter, SchedulersFactory schedulersFactory,
                                           BackendInteractor interactor, AppPreferences store, ReminderHelper reminderHelper,
                                           EventTracker tracker, FolderAdapter helper) {
        // FolderAdapter goes first and Resources last in this constructor, unlike the method's own
        // parameter order.
        return new NotesPresenter(helper, repoWriter, interactor, store, schedulersFactory,
                reminderHelper, tracker, resources);
    }
}
