/*
 * Commands a note-list fragment receives, covering titles, filter and sort state, messages, the
 * empty view, refreshing, closing and showing notes. BaseNotesFragment implements the message,
 * empty-view, close and dismiss methods and leaves the others to subclasses.
 */
package app.module.fragments;

import java.util.List;

import app.model2.Note;

public interface NoteListFragmentActions {
    void setTitleRes(int titleResId);

    void showMessageInActivity(String message);

    void setFilterActive(boolean active);

    void setSortOrder(int order);

    void showUndoMessage(String message);

    void showMessage(String message);

    void setEmptyViewVisible(boolean visible);

    void closeScreen();

    void refreshNotes();

    void dismissSnackbar();

    void showNotes(List<Note> noteList);

    void hideProgress();
}
