/*
 * Supplies AppPreferences by passing the Context from its stored provider to
 * AppModule.provideContext and returning the result through Preconditions.requireProvided. Nothing
 * is cached, so every get() repeats both steps.
 */
package app.di2;

import android.content.Context;

import app.analytics.AppPreferences;
import app.di3.Preconditions;
import app.di3.Provider;

public final class AppStateFactory implements Provider {
    private final AppModule module;

    private final Provider contextProvider;

    public AppStateFactory(AppModule module, Provider contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static AppStateFactory create(AppModule module, Provider contextProvider) {
        return new AppStateFactory(module, contextProvider);
    }

    public static AppPreferences provideAppPreferences(AppModule module, Context context) {
        return Preconditions.requireProvided(module.provideContext(context));
    }

    @Override
    public AppPreferences get() {
        // The raw provider result is cast to Context before the module is called.
        return provideAppPreferences(module, (Context) contextProvider.get());
    }
}
