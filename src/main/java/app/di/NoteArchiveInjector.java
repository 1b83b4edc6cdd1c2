package app.di;

import app.protection.ProtectionFragment;

/**
 * Child injector for ProtectionFragment, built with a ThemeModule holding a default theme id.
 */
public interface NoteArchiveInjector {

    //  Inject dependencies into fields of existing view
    void inject(ProtectionFragment notesFragment);

}
