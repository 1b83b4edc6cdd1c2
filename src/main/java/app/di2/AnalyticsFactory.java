/*
 * Supplies an EncryptedImageRepository built by AppModule.provideNotifier from a Context, a
 * CryptoHelper and a SchedulersFactory. The constructor and create only store the module and three
 * dependency providers. get() pulls one value from each provider and hands them to the static
 * provideEncryptedImageRepository, which callers with ready values can also use directly. Nothing
 * is cached, so each get() repeats the lookups and the module call.
 */
package app.di2;

import android.content.Context;

import app.analytics.CryptoHelper;
import app.attrs.SchedulersFactory;
import app.di3.Preconditions;
import app.di3.Provider;
import app.util.EncryptedImageRepository;

public final class AnalyticsFactory implements Provider {
    private final AppModule module;

    private final Provider contextProvider;

    private final Provider cryptoHelperProvider;

    private final Provider schedulersFactoryProvider;

    public AnalyticsFactory(AppModule module, Provider contextProvider,
            Provider cryptoHelperProvider, Provider schedulersFactoryProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.cryptoHelperProvider = cryptoHelperProvider;
        this.schedulersFactoryProvider = schedulersFactoryProvider;
    }

    public static AnalyticsFactory create(AppModule module, Provider contextProvider,
            Provider cryptoHelperProvider, Provider schedulersFactoryProvider) {
        return new AnalyticsFactory(module, contextProvider, cryptoHelperProvider, schedulersFactoryProvider);
    }

    public static EncryptedImageRepository provideEncryptedImageRepository(AppModule module,
            Context context, CryptoHelper cryptoHelper, SchedulersFactory schedulersFactory) {
        return Preconditions.requireProvided(module.provideNotifier(context, cryptoHelper, schedulersFactory));
    }

    @Override
    public EncryptedImageRepository get() {
        // Java evaluates arguments left to right, so the context provider is read before the
        // crypto helper and schedulers providers. Each raw result is cast, and a provider of the
        // wrong type fails with ClassCastException.
        return provideEncryptedImageRepository(module, (Context) contextProvider.get(), (CryptoHelper) cryptoHelperProvider.get(), (SchedulersFactory) schedulersFactoryProvider.get());
    }
}
