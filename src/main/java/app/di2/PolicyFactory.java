/*
 * Supplies a LocaleManager produced by AppModule.provideAlarm from AppPreferences. It reads the
 * preferences provider on every get() and passes the module's result through
 * Preconditions.requireProvided. The static provideLocaleManager can be called directly when the
 * preferences are already at hand.
 */
package app.di2;

import app.analytics.AppPreferences;
import app.di3.Preconditions;
import app.di3.Provider;
import app.util.LocaleManager;

public final class PolicyFactory implements Provider {
    private final AppModule module;

    private final Provider prefsProvider;

    public PolicyFactory(AppModule module, Provider prefsProvider) {
        this.module = module;
        this.prefsProvider = prefsProvider;
    }

    public static PolicyFactory create(AppModule module, Provider prefsProvider) {
        return new PolicyFactory(module, prefsProvider);
    }

    public static LocaleManager provideLocaleManager(AppModule module, AppPreferences prefs) {
        return Preconditions.requireProvided(module.provideAlarm(prefs));
    }

    @Override
    public LocaleManager get() {
        return provideLocaleManager(module, (AppPreferences) prefsProvider.get());
    }
}
