package app.di;

import app.module.dialogs.NotesListFragment;

/**
 * Child injector for the notes list, whose presenter reads the module's arguments bundle.
 */
public interface DialogInjector {
    //  Inject dependencies into fields of existing view
    void inject(NotesListFragment editNoteFragment);
}
