/*
 * Supplies a CryptoHelper built by AppModule.provideSearch from a Context, a NotesDbHelper and
 * AppPreferences. Each get() first pulls a value from all three stored providers, so a
 * NotesDbHelper is produced or fetched before the CryptoHelper exists. The static
 * provideCryptoHelper performs the module call and the Preconditions.requireProvided step; get()
 * only adds the lookups and casts.
 */
package app.di2;

import android.content.Context;

import app.analytics.AppPreferences;
import app.analytics.CryptoHelper;
import app.analytics.NotesDbHelper;
import app.di3.Preconditions;
import app.di3.Provider;

public final class ManagerFactory implements Provider {
    private final AppModule module;

    private final Provider contextProvider;

    private final Provider dbHelperProvider;

    private final Provider prefsProvider;

    public ManagerFactory(AppModule module, Provider contextProvider, Provider dbHelperProvider,
            Provider prefsProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.dbHelperProvider = dbHelperProvider;
        this.prefsProvider = prefsProvider;
    }

    public static ManagerFactory create(AppModule module, Provider contextProvider,
            Provider dbHelperProvider, Provider prefsProvider) {
        return new ManagerFactory(module, contextProvider, dbHelperProvider, prefsProvider);
    }

    public static CryptoHelper provideCryptoHelper(AppModule module, Context context,
            NotesDbHelper dbHelper, AppPreferences prefs) {
        return Preconditions.requireProvided(module.provideSearch(context, dbHelper, prefs));
    }

    @Override
    public CryptoHelper get() {
        // The providers are read in order: context, then database helper, then preferences. A
        // provider holding the wrong type fails its cast with ClassCastException before the module
        // is reached.
        return provideCryptoHelper(module, (Context) contextProvider.get(), (NotesDbHelper) dbHelperProvider.get(), (AppPreferences) prefsProvider.get());
    }
}
