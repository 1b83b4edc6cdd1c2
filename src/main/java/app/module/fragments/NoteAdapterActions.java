/*
 * Adapter operations driven by touch gestures: NotesAdapter implements them and
 * SwipeActionCallback calls them for swipes, drags and gesture state changes.
 */
package app.module.fragments;

import app.model2.Note;

public interface NoteAdapterActions {
    Note removeItem(int position, boolean withSwipe);

    void commitPendingChanges();

    boolean moveItem(int fromPosition, int toPosition);
}
