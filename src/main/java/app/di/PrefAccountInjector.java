package app.di;

import ru.talrefen.protectednotes.module.pref_account.PrefAccountActivity;

/**
 * Child injector for the account settings screen, created with a NavigatorModule.
 */
public interface PrefAccountInjector {
    //  Inject dependencies into fields of existing view
    void inject(PrefAccountActivity prefAccountActivity);
}
