/*
 * Supplies a NoteSyncManager built by AppModule.provideNoteList from a BackendInteractor, a
 * NoteRepository, a SchedulersFactory and AppPreferences. The constructor and create only store
 * the module and four providers. get() draws one value from each provider and hands them to the
 * static provideNoteSyncManager, whose result passes through Preconditions.requireProvided.
 * Nothing is cached, so each get() repeats every lookup.
 */
package app.di2;

import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.analytics.NoteRepository;
import app.attrs.SchedulersFactory;
import app.di3.Preconditions;
import app.di3.Provider;
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager;

public final class NoteListPresenterFactory implements Provider {
    private final AppModule module;

    private final Provider backendInteractorProvider;

    private final Provider noteRepositoryProvider;

    private final Provider schedulersFactoryProvider;

    private final Provider prefsProvider;

    /**
     * The providers must arrive in the same order in which get() later casts them. All fields
     * share the raw Provider type, so swapping two arguments is not caught here and surfaces as a
     * ClassCastException only when get() runs.
     */
    public NoteListPresenterFactory(AppModule module, Provider backendInteractorProvider,
            Provider noteRepositoryProvider, Provider schedulersFactoryProvider,
            Provider prefsProvider) {
        this.module = module;
        this.backendInteractorProvider = backendInteractorProvider;
        this.noteRepositoryProvider = noteRepositoryProvider;
        this.schedulersFactoryProvider = schedulersFactoryProvider;
        this.prefsProvider = prefsProvider;
    }

    public static NoteListPresenterFactory create(AppModule module,
            Provider backendInteractorProvider, Provider noteRepositoryProvider,
            Provider schedulersFactoryProvider, Provider prefsProvider) {
        return new NoteListPresenterFactory(module, backendInteractorProvider, noteRepositoryProvider, schedulersFactoryProvider, prefsProvider);
    }

    public static NoteSyncManager provideNoteSyncManager(AppModule module,
            BackendInteractor backendInteractor, NoteRepository noteRepository,
            SchedulersFactory schedulersFactory, AppPreferences prefs) {
        return Preconditions.requireProvided(module.provideNoteList(backendInteractor, noteRepository, schedulersFactory, prefs));
    }

    @Override
    public NoteSyncManager get() {
        return provideNoteSyncManager(module, (BackendInteractor) backendInteractorProvider.get(), (NoteRepository) noteRepositoryProvider.get(), (SchedulersFactory) schedulersFactoryProvider.get(), (AppPreferences) prefsProvider.get());
    }
}
