/*
 * Callbacks from the notes list to its screen: NotesAdapter calls onItemLongClick, onOrderChanged
 * and onNoteInserted on its listener, and BaseNotesFragment implements showNoteDeleted to offer
 * undo.
 */
package app.module.fragments;

import androidx.recyclerview.widget.RecyclerView;

import app.model2.Note;

public interface NoteListUi {
    void showNoteDeleted(Note note, String textFrom);

    void onItemLongClick(RecyclerView.ViewHolder viewHolder);

    void onOrderChanged();

    void onNoteInserted();

    void onNoteOpened(Note note);

    void onNoteUpdated(String text, Note note);
}
