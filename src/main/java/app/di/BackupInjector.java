package app.di;

import app.pattern.PatternSetupFragment;

/**
 * Child injector for pattern setup, built with a BackupModule.
 */
public interface BackupInjector {

    //  Inject dependencies into fields of existing view
    void inject(PatternSetupFragment patternSetupFragment);

}
