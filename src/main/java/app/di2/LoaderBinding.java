/*
 * Holds a static helper that asks ResourcesModule.provideLoader for a NoteCleaner built from a
 * NoteRepository and a BackendInteractor, and returns it through Preconditions.requireProvided.
 */
package app.di2;

import app.account.BackendInteractor;
import app.analytics.NoteRepository;
import app.di3.Preconditions;
import app.di3.Provider;
import notes.sync.NoteCleaner;

public abstract class LoaderBinding implements Provider {

    public static NoteCleaner bindLoader(ResourcesModule resourcesModule, NoteRepository noteRepository, BackendInteractor backendInteractor) {
        return (NoteCleaner) Preconditions.requireProvided(resourcesModule.provideLoader(noteRepository, backendInteractor));
    }

}
