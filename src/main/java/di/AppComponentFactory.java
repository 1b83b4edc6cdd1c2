/*
 * Builds the app's shared objects from an AppModule and hands them to activities, fragments,
 * dialogs, receivers and services. Builder.build checks the module and calls the constructor,
 * which runs initialize once to create one Provider per object, each from a factory given the
 * module and the providers it depends on. The inject methods then fill a target's fields directly
 * or through injector helper classes, calling get() at that moment. Methods taking a module return
 * an injector whose lambda does the filling only when its inject is called later, and each such
 * call reads the providers again.
 */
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
import app.attrs.SplashActivityInjector;
import app.di.AppComponent;
import app.di.PasswordEditInjector;
import app.di.PasswordListInjector;
import app.di.PasswordManagerInjector;
import app.di.BackupInjector;
import app.di.DataProtectionSettingsInjector;
import app.di.NoteArchiveInjector;
import app.di.PrefDataProtectionInjector;
import app.di.ProtectionInjector;
import app.di.SyncInjector;
import app.di.ProtectionRuleInjector;
import app.di.WidgetInjector;
import app.di2.LoaderBinding;
import app.di2.RendererBinding;
import app.di2.ResourceHelperCompat;
import app.di2.ResourceModule;
import app.di2.ResourceStoreCompat;
import app.di2.ResourcesModule;
import app.di2.ActivityModule;
import app.di2.BackupModule;
import app.di2.ControllerBinding;
import app.di2.HelpModule;
import app.di2.HelpModuleCompat;
import app.di2.PasswordModule;
import app.di2.PasswordModuleCompat;
import app.di2.SecurityHelperCompat;
import app.di2.ListBinding;
import app.di2.PinModule;
import app.di2.ThemeModule;
import app.di2.ThemeModuleCompat;
import app.di2.UiBinding;
import app.di2.UiModule;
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
import app.di.DialogInjector;
import app.di2.ComponentBCompat;
import app.di2.ComponentModule;
import app.di2.ComponentModuleCompat;
import app.di2.CheckRemindersModule;
import app.di2.PrefGeneralModule;
import app.di2.PreferenceModule;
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
import app.di2.TaskModule;
import app.di2.TaskModuleCompat;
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
import app.module.fragments.DataProtectionDialog;
import app.pin.PinFragmentWiring;
import app.module.dialogs.NoteInteractor;
import app.module.fragments.NoteListFieldInjector;
import app.module.fragments.NoteViewHolderFieldInjector;
import app.module.fragments.SwipeFieldInjector;
import app.reminder.ReminderHelper;
import app.folders.FolderAdapter;
import notes.sync.NoteCleaner;
import notes.sync.NotesFragmentInjector;
import app.util.AudioHelper;
import app.util.DeviceInfo;
import app.util.EncryptedImageRepository;
import app.util.LocaleManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import ru.talrefen.protectednotes.SplashActivity;
import ru.talrefen.protectednotes.module.editnote.AudioPlayerSheet;
import ru.talrefen.protectednotes.module.editnote.FolderPickerDialog;
import ru.talrefen.protectednotes.module.editnote.NoteEditorActivity;
import ru.talrefen.protectednotes.module.editnote.RecordingDialogFragment;
import ru.talrefen.protectednotes.module.editnote.ReminderDialogFragment;
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager;
import ru.talrefen.protectednotes.module.pref_about.AboutFragment;
import ru.talrefen.protectednotes.module.notelist.LoginPromptDialog;
import ru.talrefen.protectednotes.module.notelist.MessageDialog;
import ru.talrefen.protectednotes.module.notelist.SubscriptionDialog;
import ru.talrefen.protectednotes.module.notelist.ImagesGalleryDialog;
import ru.talrefen.protectednotes.module.pref_general.PrefGeneralActivity;
import ru.talrefen.protectednotes.module.pref_premium.PrefPremiumFragment;
import ru.talrefen.protectednotes.module.reminder.AlarmReminderReceiver;
import ru.talrefen.protectednotes.module.reminder.ReminderJobIntentService;

/**
 * The application's component: builds the app-wide objects of AppModule through its factories,
 * one shared instance each for the stateful ones, and fills the fields of the classes it injects.
 */
public final class AppComponentFactory implements AppComponent {

    /**
     * Every factory in initialize, and ObserverBinding in reminderHelper, gets it as first
     * argument.
     */
    private final AppModule appModule;
    /**
     * Assigned once, in initialize, from the constructor. Every inject method and injector lambda
     * reads these, so none of them can be used before construction ends.
     */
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
        // Running here means a component from build has every provider set before any inject call.
        initialize();
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private void initialize() {
        // Providers are created in dependency order, because each factory is passed provider
        // fields that must already be assigned, not null. For example prefsProvider comes before
        // dbHelperProvider, which takes it, and both come before cryptoHelperProvider.
        contextProvider = ContextFactory.create(appModule);
        resourcesProvider = ResourcesFactory.create(appModule);
        schedulersFactoryProvider = ExecutorFactory.create(appModule);
        remoteConfigProvider = RemoteConfigFactory.create(appModule);
        // Ten providers go through DoubleCheck.of: prefs, database helper, crypto helper, image
        // repository, audio helper, backend interactor, billing, event tracker, note repository
        // and note sync manager. The others are the factory results as they are.
        prefsProvider = DoubleCheck.of(AppStateFactory.create(appModule, contextProvider));
        dbHelperProvider = DoubleCheck.of(ConfigFactory.create(appModule, contextProvider, prefsProvider));
        cryptoHelperProvider = DoubleCheck.of(ManagerFactory.create(appModule, contextProvider, dbHelperProvider, prefsProvider));
        imageRepositoryProvider = DoubleCheck.of(AnalyticsFactory.create(appModule, contextProvider, cryptoHelperProvider, schedulersFactoryProvider));
        audioHelperProvider = DoubleCheck.of(SecurityFactory.create(appModule, contextProvider, cryptoHelperProvider));
        deviceInfoProvider = ResourceProviderFactory.create(appModule, contextProvider);
        firestoreMapperProvider = RepositoryFactory.create(appModule, cryptoHelperProvider);
        // Takes providers from six earlier steps (prefs, Firestore mapper, image repository, audio
        // helper, device info, schedulers), so it must stay below all of them.
        backendInteractorProvider = DoubleCheck.of(ServiceFactory.create(appModule, prefsProvider, firestoreMapperProvider,
                imageRepositoryProvider, audioHelperProvider, deviceInfoProvider, schedulersFactoryProvider));
        billingManagerProvider = DoubleCheck.of(PreferencesFactory.create(appModule, contextProvider));
        // Needs backendInteractorProvider and billingManagerProvider, so it follows both.
        eventTrackerProvider = DoubleCheck.of(SettingsFactory.create(appModule, contextProvider, dbHelperProvider, prefsProvider,
                backendInteractorProvider, imageRepositoryProvider, billingManagerProvider));
        // Needs eventTrackerProvider, which puts the note repository near the end of the chain.
        noteRepositoryProvider = DoubleCheck.of(ViewModelFactory.create(appModule, dbHelperProvider, prefsProvider,
                cryptoHelperProvider, imageRepositoryProvider, audioHelperProvider, eventTrackerProvider));
        // Depends on both the backend interactor and the note repository, so it can only come
        // after them.
        noteSyncManagerProvider = DoubleCheck.of(NoteListPresenterFactory.create(appModule, backendInteractorProvider,
                noteRepositoryProvider, schedulersFactoryProvider, prefsProvider));
        // Also needs noteRepositoryProvider and backendInteractorProvider, like the note sync
        // manager.
        repositoryProvider = StorageFactory.create(appModule, contextProvider, prefsProvider, noteRepositoryProvider, backendInteractorProvider);
        dataStoreProvider = ProcessorFactory.create(appModule, contextProvider, deviceInfoProvider, billingManagerProvider);
        localeManagerProvider = PolicyFactory.create(appModule, prefsProvider);
        textHighlighterProvider = ResourceStoreFactory.create(appModule, resourcesProvider, prefsProvider);
        errorMessageResolverProvider = ThemeFactory.create(appModule, resourcesProvider);
    }

    /**
     * Not a provider field. Each call runs ObserverBinding.bindCache with the current prefs, note
     * repository and event tracker. A caller that needs one helper shared between two objects must
     * call it once and pass the result, as noteEditorDialogInjector does.
     */
    private ReminderHelper reminderHelper() {
        return ObserverBinding.bindCache(appModule, contextProvider.get(), prefsProvider.get(),
                noteRepositoryProvider.get(), eventTrackerProvider.get());
    }

    @Override
    public void inject(BaseActivity activity) {
        // Also reached from the NoteEditorActivity overload, PrefGeneralInjectorImpl and
        // PrefAccountInjectorImpl, so a field added here reaches those activities too.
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
        // The one field here built through reminderHelper() rather than a provider.
        ActivityInjector.setSessionWatcher(activity, reminderHelper());
        ActivityInjector.setRemoteConfig(activity, remoteConfigProvider.get());
        ActivityInjector.setAppCompatHelper(activity, deviceInfoProvider.get());
    }

    @Override
    public void inject(PrefPremiumFragment fragment) {
        // Direct assignment from this package requires these fields to be accessible here. A field
        // made private would break compilation at this point.
        fragment.billingHelper = billingManagerProvider.get();
        fragment.schedulersFactory = schedulersFactoryProvider.get();
        fragment.analytics = eventTrackerProvider.get();
        fragment.prefManager = prefsProvider.get();
    }

    @Override
    public void inject(SplashActivity activity) {
        SplashActivityInjector.injectPresenter(activity, dbHelperProvider.get());
        SplashActivityInjector.injectRouter(activity, prefsProvider.get());
        // The splash screen gets its own reminderHelper() result, separate from any other
        // target's.
        SplashActivityInjector.injectReminderHelper(activity, reminderHelper());
    }

    @Override
    public void inject(AlarmReminderReceiver receiver) {
        receiver.prefManager = prefsProvider.get();
        // Receiver fields are filled when the receiver calls inject, before its own work uses
        // them.
        receiver.reminderHelper = reminderHelper();
        receiver.analytics = eventTrackerProvider.get();
        receiver.engagementTipGenerator = repositoryProvider.get();
    }

    @Override
    public void inject(AboutFragment fragment) {
        fragment.appUtil = deviceInfoProvider.get();
        fragment.outerIntentFactory = dataStoreProvider.get();
        fragment.analytics = eventTrackerProvider.get();
        fragment.prefManager = prefsProvider.get();
    }

    @Override
    public void inject(NoteEditorActivity activity) {
        // The cast picks the BaseActivity overload. Without it, overload resolution would pick
        // this same method, which would call itself without end.
        inject((BaseActivity) activity);
    }

    @Override
    public void inject(FolderPickerDialog dialog) {
        // Gets the same note repository and prefs providers as the activities.
        dialog.localCache = noteRepositoryProvider.get();
        dialog.prefManager = prefsProvider.get();
    }

    @Override
    public void inject(AudioPlayerSheet sheet) {
        // Filled through AudioFragmentInjector instead of direct field writes.
        AudioFragmentInjector.injectAudioHelper(sheet, audioHelperProvider.get());
        AudioFragmentInjector.injectSchedulersFactory(sheet, schedulersFactoryProvider.get());
    }

    @Override
    public void inject(RecordingDialogFragment dialog) {
        // Only the audio helper is needed.
        EditNoteDraftBinder.bindDraft(dialog, audioHelperProvider.get());
    }

    @Override
    public void inject(ReminderDialogFragment dialog) {
        ReminderDialogFragmentInjector.injectAnalytics(dialog, eventTrackerProvider.get());
        ReminderDialogFragmentInjector.injectOuterIntentFactory(dialog, dataStoreProvider.get());
        ReminderDialogFragmentInjector.injectPrefManager(dialog, prefsProvider.get());
        // Gets its own reminderHelper() result.
        ReminderDialogFragmentInjector.injectReminderHelper(dialog, reminderHelper());
    }

    @Override
    public EditNoteFragmentInjector editNoteFragmentInjector(FragmentModule module) {
        // The module is checked here, when the injector is requested, though the returned lambda
        // reads only the shared providers.
        Preconditions.requireSet(module, FragmentModule.class);
        // Runs when the fragment calls inject, so get() is called at that point for each field.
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
            // Fetched once so the interactor and the presenter below get the same helper object.
            // The interactor is built first because the presenter takes it.
            ReminderHelper reminderHelper = reminderHelper();
            NoteEditorInteractor interactor = SessionModuleCompat.provideJobState(module, noteRepositoryProvider.get(),
                    reminderHelper, schedulersFactoryProvider.get(), backendInteractorProvider.get());
            NoteEditorPresenter presenter = SessionHandlerCompat.provideSessionHandler(module, interactor,
                    backendInteractorProvider.get(), noteRepositoryProvider.get(), imageRepositoryProvider.get(),
                    audioHelperProvider.get(), errorMessageResolverProvider.get(), schedulersFactoryProvider.get(),
                    prefsProvider.get(), reminderHelper, eventTrackerProvider.get(), deviceInfoProvider.get());
            // The fragment receives the presenter built just above, not one from a provider.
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
        // The module check happens in PrefGeneralInjectorImpl's constructor, that is, when this
        // method is called.
        return new PrefGeneralInjectorImpl(module);
    }

    @Override
    public CheckRemindersInjector checkRemindersInjector(CheckRemindersModule module) {
        Preconditions.requireSet(module, CheckRemindersModule.class);
        // Each call fills both fields at the time the service calls inject.
        return service -> {
            service.appComponent = noteRepositoryProvider.get();
            service.reminderHelper = reminderHelper();
        };
    }

    @Override
    public ReminderJobInjector reminderJobInjector(ReminderJobModule module) {
        Preconditions.requireSet(module, ReminderJobModule.class);
        // Each call gets its own reminderHelper() result.
        return service -> service.reminderHelper = reminderHelper();
    }

    @Override
    public PasswordEditInjector passwordEditInjector(TaskModule module) {
        Preconditions.requireSet(module, TaskModule.class);
        // A new TaskModuleCompat result is made on each inject call.
        return activity -> activity.presenter = TaskModuleCompat.provideTask(module, noteRepositoryProvider.get(),
                backendInteractorProvider.get(), schedulersFactoryProvider.get());
    }

    @Override
    public PasswordManagerInjector passwordManagerInjector(PreferenceModule module) {
        Preconditions.requireSet(module, PreferenceModule.class);
        return dialog -> { };
    }

    @Override
    public PrefDataProtectionInjector prefDataProtectionInjector(ActivityModule module) {
        Preconditions.requireSet(module, ActivityModule.class);
        // Only prefManager is filled.
        return dialog -> dialog.prefManager = prefsProvider.get();
    }

    @Override
    public SyncInjector syncInjector(PinModule module) {
        Preconditions.requireSet(module, PinModule.class);
        // The controller is built on each inject call from the module, crypto helper, database
        // helper and prefs.
        return fragment -> {
            PinFragmentWiring.setSettings(fragment, prefsProvider.get());
            PinFragmentWiring.setPresenter(fragment, ControllerBinding.bindController(module,
                    cryptoHelperProvider.get(), dbHelperProvider.get(), prefsProvider.get()));
        };
    }

    @Override
    public DataProtectionSettingsInjector dataProtectionSettingsInjector(HelpModule module) {
        Preconditions.requireSet(module, HelpModule.class);
        // cameraController comes from HelpModuleCompat on each call; the other five fields come
        // straight from shared providers.
        return fragment -> {
            fragment.securityPrefs = dbHelperProvider.get();
            fragment.prefManager = prefsProvider.get();
            fragment.imageHelper = imageRepositoryProvider.get();
            fragment.cameraController = HelpModuleCompat.provideHelp(module, contextProvider.get(),
                    imageRepositoryProvider.get(), prefsProvider.get());
            fragment.backendInteractor = backendInteractorProvider.get();
            fragment.analytics = eventTrackerProvider.get();
        };
    }

    @Override
    public void inject(MessageDialog dialog) {
        // MessageDialog, SubscriptionDialog and LoginPromptDialog each receive the same three
        // objects (data store, prefs, event tracker), each through its own helper class.
        NoteViewHolderFieldInjector.injectPreferences(dialog, dataStoreProvider.get());
        NoteViewHolderFieldInjector.injectSettings(dialog, prefsProvider.get());
        NoteViewHolderFieldInjector.injectNavigator(dialog, eventTrackerProvider.get());
    }

    @Override
    public void inject(SubscriptionDialog dialog) {
        NoteListFieldInjector.injectPreferences(dialog, dataStoreProvider.get());
        NoteListFieldInjector.injectSettings(dialog, prefsProvider.get());
        NoteListFieldInjector.injectNavigator(dialog, eventTrackerProvider.get());
    }

    @Override
    public void inject(LoginPromptDialog dialog) {
        SwipeFieldInjector.injectPreferences(dialog, dataStoreProvider.get());
        SwipeFieldInjector.injectSettings(dialog, prefsProvider.get());
        SwipeFieldInjector.injectNavigator(dialog, eventTrackerProvider.get());
    }

    @Override
    public void inject(DataProtectionDialog dialog) {
        // The dialog has no fields to fill.
    }

    @Override
    public ProtectionInjector protectionInjector(UiModule module) {
        Preconditions.requireSet(module, UiModule.class);
        // The header view from UiBinding is built first, inside the argument list, and handed to
        // ListBinding along with the other objects.
        return activity -> activity.lockManager = ListBinding.bindListView(module, resourcesProvider.get(),
                dbHelperProvider.get(), prefsProvider.get(),
                UiBinding.bindHeaderView(module, contextProvider.get(), imageRepositoryProvider.get(), prefsProvider.get()),
                noteRepositoryProvider.get(), backendInteractorProvider.get());
    }

    @Override
    public NoteArchiveInjector noteArchiveInjector(ThemeModule module) {
        // ProtectionFragment.onCreate reaches this with a ThemeModule holding its resources and
        // mode. presenter gets the ThemeProvider the fragment checks and saves passwords with.
        Preconditions.requireSet(module, ThemeModule.class);
        return fragment -> {
            fragment.presenter = ThemeModuleCompat.provideTheme(module, cryptoHelperProvider.get(),
                    dbHelperProvider.get(), prefsProvider.get());
            fragment.prefManager = prefsProvider.get();
        };
    }

    @Override
    public BackupInjector backupInjector(BackupModule module) {
        // PatternSetupFragment.onCreate reaches this. Only these three fields are filled, and the
        // fragment builds its own ThemeProvider from them.
        Preconditions.requireSet(module, BackupModule.class);
        return fragment -> {
            fragment.prefManager = prefsProvider.get();
            fragment.cryptoHelper = cryptoHelperProvider.get();
            fragment.dbHelper = dbHelperProvider.get();
        };
    }

    @Override
    public DialogInjector dialogInjector(ComponentModule module) {
        Preconditions.requireSet(module, ComponentModule.class);
        return fragment -> {
            // The same interactor is stored in notesInteractor and passed into the presenter, so
            // both work on one object.
            NoteInteractor interactor = ComponentModuleCompat.provideComponentA(module, noteRepositoryProvider.get(),
                    prefsProvider.get(), backendInteractorProvider.get(), reminderHelper());
            fragment.notesInteractor = interactor;
            fragment.presenter = ComponentBCompat.provideComponentB(module, interactor, schedulersFactoryProvider.get(),
                    prefsProvider.get(), eventTrackerProvider.get());
            // The remaining fields come from shared providers, except dataStore, which is built
            // per call from the module.
            fragment.prefManager = prefsProvider.get();
            fragment.dbHelper = dbHelperProvider.get();
            fragment.imageHelper = imageRepositoryProvider.get();
            fragment.formatHelper = textHighlighterProvider.get();
            fragment.schedulersFactory = schedulersFactoryProvider.get();
            fragment.analytics = eventTrackerProvider.get();
            fragment.fileHelper = deviceInfoProvider.get();
            fragment.settingsHelper = dataStoreProvider.get();
            fragment.dataStore = app.di2.ComponentCCompat.provideComponentC(module, contextProvider.get(),
                    noteRepositoryProvider.get(), backendInteractorProvider.get());
        };
    }

    @Override
    public PasswordListInjector passwordListInjector(PasswordModule module) {
        Preconditions.requireSet(module, PasswordModule.class);
        return fragment -> {
            // Presenter and adapter are built per inject call from the module. The other fields
            // come from shared providers.
            fragment.presenter = SecurityHelperCompat.provideSecurityHelper(module, noteRepositoryProvider.get(),
                    backendInteractorProvider.get(), schedulersFactoryProvider.get());
            fragment.adapter = PasswordModuleCompat.providePasswordManager(module, prefsProvider.get());
            fragment.outerIntentFactory = dataStoreProvider.get();
            fragment.prefManager = prefsProvider.get();
            fragment.analytics = eventTrackerProvider.get();
        };
    }

    @Override
    public ProtectionRuleInjector protectionRuleInjector(ResourceModule module) {
        Preconditions.requireSet(module, ResourceModule.class);
        return fragment -> {
            // Built first so that the presenter and the fragment hold the same adapter instance.
            FolderAdapter adapter = ResourceHelperCompat.provideResourceHelper(module);
            fragment.presenter = ResourceStoreCompat.provideResourceStore(module, noteRepositoryProvider.get(),
                    schedulersFactoryProvider.get(), backendInteractorProvider.get(), prefsProvider.get(),
                    reminderHelper(), eventTrackerProvider.get(), adapter);
            fragment.adapter = adapter;
            fragment.prefManager = prefsProvider.get();
        };
    }

    @Override
    public app.di.ImportEncryptedBackupInjector importEncryptedBackupInjector(app.di2.ServiceModule module) {
        Preconditions.requireSet(module, app.di2.ServiceModule.class);
        return activity -> {
            // The backup manager is only passed into the local interactor; the activity does not
            // keep it as a field.
            app.analytics.BackupManager backupManager = app.di2.ServiceModuleCompat.provideServiceA(module, contextProvider.get(),
                    noteRepositoryProvider.get(), backendInteractorProvider.get(), prefsProvider.get(), cryptoHelperProvider.get());
            activity.backupLocalInteractor = app.di2.ServiceStoreCompat.provideAttachmentWriter(module, contextProvider.get(),
                    prefsProvider.get(), dbHelperProvider.get(), backupManager, eventTrackerProvider.get());
            activity.encryptor = cryptoHelperProvider.get();
        };
    }

    @Override
    public void inject(app.module.dialogs.NoteExportDialog dialog) {
        dialog.localCache = noteRepositoryProvider.get();
        dialog.prefManager = prefsProvider.get();
        dialog.analytics = eventTrackerProvider.get();
        dialog.outerIntentFactory = dataStoreProvider.get();
    }

    @Override
    public WidgetInjector widgetInjector(ResourcesModule module) {
        Preconditions.requireSet(module, ResourcesModule.class);
        return fragment -> {
            // The same cleaner is given to the fragment as its repository and to the renderer that
            // becomes its presenter.
            NoteCleaner cleaner = LoaderBinding.bindLoader(module, noteRepositoryProvider.get(), backendInteractorProvider.get());
            NotesFragmentInjector.setNotesRepository(fragment, cleaner);
            NotesFragmentInjector.setPresenter(fragment, RendererBinding.bindRenderer(module, cleaner,
                    schedulersFactoryProvider.get(), prefsProvider.get()));
            NotesFragmentInjector.setSortSettings(fragment, prefsProvider.get());
            NotesFragmentInjector.setDataHolder(fragment, textHighlighterProvider.get());
            NotesFragmentInjector.setLayoutSettings(fragment, dbHelperProvider.get());
            NotesFragmentInjector.setStateHolder(fragment, imageRepositoryProvider.get());
            NotesFragmentInjector.setPreferences(fragment, dataStoreProvider.get());
            NotesFragmentInjector.setEventBus(fragment, eventTrackerProvider.get());
            NotesFragmentInjector.setSchedulers(fragment, schedulersFactoryProvider.get());
        };
    }

    private final class PrefGeneralInjectorImpl implements PrefGeneralInjector {

        /**
         * The module is checked but not kept, since inject needs nothing from it.
         */
        private PrefGeneralInjectorImpl(PrefGeneralModule module) {
            Preconditions.requireSet(module, PrefGeneralModule.class);
        }

        @Override
        public void inject(PrefGeneralActivity activity) {
            // The qualifier is needed because inside this class the name inject resolves to the
            // inner class's own method, which takes a PrefGeneralActivity.
            AppComponentFactory.this.inject((BaseActivity) activity);
            activity.localeManager = localeManagerProvider.get();
        }
    }

    public static final class Builder {
        /**
         * Holds the only required input; build fails its check if appModule was never set.
         */
        private AppModule appModule;

        private Builder() {
        }

        public Builder appModule(AppModule appModule) {
            // Passes through Preconditions.requireNotNull before being stored.
            this.appModule = (AppModule) Preconditions.requireNotNull(appModule);
            return this;
        }

        public AppComponent build() {
            // Checked again here, for a builder whose appModule was never called.
            Preconditions.requireSet(appModule, AppModule.class);
            return new AppComponentFactory(appModule);
        }
    }

    @Override
    public app.di.PrefAccountInjector prefAccountInjector(app.di2.NavigatorModule module) {
        // Unlike the lambda injectors, the module check runs in the implementation's constructor,
        // when this method is called.
        return new PrefAccountInjectorImpl(module);
    }

    @Override
    public void inject(ru.talrefen.protectednotes.module.pref_account.ReauthDialogFragment dialog) {
        // Fields are filled directly from shared providers, so they must be accessible from this
        // package.
        dialog.networkErrorConverter = errorMessageResolverProvider.get();
        dialog.helperInteractor = deviceInfoProvider.get();
        dialog.backendInteractor = backendInteractorProvider.get();
    }

    @Override
    public void inject(app.module.dialogs.ExportStatusDialog dialog) {
        // Gets the same backend interactor, prefs and error resolver objects as the reauth dialog.
        dialog.backendInteractor = backendInteractorProvider.get();
        dialog.prefManager = prefsProvider.get();
        dialog.networkErrorConverter = errorMessageResolverProvider.get();
    }

    private final class PrefAccountInjectorImpl implements app.di.PrefAccountInjector {
        private final app.di2.NavigatorModule module;

        private PrefAccountInjectorImpl(app.di2.NavigatorModule module) {
            Preconditions.requireSet(module, app.di2.NavigatorModule.class);
            // Kept because inject builds the backup manager and interactor from it.
            this.module = module;
        }

        @Override
        public void inject(ru.talrefen.protectednotes.module.pref_account.PrefAccountActivity activity) {
            // Base activity fields are filled first, then the backup objects.
            AppComponentFactory.this.inject((BaseActivity) activity);
            // Made per inject call and only passed into RouterBinding; the activity keeps the
            // interactor and the crypto helper, not this object.
            app.analytics.BackupManager backupManager = app.di2.NavigatorBinding.bindNavigatorCore(module,
                    contextProvider.get(), noteRepositoryProvider.get(), backendInteractorProvider.get(),
                    prefsProvider.get(), cryptoHelperProvider.get());
            activity.backupLocalInteractor = app.di2.RouterBinding.bindRouter(module, prefsProvider.get(),
                    backupManager, eventTrackerProvider.get());
            activity.encryptor = cryptoHelperProvider.get();
        }
    }

    @Override
    public void inject(ImagesGalleryDialog dialog) {
        // Only the prefs object is injected.
        app.module.fragments.NoteItemInjector.injectSettings(dialog, prefsProvider.get());
    }

    @Override
    public app.di.PrefBackupInjector prefBackupInjector(ru.talrefen.protectednotes.di.module.PrefBackupModule module) {
        Preconditions.requireSet(module, ru.talrefen.protectednotes.di.module.PrefBackupModule.class);
        // The backup preferences come from module.provideBackupPreferences on each inject call,
        // with the current context.
        return service -> ru.talrefen.protectednotes.module.pref_backup.BackupServiceInjector.injectBackupPreferences(service,
                module.provideBackupPreferences(contextProvider.get()));
    }
}
