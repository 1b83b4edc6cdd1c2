/*
 * Builds the note-cleaning and note-presenting objects. provideLoader makes a NoteCleaner from a
 * repository and a backend interactor. provideRenderer wraps a NoteCleaner together with
 * schedulers, preferences and the Resources stored at construction.
 */
package app.di2;

import android.content.res.Resources;

import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.analytics.NoteRepository;
import app.attrs.SchedulersFactory;
import notes.sync.NoteCleaner;
import notes.sync.NotesPresenter;

/**
 * Holds the Resources handed to every NotesPresenter it builds.
 */
public class ResourcesModule {

    private final Resources resources;

    public ResourcesModule(Resources resources) {
        this.resources = resources;
    }

    public NoteCleaner provideLoader(NoteRepository noteRepository, BackendInteractor backendInteractor) {
        // A new NoteCleaner is created on every call; nothing here keeps or shares one.
        return new NoteCleaner(noteRepository, backendInteractor);
    }

    public NotesPresenter provideRenderer(NoteCleaner noteCleaner, SchedulersFactory schedulersFactory, AppPreferences prefs) {
        return new NotesPresenter(noteCleaner, schedulersFactory, prefs, resources);
    }

}
