package app.di;

import app.di2.CheckRemindersModule;
import app.di2.ComponentModule;
import app.di2.PrefGeneralModule;
import app.di2.ReminderJobModule;
import app.host.BaseActivity;
import app.module.fragments.DataProtectionDialog;
import ru.talrefen.protectednotes.module.notelist.LoginPromptDialog;
import ru.talrefen.protectednotes.module.notelist.MessageDialog;
import ru.talrefen.protectednotes.module.notelist.SubscriptionDialog;
import ru.talrefen.protectednotes.module.reminder.AlarmReminderReceiver;

/**
 * Root graph entry point. Each method taking a module returns a child injector bound to that
 * module's per-screen values; the plain inject methods fill fields from app-wide bindings only.
 */
public interface AppComponent {

    PrefGeneralInjector prefGeneralInjector(
            PrefGeneralModule prefGeneralModuleBindings);

    void inject(BaseActivity baseActivity);

    void inject(AlarmReminderReceiver alarmReceiver);

    CheckRemindersInjector checkRemindersInjector(
            CheckRemindersModule checkRemindersModuleBindings);

    ReminderJobInjector reminderJobInjector(
            ReminderJobModule reminderJobModuleBindings);

    void inject(MessageDialog newMessageDialog);

    void inject(SubscriptionDialog newSubscriptionDialog);

    /**
     * ComponentModule carries Resources and fragment arguments for the notes list presenter.
     */
    DialogInjector dialogInjector(
            ComponentModule componentModuleBindings);

    void inject(DataProtectionDialog newDataProtectionDialog);

    void inject(LoginPromptDialog newLoginPromptDialog);
}
