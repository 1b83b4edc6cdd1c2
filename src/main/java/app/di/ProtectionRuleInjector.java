package app.di;

import app.folders.FoldersFragment;

/**
 * Child injector for the folders screen, built from a ResourceModule holding Resources.
 */
public interface ProtectionRuleInjector {

    //  Inject dependencies into fields of existing view
    void inject(FoldersFragment notesFolderView);

}
