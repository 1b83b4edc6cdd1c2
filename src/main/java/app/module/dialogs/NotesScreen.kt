package app.module.dialogs

import app.model2.ItemRecord
import app.module.fragments.NoteListFragmentActions

/**
 * The notes list as NotesPresenter drives it.
 */
interface NotesScreen : NoteListFragmentActions {
    /**
     * Paired with hideLoading around each load.
     */
    fun showLoading()

    fun hideLoading()

    fun setTitle(title: String)

    /** Empty state for notes mode. */
    fun showEmptyState()

    /** Empty state for reminders mode. */
    fun showNoSearchResults()

    fun showBackNavigation()

    /** Grid layout: the menu offers the list. */
    fun showSortedView()

    /** List layout: the menu offers the grid. */
    fun showListView()

    /** Attaches the adapter again after the layout changed. */
    fun attachAdapter()

    /**
     * label may be null; the two flags are passed on to the editor as given.
     */
    fun openNoteEditor(noteId: Long, noteColor: Int, isTrashed: Boolean, isNewReminder: Boolean, label: ItemRecord?)
}
