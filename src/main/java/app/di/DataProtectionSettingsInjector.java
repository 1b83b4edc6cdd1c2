package app.di;

import ru.talrefen.protectednotes.module.pref_data_protection.PrefDataProtectionFragment;

/**
 * Child injector for data-protection settings; HelpModule supplies CameraCapture.
 */
public interface DataProtectionSettingsInjector {
    //  Inject dependencies into fields of existing view
    void inject(PrefDataProtectionFragment prefDataProtectionFragment);

}
