/*
 * Supplies the FirebaseRemoteConfig returned by AppModule.provideRemoteConfig, passed through
 * Preconditions.requireProvided on every get(). It needs only the module, so it takes no other
 * providers.
 */
package app.di2;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.di3.Preconditions;
import app.di3.Provider;

public final class RemoteConfigFactory implements Provider {
    private final AppModule module;

    public RemoteConfigFactory(AppModule module) {
        this.module = module;
    }

    public static RemoteConfigFactory create(AppModule module) {
        return new RemoteConfigFactory(module);
    }

    public static FirebaseRemoteConfig provideFirebaseRemoteConfig(AppModule module) {
        return Preconditions.requireProvided(module.provideRemoteConfig());
    }

    @Override
    public FirebaseRemoteConfig get() {
        return provideFirebaseRemoteConfig(module);
    }
}
