/*
 * Supplies a FirestoreMapper created by AppModule.provideKeyStore from a CryptoHelper. get() reads
 * the crypto helper provider, casts its value and delegates to the static provideFirestoreMapper,
 * whose result passes through Preconditions.requireProvided. No value is kept between calls.
 */
package app.di2;

import app.account.FirestoreMapper;
import app.analytics.CryptoHelper;
import app.di3.Preconditions;
import app.di3.Provider;

public final class RepositoryFactory implements Provider {
    private final AppModule module;

    private final Provider cryptoHelperProvider;

    public RepositoryFactory(AppModule module, Provider cryptoHelperProvider) {
        this.module = module;
        this.cryptoHelperProvider = cryptoHelperProvider;
    }

    public static RepositoryFactory create(AppModule module, Provider cryptoHelperProvider) {
        return new RepositoryFactory(module, cryptoHelperProvider);
    }

    public static FirestoreMapper provideFirestoreMapper(AppModule module,
            CryptoHelper cryptoHelper) {
        return Preconditions.requireProvided(module.provideKeyStore(cryptoHelper));
    }

    @Override
    public FirestoreMapper get() {
        return provideFirestoreMapper(module, (CryptoHelper) cryptoHelperProvider.get());
    }
}
