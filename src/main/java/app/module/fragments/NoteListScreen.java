/*
 * Operations a note-list screen exposes: its container, keyboard hiding, showing or hiding and
 * reloading the list, refresh state, pending changes and search visibility.
 */
package app.module.fragments;

import android.view.ViewGroup;

public interface NoteListScreen {
    ViewGroup getContainer();

    void hideKeyboard();

    void showList();

    void hideList();

    void showMessage(String message);

    void reloadList();

    void setRefreshing(boolean refreshing);

    void applyPendingChanges();

    void setSearchVisible(boolean visible);
}
