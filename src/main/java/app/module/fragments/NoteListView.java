/*
 * Loading, content, empty-state, refresh and resume events of a notes view.
 */
package app.module.fragments;

public interface NoteListView {
    void showLoading();

    void hideLoading();

    void showNotes();

    void showEmptyState();

    void refresh();

    void onScreenResumed();
}
