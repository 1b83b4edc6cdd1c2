package app.di2;

import android.content.Context;
import android.content.res.Resources;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.account.BackendInteractor;
import app.account.ErrorMessageResolver;
import app.account.FirestoreMapper;
import app.analytics.AppPreferences;
import app.analytics.BillingManager;
import app.analytics.CryptoHelper;
import app.analytics.EventTracker;
import app.analytics.NotesDbHelper;
import app.attrs.DataStore;
import app.attrs.SchedulersFactory;
import app.attrs.SyncManager;
import app.util.AudioHelper;
import app.util.DeviceInfo;
import app.util.EncryptedImageRepository;
import app.util.LocaleManager;
import app.util.TextHighlighter;
import app.reminder.ReminderHelper;
import ru.talrefen.protectednotes.NotepadApp;
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager;

/**
 * App-wide bindings built from the application. Provider names do not match their return types, so
 * look up by type.
 */
public class AppModule {

    private final NotepadApp app;

    public AppModule(NotepadApp app) {
        this.app = app;
    }

    /**
     * Builds EventTracker, which NoteRepository and ReminderHelper depend on.
     */
    public EventTracker provideAppHelper(Context context, NotesDbHelper writer, AppPreferences preferenceHelper, BackendInteractor repoCleaner, EncryptedImageRepository resolver, BillingManager billingRepository) {
        return new EventTracker(context, writer, preferenceHelper, repoCleaner, resolver, billingRepository);
    }

    /**
     * Returns the application context, never an activity, so long-lived objects do not hold
     * screens.
     */
    public Context provideAppContext() {
        return app.getApplicationContext();
    }

    public DeviceInfo provideStorage(Context context) {
        return new DeviceInfo(context);
    }

    public AudioHelper provideCrypto(Context context, CryptoHelper cryptoHelper) {

        return new AudioHelper(context, cryptoHelper);
    }

    /**
     * Builds FirestoreMapper over CryptoHelper.
     */
    public FirestoreMapper provideKeyStore(CryptoHelper cryptoHelper) {
        return new FirestoreMapper(cryptoHelper);
    }

    /**
     * Two positional parameters are AppPreferences and DeviceInfo; their order must match the
     * constructor.
     */
    public BackendInteractor provideRepository(AppPreferences storage, FirestoreMapper config, EncryptedImageRepository imageRepository,
                                 AudioHelper audioHelper, DeviceInfo storage2, SchedulersFactory schedulersFactory) {
        return new BackendInteractor(storage, config, imageRepository, audioHelper, storage2, schedulersFactory);
    }

    public BillingManager provideSettings(Context context) {
        return new BillingManager(context);
    }

    public NotesDbHelper provideNoteStore(Context context, AppPreferences storage) {
        return new NotesDbHelper(context, storage);
    }

    public NoteSyncManager provideNoteList(BackendInteractor interactor, app.analytics.NoteRepository repository,
                                                SchedulersFactory schedulersFactory, AppPreferences storage) {
            return new NoteSyncManager(interactor, repository, schedulersFactory, storage);
    }

    /**
     * Builds CryptoHelper, which needs NotesDbHelper, while ThemeProvider and NoteRepository
     * consume both.
     */
    public CryptoHelper provideSearch(Context context, NotesDbHelper fetcher, AppPreferences storage) {
        return new CryptoHelper(context, fetcher, storage);
    }

    public SyncManager provideSync(Context context, AppPreferences storage,
                                         app.analytics.NoteRepository repository, BackendInteractor connection) {
        return new SyncManager(context, storage, repository, connection);
    }

    /**
     * Returns the library's shared instance rather than a new one.
     */
    public FirebaseRemoteConfig provideRemoteConfig() {
        return FirebaseRemoteConfig.getInstance();
    }

    public TextHighlighter provideResources(Resources resources, AppPreferences preferenceHelper) {
        return new TextHighlighter(resources, preferenceHelper);
    }

    public EncryptedImageRepository provideNotifier(Context context, CryptoHelper cryptoHelper, SchedulersFactory schedulersFactory) {
        return new EncryptedImageRepository(context, cryptoHelper, schedulersFactory);
    }

    public LocaleManager provideAlarm(AppPreferences preferenceHelper) {
        return new LocaleManager(preferenceHelper);
    }

    public ErrorMessageResolver provideFormatter(Resources resources) {
        return new ErrorMessageResolver(resources);
    }

    /**
     * Builds the note repository; it depends on EventTracker, whose provider does not take the
     * repository, so there is no cycle.
     */
    public app.analytics.NoteRepository provideBackup(NotesDbHelper cacheFetcher, AppPreferences configurer,
                            CryptoHelper cryptoHelper, EncryptedImageRepository imageSaver, AudioHelper audioRecorder,
                            EventTracker tracker) {
        return new app.analytics.NoteRepository(cacheFetcher, configurer, cryptoHelper, imageSaver, audioRecorder, tracker);
    }

    public DataStore provideImporter(Context context, DeviceInfo deviceHelper, BillingManager billingManager) {
        return new DataStore(context, deviceHelper, billingManager);
    }

    public AppPreferences provideContext(Context context) {
        return new AppPreferences(context);
    }

    public ReminderHelper provideCache(Context context, AppPreferences configurer,
                                           app.analytics.NoteRepository repository, EventTracker tracker) {
        return new ReminderHelper(context, configurer, repository, tracker);
    }

    /**
     * Application-level Resources; they do not follow a per-activity configuration.
     */
    public Resources provideResourcesApp() {
        return app.getResources();
    }

    /**
     * Every call makes a new SchedulersFactory.
     */
    public SchedulersFactory provideFactory() {
        return new SchedulersFactory();
    }
}
