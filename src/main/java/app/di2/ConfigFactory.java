/*
 * Supplies a NotesDbHelper made by AppModule.provideNoteStore from a Context and AppPreferences,
 * each drawn from its own provider on every get(). The static provideNotesDbHelper does the same
 * work for callers that already hold both values.
 */
package app.di2;

import android.content.Context;

import app.analytics.AppPreferences;
import app.analytics.NotesDbHelper;
import app.di3.Preconditions;
import app.di3.Provider;

public final class ConfigFactory implements Provider {
    private final AppModule module;

    private final Provider contextProvider;

    private final Provider prefsProvider;

    public ConfigFactory(AppModule module, Provider contextProvider, Provider prefsProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.prefsProvider = prefsProvider;
    }

    public static ConfigFactory create(AppModule module, Provider contextProvider,
            Provider prefsProvider) {
        return new ConfigFactory(module, contextProvider, prefsProvider);
    }

    public static NotesDbHelper provideNotesDbHelper(AppModule module, Context context,
            AppPreferences prefs) {
        return Preconditions.requireProvided(module.provideNoteStore(context, prefs));
    }

    @Override
    public NotesDbHelper get() {
        // The context provider is read before the preferences provider, following Java's
        // left-to-right argument order.
        return provideNotesDbHelper(module, (Context) contextProvider.get(), (AppPreferences) prefsProvider.get());
    }
}
