package di;

import android.content.Context;

import app.account.BackendInteractor;
import app.account.ErrorMessageResolver;
import app.analytics.AppPreferences;
import app.analytics.BillingManager;
import app.analytics.EventTracker;
import app.analytics.NoteRepository;
import app.analytics.NotesDbHelper;
import app.attrs.DataStore;
import app.attrs.Repository;
import app.attrs.SchedulersFactory;
import app.di.AppComponent;
import app.di.EditNoteFragmentInjector;
import app.di.NoteEditorDialogInjector;
import app.di.PrefGeneralInjector;
import app.di2.AnalyticsFactory;
import app.di2.AppModule;
import app.di2.AppStateFactory;
import app.di2.ConfigFactory;
import app.di2.ContextFactory;
import app.di2.ExecutorFactory;
import app.di2.FragmentModule;
import app.di2.ManagerFactory;
import app.di2.NoteListPresenterFactory;
import app.di2.ObserverBinding;
import app.di2.PolicyFactory;
import app.di.CheckRemindersInjector;
import app.di2.CheckRemindersModule;
import app.di2.PrefGeneralModule;
import app.di2.ReminderJobModule;
import app.di.ReminderJobInjector;
import app.di2.PreferencesFactory;
import app.di2.ProcessorFactory;
import app.di2.RemoteConfigFactory;
import app.di2.RepositoryFactory;
import app.di2.ResourceProviderFactory;
import app.di2.ResourceStoreFactory;
import app.di2.ResourcesFactory;
import app.di2.SecurityFactory;
import app.di2.ServiceFactory;
import app.di2.SessionHandlerCompat;
import app.di2.SessionModule;
import app.di2.SessionModuleCompat;
import app.di2.SettingsFactory;
import app.di2.StorageFactory;
import app.di2.ThemeFactory;
import app.di2.ViewModelFactory;
import app.di3.DoubleCheck;
import app.di3.Preconditions;
import app.di3.Provider;
import app.editnote.binding.AudioFragmentInjector;
import app.editnote.binding.EditNoteDraftBinder;
import app.editnote.binding.NoteDetailsFragmentInjector;
import app.editnote.binding.NoteEditorInteractor;
import app.editnote.binding.NoteEditorPresenter;
import app.editnote.binding.ReminderDialogFragmentInjector;
import app.host.ActivityInjector;
import app.host.BaseActivity;
import app.reminder.ReminderHelper;
import app.util.AudioHelper;
import app.util.DeviceInfo;
import app.util.EncryptedImageRepository;
import app.util.LocaleManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import ru.talrefen.protectednotes.module.editnote.AudioPlayerSheet;
import ru.talrefen.protectednotes.module.editnote.FolderPickerDialog;
import ru.talrefen.protectednotes.module.editnote.NoteEditorActivity;
import ru.talrefen.protectednotes.module.editnote.RecordingDialogFragment;
import ru.talrefen.protectednotes.module.editnote.ReminderDialogFragment;
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager;
import ru.talrefen.protectednotes.module.pref_general.PrefGeneralActivity;
import ru.talrefen.protectednotes.module.reminder.AlarmReminderReceiver;
import ru.talrefen.protectednotes.module.reminder.ReminderJobIntentService;

/**
 * The application's component: builds the app-wide objects of AppModule through its factories,
 * one shared instance each for the stateful ones, and fills the fields of the classes it injects.
 */
public final class AppComponentFactory implements AppComponent {

    private final AppModule appModule;
    private Provider<Context> contextProvider;
    private Provider<android.content.res.Resources> resourcesProvider;
    private Provider<SchedulersFactory> schedulersFactoryProvider;
    private Provider<FirebaseRemoteConfig> remoteConfigProvider;
    private Provider<AppPreferences> prefsProvider;
    private Provider<NotesDbHelper> dbHelperProvider;
    private Provider<app.analytics.CryptoHelper> cryptoHelperProvider;
    private Provider<EncryptedImageRepository> imageRepositoryProvider;
    private Provider<AudioHelper> audioHelperProvider;
    private Provider<DeviceInfo> deviceInfoProvider;
    private Provider<app.account.FirestoreMapper> firestoreMapperProvider;
    private Provider<BackendInteractor> backendInteractorProvider;
    private Provider<BillingManager> billingManagerProvider;
    private Provider<EventTracker> eventTrackerProvider;
    private Provider<NoteRepository> noteRepositoryProvider;
    private Provider<NoteSyncManager> noteSyncManagerProvider;
    private Provider<Repository> repositoryProvider;
    private Provider<DataStore> dataStoreProvider;
    private Provider<LocaleManager> localeManagerProvider;
    private Provider<app.util.TextHighlighter> textHighlighterProvider;
    private Provider<ErrorMessageResolver> errorMessageResolverProvider;

    private AppComponentFactory(AppModule appModule) {
        this.appModule = appModule;
        initialize();
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private void initialize() {
        contextProvider = ContextFactory.create(appModule);
        resourcesProvider = ResourcesFactory.create(appModule);
        schedulersFactoryProvider = ExecutorFactory.create(appModule);
        remoteConfigProvider = RemoteConfigFactory.create(appModule);
        prefsProvider = DoubleCheck.of(AppStateFactory.create(appModule, contextProvider));
        dbHelperProvider = DoubleCheck.of(ConfigFactory.create(appModule, contextProvider, prefsProvider));
        cryptoHelperProvider = DoubleCheck.of(ManagerFactory.create(appModule, contextProvider, dbHelperProvider, prefsProvider));
        imageRepositoryProvider = DoubleCheck.of(AnalyticsFactory.create(appModule, contextProvider, cryptoHelperProvider, schedulersFactoryProvider));
        audioHelperProvider = DoubleCheck.of(SecurityFactory.create(appModule, contextProvider, cryptoHelperProvider));
        deviceInfoProvider = ResourceProviderFactory.create(appModule, contextProvider);
        firestoreMapperProvider = RepositoryFactory.create(appModule, cryptoHelperProvider);
        backendInteractorProvider = DoubleCheck.of(ServiceFactory.create(appModule, prefsProvider, firestoreMapperProvider,
                imageRepositoryProvider, audioHelperProvider, deviceInfoProvider, schedulersFactoryProvider));
        billingManagerProvider = DoubleCheck.of(PreferencesFactory.create(appModule, contextProvider));
        eventTrackerProvider = DoubleCheck.of(SettingsFactory.create(appModule, contextProvider, dbHelperProvider, prefsProvider,
                backendInteractorProvider, imageRepositoryProvider, billingManagerProvider));
        noteRepositoryProvider = DoubleCheck.of(ViewModelFactory.create(appModule, dbHelperProvider, prefsProvider,
                cryptoHelperProvider, imageRepositoryProvider, audioHelperProvider, eventTrackerProvider));
        noteSyncManagerProvider = DoubleCheck.of(NoteListPresenterFactory.create(appModule, backendInteractorProvider,
                noteRepositoryProvider, schedulersFactoryProvider, prefsProvider));
        repositoryProvider = StorageFactory.create(appModule, contextProvider, prefsProvider, noteRepositoryProvider, backendInteractorProvider);
        dataStoreProvider = ProcessorFactory.create(appModule, contextProvider, deviceInfoProvider, billingManagerProvider);
        localeManagerProvider = PolicyFactory.create(appModule, prefsProvider);
        textHighlighterProvider = ResourceStoreFactory.create(appModule, resourcesProvider, prefsProvider);
        errorMessageResolverProvider = ThemeFactory.create(appModule, resourcesProvider);
    }

    private ReminderHelper reminderHelper() {
        return ObserverBinding.bindCache(appModule, contextProvider.get(), prefsProvider.get(),
                noteRepositoryProvider.get(), eventTrackerProvider.get());
    }

    @Override
    public void inject(BaseActivity activity) {
        ActivityInjector.setEvents(activity, billingManagerProvider.get());
        ActivityInjector.setRouter(activity, noteRepositoryProvider.get());
        ActivityInjector.setDataStore(activity, dataStoreProvider.get());
        ActivityInjector.setRepository(activity, repositoryProvider.get());
        ActivityInjector.setPrefs(activity, prefsProvider.get());
        ActivityInjector.setAnalyticsLogger(activity, eventTrackerProvider.get());
        ActivityInjector.setDatabase(activity, dbHelperProvider.get());
        ActivityInjector.setNavigator(activity, audioHelperProvider.get());
        ActivityInjector.setPremiumGate(activity, backendInteractorProvider.get());
        ActivityInjector.setAppSession(activity, errorMessageResolverProvider.get());
        ActivityInjector.setSubscription(activity, schedulersFactoryProvider.get());
        ActivityInjector.setNoteListController(activity, noteSyncManagerProvider.get());
        ActivityInjector.setBillingManager(activity, imageRepositoryProvider.get());
        ActivityInjector.setLifecycleHelper(activity, localeManagerProvider.get());
        ActivityInjector.setSessionWatcher(activity, reminderHelper());
        ActivityInjector.setRemoteConfig(activity, remoteConfigProvider.get());
        ActivityInjector.setAppCompatHelper(activity, deviceInfoProvider.get());
    }

    @Override
    public void inject(AlarmReminderReceiver receiver) {
        receiver.prefManager = prefsProvider.get();
        receiver.reminderHelper = reminderHelper();
        receiver.analytics = eventTrackerProvider.get();
        receiver.engagementTipGenerator = repositoryProvider.get();
    }

    @Override
    public void inject(NoteEditorActivity activity) {
        inject((BaseActivity) activity);
    }

    @Override
    public void inject(FolderPickerDialog dialog) {
        dialog.localCache = noteRepositoryProvider.get();
        dialog.prefManager = prefsProvider.get();
    }

    @Override
    public void inject(AudioPlayerSheet sheet) {
        AudioFragmentInjector.injectAudioHelper(sheet, audioHelperProvider.get());
        AudioFragmentInjector.injectSchedulersFactory(sheet, schedulersFactoryProvider.get());
    }

    @Override
    public void inject(RecordingDialogFragment dialog) {
        EditNoteDraftBinder.bindDraft(dialog, audioHelperProvider.get());
    }

    @Override
    public void inject(ReminderDialogFragment dialog) {
        ReminderDialogFragmentInjector.injectAnalytics(dialog, eventTrackerProvider.get());
        ReminderDialogFragmentInjector.injectOuterIntentFactory(dialog, dataStoreProvider.get());
        ReminderDialogFragmentInjector.injectPrefManager(dialog, prefsProvider.get());
        ReminderDialogFragmentInjector.injectReminderHelper(dialog, reminderHelper());
    }

    @Override
    public EditNoteFragmentInjector editNoteFragmentInjector(FragmentModule module) {
        Preconditions.requireSet(module, FragmentModule.class);
        return fragment -> {
            NoteDetailsFragmentInjector.injectLocalCache(fragment, noteRepositoryProvider.get());
            NoteDetailsFragmentInjector.injectImageHelper(fragment, imageRepositoryProvider.get());
            NoteDetailsFragmentInjector.injectAudioHelper(fragment, audioHelperProvider.get());
        };
    }

    @Override
    public NoteEditorDialogInjector noteEditorDialogInjector(SessionModule module) {
        Preconditions.requireSet(module, SessionModule.class);
        return fragment -> {
            ReminderHelper reminderHelper = reminderHelper();
            NoteEditorInteractor interactor = SessionModuleCompat.provideJobState(module, noteRepositoryProvider.get(),
                    reminderHelper, schedulersFactoryProvider.get(), backendInteractorProvider.get());
            NoteEditorPresenter presenter = SessionHandlerCompat.provideSessionHandler(module, interactor,
                    backendInteractorProvider.get(), noteRepositoryProvider.get(), imageRepositoryProvider.get(),
                    audioHelperProvider.get(), errorMessageResolverProvider.get(), schedulersFactoryProvider.get(),
                    prefsProvider.get(), reminderHelper, eventTrackerProvider.get(), deviceInfoProvider.get());
            app.editnote.binding.EditNoteFragmentInjector.injectAnalytics(fragment, eventTrackerProvider.get());
            app.editnote.binding.EditNoteFragmentInjector.injectAppHelper(fragment, deviceInfoProvider.get());
            app.editnote.binding.EditNoteFragmentInjector.injectAudioHelper(fragment, audioHelperProvider.get());
            app.editnote.binding.EditNoteFragmentInjector.injectFormatHelper(fragment, textHighlighterProvider.get());
            app.editnote.binding.EditNoteFragmentInjector.injectOuterIntentFactory(fragment, dataStoreProvider.get());
            app.editnote.binding.EditNoteFragmentInjector.injectPrefManager(fragment, prefsProvider.get());
            app.editnote.binding.EditNoteFragmentInjector.injectPresenter(fragment, presenter);
        };
    }

    @Override
    public PrefGeneralInjector prefGeneralInjector(PrefGeneralModule module) {
        return new PrefGeneralInjectorImpl(module);
    }

    @Override
    public CheckRemindersInjector checkRemindersInjector(CheckRemindersModule module) {
        Preconditions.requireSet(module, CheckRemindersModule.class);
        return service -> {
            service.appComponent = noteRepositoryProvider.get();
            service.reminderHelper = reminderHelper();
        };
    }

    @Override
    public ReminderJobInjector reminderJobInjector(ReminderJobModule module) {
        Preconditions.requireSet(module, ReminderJobModule.class);
        return service -> service.reminderHelper = reminderHelper();
    }

    private final class PrefGeneralInjectorImpl implements PrefGeneralInjector {

        private PrefGeneralInjectorImpl(PrefGeneralModule module) {
            Preconditions.requireSet(module, PrefGeneralModule.class);
        }

        @Override
        public void inject(PrefGeneralActivity activity) {
            AppComponentFactory.this.inject((BaseActivity) activity);
            activity.localeManager = localeManagerProvider.get();
        }
    }

    public static final class Builder {
        private AppModule appModule;

        private Builder() {
        }

        public Builder appModule(AppModule appModule) {
            this.appModule = (AppModule) Preconditions.requireNotNull(appModule);
            return this;
        }

        public AppComponent build() {
            Preconditions.requireSet(appModule, AppModule.class);
            return new AppComponentFactory(appModule);
        }
    }
}
