package app.di;

import ru.talrefen.protectednotes.module.reminder.CheckRemindersOnStartService;

/**
 * Child injector for the startup reminder check, built with a CheckRemindersModule.
 */
public interface CheckRemindersInjector {
    //  Inject dependencies into fields of existing view
    void inject(CheckRemindersOnStartService checkRemindersOnStartService);
}
