/*
 * Supplies an AudioHelper built by AppModule.provideCrypto from a Context and a CryptoHelper. Each
 * get() reads the context provider and then the crypto helper provider, casts both values and
 * delegates to the static provideAudioHelper. The module's result passes through
 * Preconditions.requireProvided, and no instance is cached here.
 */
package app.di2;

import android.content.Context;

import app.analytics.CryptoHelper;
import app.di3.Preconditions;
import app.di3.Provider;
import app.util.AudioHelper;

public final class SecurityFactory implements Provider {
    private final AppModule module;

    private final Provider contextProvider;

    private final Provider cryptoHelperProvider;

    public SecurityFactory(AppModule module, Provider contextProvider,
            Provider cryptoHelperProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.cryptoHelperProvider = cryptoHelperProvider;
    }

    public static SecurityFactory create(AppModule module, Provider contextProvider,
            Provider cryptoHelperProvider) {
        return new SecurityFactory(module, contextProvider, cryptoHelperProvider);
    }

    public static AudioHelper provideAudioHelper(AppModule module, Context context,
            CryptoHelper cryptoHelper) {
        return Preconditions.requireProvided(module.provideCrypto(context, cryptoHelper));
    }

    @Override
    public AudioHelper get() {
        return provideAudioHelper(module, (Context) contextProvider.get(), (CryptoHelper) cryptoHelperProvider.get());
    }
}
