/*
 * Declares the app's injection entry points as one interface with two kinds of methods. The void
 * inject methods fill the fields of an activity, fragment, dialog or receiver that already exists.
 * Each method that takes a module returns a narrower injector whose single inject method serves
 * one screen type. Modules passed to those factory methods capture per-screen values when they are
 * constructed, such as an arguments Bundle, an item id or Resources, and their provider methods
 * fold those values into the presenters they build. A screen must therefore build its module with
 * its own values before asking for the injector.
 */
package app.di;

import app.di2.ActivityModule;
import app.di2.BackupModule;
import app.di2.CheckRemindersModule;
import app.di2.ComponentModule;
import app.di2.FragmentModule;
import app.di2.HelpModule;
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
import app.di2.TaskModule;
import app.di2.ThemeModule;
import app.di2.UiModule;
import app.host.BaseActivity;
import app.module.dialogs.ExportStatusDialog;
import app.module.dialogs.NoteExportDialog;
import app.module.fragments.DataProtectionDialog;
import ru.talrefen.protectednotes.SplashActivity;
import ru.talrefen.protectednotes.di.module.PrefBackupModule;
import ru.talrefen.protectednotes.module.editnote.AudioPlayerSheet;
import ru.talrefen.protectednotes.module.editnote.FolderPickerDialog;
import ru.talrefen.protectednotes.module.editnote.NoteEditorActivity;
import ru.talrefen.protectednotes.module.editnote.RecordingDialogFragment;
import ru.talrefen.protectednotes.module.editnote.ReminderDialogFragment;
import ru.talrefen.protectednotes.module.notelist.ImagesGalleryDialog;
import ru.talrefen.protectednotes.module.notelist.LoginPromptDialog;
import ru.talrefen.protectednotes.module.notelist.MessageDialog;
import ru.talrefen.protectednotes.module.notelist.SubscriptionDialog;
import ru.talrefen.protectednotes.module.pref_about.AboutFragment;
import ru.talrefen.protectednotes.module.pref_account.ReauthDialogFragment;
import ru.talrefen.protectednotes.module.pref_premium.PrefPremiumFragment;
import ru.talrefen.protectednotes.module.reminder.AlarmReminderReceiver;

public interface AppComponent {

    /**
     * PreferenceModule has no members, so the returned injector, which fills
     * PasswordGeneratorDialog, gets nothing screen-specific from it.
     */
    PasswordManagerInjector passwordManagerInjector(
            PreferenceModule preferenceModule);

    /**
     * TaskModule's item id and Bundle go into the PasswordEditPresenter built for
     * PasswordEditActivity, so a different item needs a new module.
     */
    PasswordEditInjector passwordEditInjector(
            TaskModule taskModuleBindings);
    EditNoteFragmentInjector editNoteFragmentInjector(
            FragmentModule fragmentModule);

    PrefGeneralInjector prefGeneralInjector(
            PrefGeneralModule prefGeneralModuleBindings);

    void inject(BaseActivity baseActivity);

    void inject(PrefPremiumFragment prefPremiumFragment);

    void inject(SplashActivity splashActivity);

    void inject(AlarmReminderReceiver alarmReceiver);

    void inject(AboutFragment aboutFragment);
    void inject(RecordingDialogFragment recordingDialogFragment);

    /**
     * SessionModule's id, type, item, flags, count, Context and Bundle are all forwarded into
     * NoteEditorPresenter; the returned injector fills EditNoteFragment.
     */
    NoteEditorDialogInjector noteEditorDialogInjector(
            SessionModule sessionModuleBindings);


    void inject(ReminderDialogFragment reminderDialogFragment);

    CheckRemindersInjector checkRemindersInjector(
            CheckRemindersModule checkRemindersModuleBindings);

    ReminderJobInjector reminderJobInjector(
            ReminderJobModule reminderJobModuleBindings);

    PrefDataProtectionInjector prefDataProtectionInjector(
            ActivityModule activityModuleBindings);

    /**
     * The returned SyncInjector fills a PinFragment.
     */
    SyncInjector syncInjector(
            PinModule pinModuleBindings);

    DataProtectionSettingsInjector dataProtectionSettingsInjector(
            HelpModule helpModuleBindings);

    void inject(DataProtectionDialog newDataProtectionDialog);

    ProtectionInjector protectionInjector(
            UiModule uiModuleBindings);

    /**
     * ThemeModule supplies the Resources and the int the password screen's ThemeProvider uses as
     * the additional protection mode it sets up (2 = fake password).
     */
    NoteArchiveInjector noteArchiveInjector(
            ThemeModule themeModuleBindings);

    /**
     * The returned BackupInjector fills a PatternSetupFragment.
     */
    BackupInjector backupInjector(
            BackupModule backupModuleBindings);
    void inject(MessageDialog newMessageDialog);

    void inject(SubscriptionDialog newSubscriptionDialog);

    /**
     * ComponentModule's Resources and Bundle reach app.module.dialogs.NotesPresenter; the returned
     * injector fills NotesListFragment.
     */
    DialogInjector dialogInjector(
            ComponentModule componentModuleBindings);


    void inject(LoginPromptDialog newLoginPromptDialog);
    void inject(NoteEditorActivity noteEditorActivity);

    void inject(FolderPickerDialog folderPickerDialog);

    void inject(AudioPlayerSheet audioPlayerSheet);

    PasswordListInjector passwordListInjector(
            PasswordModule passwordModuleBindings);
    /**
     * The returned injector fills ImportEncryptedBackupActivity, with the BackupManager and
     * AttachmentWriter that ServiceModule builds among the objects available to it.
     */
    ImportEncryptedBackupInjector importEncryptedBackupInjector(
            ServiceModule serviceModuleBindings);

    void inject(NoteExportDialog exportDialog);
    PrefAccountInjector prefAccountInjector(
            NavigatorModule navigatorModuleBindings);

    void inject(ReauthDialogFragment reauthDialogFragment);

    void inject(ExportStatusDialog exportStatusDialog);
    /**
     * ResourceModule's Resources are shared by FolderAdapter and app.folders.NotesPresenter; the
     * returned injector fills FoldersFragment.
     */
    ProtectionRuleInjector protectionRuleInjector(
            ResourceModule resourceModuleBindings);

    /**
     * The returned WidgetInjector fills notes.sync.NotesFragment.
     */
    WidgetInjector widgetInjector(
            ResourcesModule resourcesModuleBindings);
    void inject(ImagesGalleryDialog imagesGalleryDialog);

    PrefBackupInjector prefBackupInjector(
            PrefBackupModule prefBackupModuleBindings);
}
