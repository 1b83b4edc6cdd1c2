package app.di;

import ru.talrefen.protectednotes.module.reminder.ReminderJobIntentService;

/**
 * Child injector for the reminder job service, built with a ReminderJobModule.
 */
public interface ReminderJobInjector {
    //  Inject dependencies into fields of existing view
    void inject(ReminderJobIntentService reminderJobIntentService);
}
