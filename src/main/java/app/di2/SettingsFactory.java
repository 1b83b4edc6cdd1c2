/*
 * Supplies an EventTracker built by AppModule.provideAppHelper from a Context, a NotesDbHelper,
 * AppPreferences, a BackendInteractor, an EncryptedImageRepository and a BillingManager. The
 * constructor and create store the module with one provider per input. get() reads the six
 * providers in that order, casts each value and delegates to the static provideEventTracker, whose
 * result passes through Preconditions.requireProvided. No value is cached, so every get() repeats
 * all six lookups.
 */
package app.di2;

import android.content.Context;

import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.analytics.BillingManager;
import app.analytics.EventTracker;
import app.analytics.NotesDbHelper;
import app.di3.Preconditions;
import app.di3.Provider;
import app.util.EncryptedImageRepository;

public final class SettingsFactory implements Provider {
    private final AppModule module;

    private final Provider contextProvider;

    private final Provider dbHelperProvider;

    private final Provider prefsProvider;

    private final Provider backendInteractorProvider;

    private final Provider imageRepositoryProvider;

    private final Provider billingManagerProvider;

    /**
     * Argument order matters here. Each field is typed only as Provider and get() casts them by
     * position, so a provider stored in the wrong slot fails with ClassCastException when get()
     * runs, not here.
     */
    public SettingsFactory(AppModule module, Provider contextProvider, Provider dbHelperProvider,
            Provider prefsProvider, Provider backendInteractorProvider,
            Provider imageRepositoryProvider, Provider billingManagerProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.dbHelperProvider = dbHelperProvider;
        this.prefsProvider = prefsProvider;
        this.backendInteractorProvider = backendInteractorProvider;
        this.imageRepositoryProvider = imageRepositoryProvider;
        this.billingManagerProvider = billingManagerProvider;
    }

    public static SettingsFactory create(AppModule module, Provider contextProvider,
            Provider dbHelperProvider, Provider prefsProvider,
            Provider backendInteractorProvider, Provider imageRepositoryProvider,
            Provider billingManagerProvider) {
        return new SettingsFactory(module, contextProvider, dbHelperProvider, prefsProvider, backendInteractorProvider, imageRepositoryProvider, billingManagerProvider);
    }

    public static EventTracker provideEventTracker(AppModule module, Context context,
            NotesDbHelper dbHelper, AppPreferences prefs, BackendInteractor backendInteractor,
            EncryptedImageRepository imageRepository, BillingManager billingManager) {
        return Preconditions.requireProvided(module.provideAppHelper(context, dbHelper, prefs, backendInteractor, imageRepository, billingManager));
    }

    @Override
    public EventTracker get() {
        return provideEventTracker(module, (Context) contextProvider.get(), (NotesDbHelper) dbHelperProvider.get(), (AppPreferences) prefsProvider.get(), (BackendInteractor) backendInteractorProvider.get(), (EncryptedImageRepository) imageRepositoryProvider.get(), (BillingManager) billingManagerProvider.get());
    }
}
