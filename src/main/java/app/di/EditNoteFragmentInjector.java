package app.di;

import ru.talrefen.protectednotes.module.editnote.NoteDetailsFragment;

/**
 * Child injector for note details, built with the empty FragmentModule.
 */
public interface EditNoteFragmentInjector {

    //  Inject dependencies into fields of existing view
    void inject(NoteDetailsFragment fragmentEditNote);

}
