package app.di2;

import app.analytics.AppPreferences;
import app.attrs.SchedulersFactory;
import app.di3.Preconditions;
import app.di3.Provider;
import notes.sync.NoteCleaner;
import notes.sync.NoteCleanupScheduler;

/**
 * Static-only helper wrapping ResourcesModule.provideRenderer.
 */
public abstract class RendererBinding implements Provider {

    public static NoteCleanupScheduler bindRenderer(ResourcesModule resourcesModule, NoteCleaner noteCleaner, SchedulersFactory schedulersFactory, AppPreferences prefs) {
        // A null NoteCleanupScheduler fails here.
        return (NoteCleanupScheduler) Preconditions.requireProvided(resourcesModule.provideRenderer(noteCleaner, schedulersFactory, prefs));
    }

}
