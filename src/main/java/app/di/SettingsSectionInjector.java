package app.di;

import app.module.dialogs.SettingsSection;

/**
 * Child injector for SettingsSection, built with a ViewModelModule supplying FileImporter.
 */
public interface SettingsSectionInjector {

    //  Inject dependencies into fields of existing view
    void inject(SettingsSection passwordSettingsFragment);

}
