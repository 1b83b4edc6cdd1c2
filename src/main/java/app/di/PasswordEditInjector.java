package app.di;

import ru.talrefen.protectednotes.module.password_manager.PasswordEditActivity;

/**
 * Child injector for password editing; its TaskModule fixes the edited item id.
 */
public interface PasswordEditInjector {
    //  Inject dependencies into fields of existing view
    void inject(PasswordEditActivity editNoteActivity);
}
