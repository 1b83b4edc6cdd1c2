package app.di;

import app.di2.CheckRemindersModule;
import app.di2.FragmentModule;
import app.di2.PrefGeneralModule;
import app.di2.ReminderJobModule;
import app.di2.SessionModule;
import app.host.BaseActivity;
import ru.talrefen.protectednotes.module.editnote.AudioPlayerSheet;
import ru.talrefen.protectednotes.module.editnote.FolderPickerDialog;
import ru.talrefen.protectednotes.module.editnote.NoteEditorActivity;
import ru.talrefen.protectednotes.module.editnote.RecordingDialogFragment;
import ru.talrefen.protectednotes.module.editnote.ReminderDialogFragment;
import ru.talrefen.protectednotes.module.reminder.AlarmReminderReceiver;

/**
 * Root graph entry point. Each method taking a module returns a child injector bound to that
 * module's per-screen values; the plain inject methods fill fields from app-wide bindings only.
 */
public interface AppComponent {

    EditNoteFragmentInjector editNoteFragmentInjector(
            FragmentModule fragmentModule);

    PrefGeneralInjector prefGeneralInjector(
            PrefGeneralModule prefGeneralModuleBindings);

    void inject(BaseActivity baseActivity);

    void inject(RecordingDialogFragment recordingDialogFragment);

    /**
     * SessionModule carries note-editor state (id, type, item, flags, count), so each editor
     * fragment needs a fresh module instance.
     */
    NoteEditorDialogInjector noteEditorDialogInjector(
            SessionModule sessionModuleBindings);

    void inject(AlarmReminderReceiver alarmReceiver);

    void inject(ReminderDialogFragment reminderDialogFragment);

    CheckRemindersInjector checkRemindersInjector(
            CheckRemindersModule checkRemindersModuleBindings);

    ReminderJobInjector reminderJobInjector(
            ReminderJobModule reminderJobModuleBindings);

    void inject(NoteEditorActivity noteEditorActivity);

    void inject(FolderPickerDialog folderPickerDialog);

    void inject(AudioPlayerSheet audioPlayerSheet);
}
