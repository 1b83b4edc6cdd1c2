package app.di;

import ru.talrefen.protectednotes.module.password_manager.PasswordGeneratorDialog;

/**
 * Child injector for the password generator, built with the empty PreferenceModule.
 */
public interface PasswordManagerInjector {
    // Inject dependencies into fields of existing view
    void inject(PasswordGeneratorDialog passwordGeneratorDialog);

}
