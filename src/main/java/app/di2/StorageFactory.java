/*
 * Supplies a Repository built by AppModule.provideSync from a Context, AppPreferences, a
 * NoteRepository and a BackendInteractor. The module and four providers are set once at
 * construction. Every get() reads all four providers in that order, casts the values and hands
 * them to the static provideRepository, which passes the module's result through
 * Preconditions.requireProvided.
 */
package app.di2;

import android.content.Context;

import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.analytics.NoteRepository;
import app.attrs.Repository;
import app.di3.Preconditions;
import app.di3.Provider;

public final class StorageFactory implements Provider {
    private final AppModule module;

    private final Provider contextProvider;

    private final Provider prefsProvider;

    private final Provider noteRepositoryProvider;

    private final Provider backendInteractorProvider;

    public StorageFactory(AppModule module, Provider contextProvider, Provider prefsProvider,
            Provider noteRepositoryProvider, Provider backendInteractorProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.prefsProvider = prefsProvider;
        this.noteRepositoryProvider = noteRepositoryProvider;
        this.backendInteractorProvider = backendInteractorProvider;
    }

    public static StorageFactory create(AppModule module, Provider contextProvider,
            Provider prefsProvider, Provider noteRepositoryProvider,
            Provider backendInteractorProvider) {
        return new StorageFactory(module, contextProvider, prefsProvider, noteRepositoryProvider, backendInteractorProvider);
    }

    /**
     * Callers that already hold the four inputs can call this directly and skip the providers. The
     * module call and the requireProvided step are the same as in get().
     */
    public static Repository provideRepository(AppModule module, Context context,
            AppPreferences prefs, NoteRepository noteRepository,
            BackendInteractor backendInteractor) {
        return Preconditions.requireProvided(module.provideSync(context, prefs, noteRepository, backendInteractor));
    }

    @Override
    public Repository get() {
        return provideRepository(module, (Context) contextProvider.get(), (AppPreferences) prefsProvider.get(), (NoteRepository) noteRepositoryProvider.get(), (BackendInteractor) backendInteractorProvider.get());
    }
}
