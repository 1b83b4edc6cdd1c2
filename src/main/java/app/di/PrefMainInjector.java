package app.di;

import ru.talrefen.protectednotes.module.pref_main.PrefMainActivity;

/**
 * Child injector for main settings, built with a SessionModule2.
 */
public interface PrefMainInjector {

    //  Inject dependencies into fields of existing view
    void inject(PrefMainActivity mainSettingsActivity);

}
