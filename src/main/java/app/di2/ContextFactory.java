/*
 * Supplies the Context returned by AppModule.provideAppContext, passed through
 * Preconditions.requireProvided on every get(). It depends on the module alone and takes no
 * providers.
 */
package app.di2;

import android.content.Context;

import app.di3.Preconditions;
import app.di3.Provider;

public final class ContextFactory implements Provider {
    private final AppModule module;

    public ContextFactory(AppModule module) {
        this.module = module;
    }

    public static ContextFactory create(AppModule module) {
        return new ContextFactory(module);
    }

    public static Context provideContext(AppModule module) {
        return Preconditions.requireProvided(module.provideAppContext());
    }

    @Override
    public Context get() {
        return provideContext(module);
    }
}
