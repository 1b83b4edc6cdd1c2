package app.di;

import ru.talrefen.protectednotes.module.pref_general.PrefGeneralActivity;

/**
 * Child injector for general settings, built with a PrefGeneralModule.
 */
public interface PrefGeneralInjector {
    //  Inject dependencies into fields of existing view
    void inject(PrefGeneralActivity generalSettingsActivity);

}
