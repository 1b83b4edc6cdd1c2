/*
 * Supplies a NoteRepository built by AppModule.provideBackup from a NotesDbHelper, AppPreferences,
 * a CryptoHelper, an EncryptedImageRepository, an AudioHelper and an EventTracker. The constructor
 * and create keep the module with one provider per input. get() reads all six providers in that
 * order, casts each value and passes them to the static provideNoteRepository, which returns the
 * module's result through Preconditions.requireProvided. This class stores no instance, so each
 * get() repeats all six lookups.
 */
package app.di2;

import app.analytics.AppPreferences;
import app.analytics.CryptoHelper;
import app.analytics.EventTracker;
import app.analytics.NoteRepository;
import app.analytics.NotesDbHelper;
import app.di3.Preconditions;
import app.di3.Provider;
import app.util.AudioHelper;
import app.util.EncryptedImageRepository;

public final class ViewModelFactory implements Provider {
    private final AppModule module;

    private final Provider dbHelperProvider;

    private final Provider prefsProvider;

    private final Provider cryptoHelperProvider;

    private final Provider imageRepositoryProvider;

    private final Provider audioHelperProvider;

    private final Provider eventTrackerProvider;

    /**
     * Each provider is typed only as Provider and get() casts by position, so the six must arrive
     * in exactly this order. A swap is not caught by the compiler and shows up as a
     * ClassCastException when get() runs.
     */
    public ViewModelFactory(AppModule module, Provider dbHelperProvider, Provider prefsProvider,
            Provider cryptoHelperProvider, Provider imageRepositoryProvider,
            Provider audioHelperProvider, Provider eventTrackerProvider) {
        this.module = module;
        this.dbHelperProvider = dbHelperProvider;
        this.prefsProvider = prefsProvider;
        this.cryptoHelperProvider = cryptoHelperProvider;
        this.imageRepositoryProvider = imageRepositoryProvider;
        this.audioHelperProvider = audioHelperProvider;
        this.eventTrackerProvider = eventTrackerProvider;
    }

    public static ViewModelFactory create(AppModule module, Provider dbHelperProvider,
            Provider prefsProvider, Provider cryptoHelperProvider,
            Provider imageRepositoryProvider, Provider audioHelperProvider,
            Provider eventTrackerProvider) {
        return new ViewModelFactory(module, dbHelperProvider, prefsProvider, cryptoHelperProvider, imageRepositoryProvider, audioHelperProvider, eventTrackerProvider);
    }

    public static NoteRepository provideNoteRepository(AppModule module, NotesDbHelper dbHelper,
            AppPreferences prefs, CryptoHelper cryptoHelper,
            EncryptedImageRepository imageRepository, AudioHelper audioHelper,
            EventTracker eventTracker) {
        return Preconditions.requireProvided(module.provideBackup(dbHelper, prefs, cryptoHelper, imageRepository, audioHelper, eventTracker));
    }

    @Override
    public NoteRepository get() {
        return provideNoteRepository(module, (NotesDbHelper) dbHelperProvider.get(), (AppPreferences) prefsProvider.get(), (CryptoHelper) cryptoHelperProvider.get(), (EncryptedImageRepository) imageRepositoryProvider.get(), (AudioHelper) audioHelperProvider.get(), (EventTracker) eventTrackerProvider.get());
    }
}
