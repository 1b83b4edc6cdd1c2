package app.di;

import ru.talrefen.protectednotes.module.editnote.EditNoteFragment;

/**
 * Child injector for the editor fragment; its module carries per-note session state.
 */
public interface NoteEditorDialogInjector {

    //  Inject dependencies into fields of existing view
    void inject(EditNoteFragment editNoteFragment);

}
