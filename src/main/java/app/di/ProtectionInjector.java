package app.di;

import ru.talrefen.protectednotes.module.protection.ProtectionActivity;

/**
 * Child injector for the protection activity, built with a UiModule.
 */
public interface ProtectionInjector {

    //  Inject dependencies into fields of existing view
    void inject(ProtectionActivity mainActivity);

}
