package app.di;

import ru.talrefen.protectednotes.module.pref_data_protection.ProtectionListDialog;

/**
 * Child injector for the protection list dialog, built with an empty ActivityModule.
 */
public interface PrefDataProtectionInjector {

    //  Inject dependencies into fields of existing view
    void inject(ProtectionListDialog protectionListDialog);
}
