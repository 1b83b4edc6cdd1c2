package app.di;

import app.di2.ActivityModule;
import app.di2.BackupModule;
import app.di2.CheckRemindersModule;
import app.di2.ComponentModule;
import app.di2.FragmentModule;
import app.di2.HelpModule;
import app.di2.NavigationModule;
import app.di2.NavigatorModule;
import app.di2.PasswordModule;
import app.di2.PinModule;
import app.di2.PrefGeneralModule;
import app.di2.PreferenceModule;
import app.di2.ReminderJobModule;
import app.di2.ResourceModule;
import app.di2.ResourcesModule;
import app.di2.ServiceModule;
import app.di2.SessionModule;
import app.di2.SessionModule2;
import app.di2.TaskModule;
import app.di2.ThemeModule;
import app.di2.UiModule;
import app.di2.ViewModelModule;
import app.host.BaseActivity;
import app.module.dialogs.ExportDialog;
import app.module.dialogs.SortDialog;
import app.module.fragments.DataProtectionDialog;
import ru.talrefen.protectednotes.SplashActivity;
import ru.talrefen.protectednotes.module.editnote.NoteEditorActivity;
import ru.talrefen.protectednotes.module.editnote.NoteEditorMenu;
import ru.talrefen.protectednotes.module.editnote.RecordingDialogFragment;
import ru.talrefen.protectednotes.module.editnote.ReminderDialogFragment;
import ru.talrefen.protectednotes.module.notelist.ImagesGalleryDialog;
import ru.talrefen.protectednotes.module.notelist.LoginPromptDialog;
import ru.talrefen.protectednotes.module.notelist.MessageDialog;
import ru.talrefen.protectednotes.module.notelist.SubscriptionDialog;
import ru.talrefen.protectednotes.module.pref_about.PrefAboutFragment;
import ru.talrefen.protectednotes.module.pref_account.ReauthDialogFragment;
import ru.talrefen.protectednotes.module.pref_premium.PrefPremiumFragment;
import ru.talrefen.protectednotes.module.reminder.AlarmReminderReceiver;

/**
 * Root graph entry point. Each method taking a module returns a child injector bound to that
 * module's per-screen values; the plain inject methods fill fields from app-wide bindings only.
 */
public interface AppComponent {

    /**
     * The module type passed here need not match the injector's name; keep each pairing as
     * declared, since callers build the matching module.
     */
    PasswordManagerInjector passwordManagerInjector(
            PreferenceModule preferenceModule);

    EditNoteFragmentInjector editNoteFragmentInjector(
            FragmentModule fragmentModule);

    void inject(MessageDialog newMessageDialog);

    void inject(NoteEditorMenu newNoteEditorMenu);

    void inject(SortDialog newSortDialog);

    /**
     * Several injectors are keyed by modules whose names differ from the screen they serve; go by
     * the parameter type, not the name.
     */
    PrefMainInjector prefMainInjector(
            SessionModule2 sessionModule2Bindings);

    PasswordEditInjector passwordEditInjector(
            TaskModule taskModuleBindings);

    PrefAccountInjector prefAccountInjector(
            NavigatorModule navigatorModuleBindings);

    CheckRemindersInjector checkRemindersInjector(
            CheckRemindersModule checkRemindersModuleBindings);

    PasswordListInjector passwordListInjector(
            PasswordModule passwordModuleBindings);

    void inject(SubscriptionDialog newSubscriptionDialog);

    PrefGeneralInjector prefGeneralInjector(
            PrefGeneralModule prefGeneralModuleBindings);

    void inject(BaseActivity baseActivity);

    void inject(RecordingDialogFragment recordingDialogFragment);

    StatsInjector statsInjector(
            NavigationModule navigationModuleBindings);

    /**
     * SessionModule carries note-editor state (id, type, item, flags, count), so each editor
     * fragment needs a fresh module instance.
     */
    NoteEditorDialogInjector noteEditorDialogInjector(
            SessionModule sessionModuleBindings);

    /**
     * ComponentModule carries Resources and fragment arguments for the notes list presenter.
     */
    DialogInjector dialogInjector(
            ComponentModule componentModuleBindings);

    PrefDataProtectionInjector prefDataProtectionInjector(
            ActivityModule activityModuleBindings);

    ProtectionRuleInjector protectionRuleInjector(
            ResourceModule resourceModuleBindings);

    void inject(PrefPremiumFragment prefPremiumFragment);

    void inject(SplashActivity splashActivity);

    void inject(AlarmReminderReceiver alarmReceiver);

    void inject(ReminderDialogFragment reminderDialogFragment);

    SyncInjector syncInjector(
            PinModule pinModuleBindings);

    ReminderJobInjector reminderJobInjector(
            ReminderJobModule reminderJobModuleBindings);

    ImportEncryptedBackupInjector importEncryptedBackupInjector(
            ServiceModule serviceModuleBindings);

    DataProtectionSettingsInjector dataProtectionSettingsInjector(
            HelpModule helpModuleBindings);

    void inject(ImagesGalleryDialog newImagesGalleryDialog);

    void inject(DataProtectionDialog newDataProtectionDialog);

    ProtectionInjector protectionInjector(
            UiModule uiModuleBindings);

    void inject(LoginPromptDialog newLoginPromptDialog);

    /**
     * ThemeModule supplies the Resources and default theme id the protection screen's
     * ThemeProvider uses.
     */
    NoteArchiveInjector noteArchiveInjector(
            ThemeModule themeModuleBindings);

    void inject(PrefAboutFragment prefAboutFragment);

    BackupInjector backupInjector(
            BackupModule backupModuleBindings);

    void inject(NoteEditorActivity noteEditorActivity);

    SettingsSectionInjector settingsSectionInjector(
            ViewModelModule viewModelModuleBindings);

    void inject(ExportDialog exportDialog);

    void inject(ReauthDialogFragment reauthDialogFragment);

    /**
     * Widgets get their own injector; the module passed must be non-null for the child graph to
     * build.
     */
    WidgetInjector widgetInjector(
            ResourcesModule resourcesModuleBindings);
}
