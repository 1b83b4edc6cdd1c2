/*
 * Holds a static helper that builds a NotesPresenter through ResourcesModule.provideRenderer from
 * a NoteCleaner, a SchedulersFactory and AppPreferences. The module adds its own Resources, and
 * the result is cast before it is returned.
 */
package app.di2;

import app.analytics.AppPreferences;
import app.attrs.SchedulersFactory;
import app.di3.Preconditions;
import app.di3.Provider;
import notes.sync.NoteCleaner;
import notes.sync.NotesPresenter;

public abstract class RendererBinding implements Provider {

    public static NotesPresenter bindRenderer(ResourcesModule resourcesModule, NoteCleaner noteCleaner, SchedulersFactory schedulersFactory, AppPreferences prefs) {
        // A null NotesPresenter fails here.
        return (NotesPresenter) Preconditions.requireProvided(resourcesModule.provideRenderer(noteCleaner, schedulersFactory, prefs));
    }

}
