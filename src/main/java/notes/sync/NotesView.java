/*
 * View contract for the trash screen: the shared list actions plus a prompt to confirm emptying
 * the trash.
 */
package notes.sync;

import app.module.fragments.NoteListFragmentActions;

public interface NotesView extends NoteListFragmentActions {

  void showEmptyTrashConfirmation();

}
