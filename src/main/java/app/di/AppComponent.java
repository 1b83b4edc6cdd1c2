package app.di;

import app.di2.CheckRemindersModule;
import app.di2.PrefGeneralModule;
import app.di2.ReminderJobModule;
import app.host.BaseActivity;
import ru.talrefen.protectednotes.SplashActivity;
import ru.talrefen.protectednotes.module.pref_about.AboutFragment;
import ru.talrefen.protectednotes.module.reminder.AlarmReminderReceiver;

/**
 * Root graph entry point. Each method taking a module returns a child injector bound to that
 * module's per-screen values; the plain inject methods fill fields from app-wide bindings only.
 */
public interface AppComponent {

    PrefGeneralInjector prefGeneralInjector(
            PrefGeneralModule prefGeneralModuleBindings);

    void inject(BaseActivity baseActivity);

    void inject(SplashActivity splashActivity);

    void inject(AlarmReminderReceiver alarmReceiver);

    void inject(AboutFragment aboutFragment);

    CheckRemindersInjector checkRemindersInjector(
            CheckRemindersModule checkRemindersModuleBindings);

    ReminderJobInjector reminderJobInjector(
            ReminderJobModule reminderJobModuleBindings);
}
