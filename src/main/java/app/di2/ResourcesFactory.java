/*
 * Supplies the Resources returned by AppModule.provideResourcesApp, passed through
 * Preconditions.requireProvided on every get(). It depends on nothing but the module.
 */
package app.di2;

import android.content.res.Resources;

import app.di3.Preconditions;
import app.di3.Provider;

public final class ResourcesFactory implements Provider {
    private final AppModule module;

    public ResourcesFactory(AppModule module) {
        this.module = module;
    }

    public static ResourcesFactory create(AppModule module) {
        return new ResourcesFactory(module);
    }

    public static Resources provideResources(AppModule module) {
        return Preconditions.requireProvided(module.provideResourcesApp());
    }

    @Override
    public Resources get() {
        return provideResources(module);
    }
}
