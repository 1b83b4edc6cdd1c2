package app.di;

import ru.talrefen.protectednotes.module.password_manager.PasswordListFragment;

/**
 * Child injector for the password list; its module holds the Context adapters use.
 */
public interface PasswordListInjector {
    //  Inject dependencies into fields of existing view
    void inject(PasswordListFragment securityActivity);

}
