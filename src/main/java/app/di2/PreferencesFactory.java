/*
 * Supplies a BillingManager made by AppModule.provideSettings from a Context. get() reads the
 * stored context provider, casts its value to Context and delegates to the static
 * provideBillingManager, which returns the module's result through Preconditions.requireProvided.
 */
package app.di2;

import android.content.Context;

import app.analytics.BillingManager;
import app.di3.Preconditions;
import app.di3.Provider;

public final class PreferencesFactory implements Provider {
    private final AppModule module;

    private final Provider contextProvider;

    public PreferencesFactory(AppModule module, Provider contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static PreferencesFactory create(AppModule module, Provider contextProvider) {
        return new PreferencesFactory(module, contextProvider);
    }

    public static BillingManager provideBillingManager(AppModule module, Context context) {
        return Preconditions.requireProvided(module.provideSettings(context));
    }

    @Override
    public BillingManager get() {
        return provideBillingManager(module, (Context) contextProvider.get());
    }
}
