/*
 * Supplies a BackendInteractor built by AppModule.provideRepository from six inputs:
 * AppPreferences, a FirestoreMapper, an EncryptedImageRepository, an AudioHelper, a DeviceInfo and
 * a SchedulersFactory. The constructor and create store the module and one provider per input.
 * get() reads all six providers in that order, casts each value and delegates to the static
 * provideBackendInteractor, which returns the module's result through
 * Preconditions.requireProvided. Nothing is cached, so each get() also triggers whatever work
 * those six providers do.
 */
package app.di2;

import app.account.BackendInteractor;
import app.account.FirestoreMapper;
import app.analytics.AppPreferences;
import app.attrs.SchedulersFactory;
import app.di3.Preconditions;
import app.di3.Provider;
import app.util.AudioHelper;
import app.util.DeviceInfo;
import app.util.EncryptedImageRepository;

public final class ServiceFactory implements Provider {
    private final AppModule module;

    private final Provider prefsProvider;

    private final Provider firestoreMapperProvider;

    private final Provider imageRepositoryProvider;

    private final Provider audioHelperProvider;

    private final Provider deviceInfoProvider;

    private final Provider schedulersFactoryProvider;

    /**
     * All six providers share the raw Provider type, so the compiler cannot catch two of them
     * passed in the wrong position. Such a mistake shows up only as a ClassCastException in get().
     */
    public ServiceFactory(AppModule module, Provider prefsProvider,
            Provider firestoreMapperProvider, Provider imageRepositoryProvider,
            Provider audioHelperProvider, Provider deviceInfoProvider,
            Provider schedulersFactoryProvider) {
        this.module = module;
        this.prefsProvider = prefsProvider;
        this.firestoreMapperProvider = firestoreMapperProvider;
        this.imageRepositoryProvider = imageRepositoryProvider;
        this.audioHelperProvider = audioHelperProvider;
        this.deviceInfoProvider = deviceInfoProvider;
        this.schedulersFactoryProvider = schedulersFactoryProvider;
    }

    public static ServiceFactory create(AppModule module, Provider prefsProvider,
            Provider firestoreMapperProvider, Provider imageRepositoryProvider,
            Provider audioHelperProvider, Provider deviceInfoProvider,
            Provider schedulersFactoryProvider) {
        return new ServiceFactory(module, prefsProvider, firestoreMapperProvider, imageRepositoryProvider, audioHelperProvider, deviceInfoProvider, schedulersFactoryProvider);
    }

    public static BackendInteractor provideBackendInteractor(AppModule module,
            AppPreferences prefs, FirestoreMapper firestoreMapper,
            EncryptedImageRepository imageRepository, AudioHelper audioHelper,
            DeviceInfo deviceInfo, SchedulersFactory schedulersFactory) {
        return Preconditions.requireProvided(module.provideRepository(prefs, firestoreMapper, imageRepository, audioHelper, deviceInfo, schedulersFactory));
    }

    @Override
    public BackendInteractor get() {
        return provideBackendInteractor(module, (AppPreferences) prefsProvider.get(), (FirestoreMapper) firestoreMapperProvider.get(), (EncryptedImageRepository) imageRepositoryProvider.get(), (AudioHelper) audioHelperProvider.get(), (DeviceInfo) deviceInfoProvider.get(), (SchedulersFactory) schedulersFactoryProvider.get());
    }
}
