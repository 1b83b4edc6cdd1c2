/*
 * Supplies a DeviceInfo made by AppModule.provideStorage from a Context, reading the context
 * provider afresh on every get(). The static provideDeviceInfo performs the module call and the
 * Preconditions.requireProvided step; the instance method adds only the provider lookup and the
 * cast.
 */
package app.di2;

import android.content.Context;

import app.di3.Preconditions;
import app.di3.Provider;
import app.util.DeviceInfo;

public final class ResourceProviderFactory implements Provider {
    private final AppModule module;

    private final Provider contextProvider;

    public ResourceProviderFactory(AppModule module, Provider contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static ResourceProviderFactory create(AppModule module, Provider contextProvider) {
        return new ResourceProviderFactory(module, contextProvider);
    }

    public static DeviceInfo provideDeviceInfo(AppModule module, Context context) {
        return Preconditions.requireProvided(module.provideStorage(context));
    }

    @Override
    public DeviceInfo get() {
        return provideDeviceInfo(module, (Context) contextProvider.get());
    }
}
