/*
 * Drives a notes list screen. It picks what to load from itemsType, selectedFolder and
 * selectedLabel, queries NoteInteractor on the io scheduler, and applies the result on the ui
 * scheduler to the NotesAdapter and the attached NotesScreen. Every loaded list passes through
 * applyNotes, which may hide protected notes, updates the empty view, opens a pending note and
 * reapplies the saved search. The view and adapter are nullable and set from outside, so calls
 * made before attachView or setNotesAdapter skip their UI work. openNoteId, selectedLabel,
 * itemsType and searchQuery survive recreation through saveState and savedState.
 */
package app.module.dialogs

import android.app.Activity
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.attrs.SchedulersFactory
import app.model2.FlagSet
import app.model2.ItemRecord
import app.model2.Note
import app.model2.TimedItem
import app.module.fragments.NotesAdapter
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.custom.CompatDekMissingException
import ru.talrefen.protectednotes.custom.DecryptOldVersionException

class NotesPresenter constructor(
    private val interactor: NoteInteractor, private val schedulersFactory: SchedulersFactory,
    private val prefManager: AppPreferences, private val resources: Resources,
    private val analytics: EventTracker, savedState: Bundle?
) {

    private var view: NotesScreen? = null
    private var notesAdapter: NotesAdapter? = null

    private var selectedFolder: TimedItem? = null
    private var restorePosition: Int = 0

    private val tag = "TAGG : " + NotesPresenter::class.java.simpleName
    private val openNoteIdKey = "open_note_id"
    private val selectedLabelKey = "selected_label"
    private val itemsTypeKey = "items_type"
    private val searchQueryKey = "search_query"

    /**
     * -100 means no note is waiting to be opened. Any other id is opened by openPendingNote once a
     * loaded list contains it.
     */
    private var openNoteId: Long = -100
    private var selectedLabel: ItemRecord? = null
    // 1: notes, 2: reminders; any other value loads label notes without pinning
    private var itemsType = 1
    private val notesList = ArrayList<Note>()
    /**
     * This value is read from preferences once, at construction. setSortOrder later updates both
     * this field and the preference.
     */
    private var sortOrder: Int = prefManager.notesSortType
    private var searchQuery: String? = null


    /**
     * Restores what saveState wrote, using the same keys. Missing entries fall back to -100, null
     * and 1.
     */
    init {
        if (savedState != null) {
            openNoteId = savedState.getLong(openNoteIdKey, -100)
            selectedLabel = savedState.getParcelable(selectedLabelKey)
            itemsType = savedState.getInt(itemsTypeKey, 1)
            searchQuery = savedState.getString(searchQueryKey)
        }
    }

    /**
     * The loads are asynchronous, so these catches only see exceptions thrown while the chains are
     * built and subscribed. Failures in the background query go to the error callbacks instead.
     * The empty-state and no-results calls run right after a load starts, before its results
     * arrive.
     */
    fun loadNotes() {
        // The loading indicator appears only when the adapter exists and currently holds no notes.
        if (notesAdapter?.notes?.isEmpty() == true) view?.showLoading()

        try {
            when (itemsType) {
                2 -> {
                    loadReminders()
                    view?.showNoSearchResults()
                }
                1 -> {
                    // A folder stored through setFolder takes priority over the selected label.
                    if (selectedFolder != null) {
                        loadFolderNotes(selectedFolder!!)
                    } else {
                        loadLabelNotes(selectedLabel)
                    }
                    view?.showEmptyState()
                }
                else -> {
                    loadLabelNotes(selectedLabel)
                    view?.showEmptyState()
                }
            }
        } catch (e: CompatDekMissingException) {
            Log.e("TAG", "Loading notes error: missing compat DEK" + e.message)
            analytics.logException("Missing compat DEK", e)
            view?.refreshNotes()
        } catch (e: DecryptOldVersionException) {
            Log.e("TAG", "Loading notes error: Old version can not be decrypted" + e.message)
            analytics.logException("Old version can not be decrypted", e)
            view?.showMessageInActivity(resources.getString(R.string.error_old_version))
            view?.closeScreen()
        }
    }

    private fun loadLabelNotes(label: ItemRecord?) {
        view?.setEmptyViewVisible(false)

        // load in the background, deliver on the UI thread
        val noteObservable = interactor.observeLabelNotes(label, sortOrder)
            .subscribeOn(schedulersFactory.io())
            .observeOn(schedulersFactory.ui())

        // map comes after observeOn, so pinning runs on the ui scheduler just before
        // applyLabelNotes.
        noteObservable.map { this.pinnedFirstInLabel(it) }.subscribe({ this.applyLabelNotes(it) },
            { this.showLoadError(it) })
    }

    private fun showLoadError(throwable: Throwable) {
        if (throwable is Exception) analytics.logException("Error loading notes", throwable)
        Log.e(tag, "Error loading notes", throwable)
        view?.showUndoMessage(resources.getString(R.string.error_notes_loading))
    }

    /**
     * notesList keeps the full loaded list for notesCount. The adapter gets a separate copy that
     * applyNotes may shrink.
     */
    private fun applyLabelNotes(notes: List<Note>) {
        notesList.clear()
        notesList.addAll(notes)
        applyNotes(notes.toMutableList())
    }

    /**
     * Pinning applies only when itemsType is 1. Other types keep the repository order.
     */
    private fun pinnedFirstInLabel(list: List<Note>): List<Note> {
        return if (itemsType == 1) {
            movePinnedToTop(list.toMutableList())
        } else {
            list
        }
    }

    /**
     * The order matters here. The adapter must hold the new list before updateEmptyState counts
     * it, and the search filter is reapplied after setAllNotes so a saved query survives reloads.
     * In fake password mode, notes with isSelectiveProtection set are removed first and never
     * reach the adapter or view.
     */
    private fun applyNotes(notes: MutableList<Note>) {
        var list = notes
        if (prefManager.isInFakePasswordMode) list = removeTrashed(list)
        notesAdapter?.setAllNotes(list)
        view?.hideLoading()
        view?.showNotes(list)
        updateEmptyState()
        openPendingNote(list)
        val query = searchQuery
        if (query != null) notesAdapter?.applyFilter(query, null)
        val label = selectedLabel
        if (label != null) view?.setTitle(label.name)
    }

    /**
     * Removes items in place through the iterator and returns the same list. Callers pass a fresh
     * copy.
     */
    private fun removeTrashed(notes: MutableList<Note>): MutableList<Note> {
        val iterator = notes.listIterator()
        while (iterator.hasNext()) {
            if (iterator.next().isSelectiveProtection) iterator.remove()
        }
        return notes
    }

    /**
     * Pinned notes come first, then the rest, and each group keeps its relative order. For
     * example, [A, P1, B, P2] becomes [P1, P2, A, B]. Pinned notes are also removed from the
     * passed list, which is why callers pass a copy.
     */
    private fun movePinnedToTop(notes: MutableList<Note>): MutableList<Note> {
        val iterator = notes.iterator()
        val pinned = ArrayList<Note>()
        while (iterator.hasNext()) {
            val note = iterator.next()
            if (note.isPinned) {
                pinned.add(note)
                iterator.remove()
            }
        }
        pinned.addAll(notes)
        return pinned
    }

    /**
     * The id is reset before openNote, so the note opens only once. If the list lacks the id, it
     * stays pending for the next load.
     */
    private fun openPendingNote(notes: List<Note>) {
        if (openNoteId == -100L) return

        for (note in notes) {
            if (note.id == openNoteId) {
                openNoteId = -100
                openNote(note)
                return
            }
        }
    }

    private fun updateEmptyState() {
        val adapter = notesAdapter
        if (adapter != null) {
            val empty = adapter.notes.size == 0
            view?.setEmptyViewVisible(empty)
        }
    }

    private fun openNote(note: Note) {
        view?.openNoteEditor(note.id, note.color, note.isDeleted, false, null)
        view?.dismissSnackbar()
    }

    /**
     * Reminders skip pinning and leave notesList untouched, so notesCount still reflects the last
     * label or folder load.
     */
    private fun loadReminders() {
        view?.setEmptyViewVisible(false)

        val observable = interactor.observeAllNotes()
            .subscribeOn(schedulersFactory.io())
            .observeOn(schedulersFactory.ui())
        observable.subscribe({ this.applyReminders(it) },
            { this.showReminderLoadError(it) })
    }

    private fun showReminderLoadError(throwable: Throwable) {
        if (throwable is Exception) analytics.logException("Error loading reminders", throwable)
        Log.e(tag, "Error loading reminders", throwable)
        view?.showUndoMessage(resources.getString(R.string.error_notes_loading))
    }

    private fun applyReminders(notes: List<Note>) {
        applyNotes(notes.toMutableList())
    }

    private fun loadFolderNotes(folder: TimedItem) {
        view?.setEmptyViewVisible(false)

        val obs = interactor.observeFolderNotes(folder, sortOrder)
            .subscribeOn(schedulersFactory.io())
            .observeOn(schedulersFactory.ui())

        // This follows the label flow: pinning runs on the ui scheduler, then applyFolderNotes
        // replaces notesList.
        obs.map { this.pinnedFirstInFolder(it) }.subscribe({ this.applyFolderNotes(it) },
            { this.showFolderLoadError(it) })
    }

    private fun showFolderLoadError(throwable: Throwable) {
        if (throwable is Exception)
            analytics.logException("Error loading notes in folder", throwable)
        Log.e(tag, "Error loading notes in folder", throwable)
        view?.showUndoMessage(resources.getString(R.string.error_notes_loading))
    }

    private fun applyFolderNotes(notes: List<Note>) {
        notesList.clear()
        notesList.addAll(notes)
        applyNotes(notes.toMutableList())
    }

    private fun pinnedFirstInFolder(list: List<Note>): List<Note> {
        return if (itemsType == 1) {
            movePinnedToTop(list.toMutableList())
        } else {
            list
        }
    }

    /**
     * Any itemsType other than 2 gets the all-notes title.
     */
    private fun titleForItemsType(): String {
        when (itemsType) {
            2 -> return resources.getString(R.string.title_toolbar_reminders)
            1 -> return resources.getString(R.string.title_toolbar_all_notes)
        }
        return resources.getString(R.string.title_toolbar_all_notes)
    }

    fun attachView(view: NotesScreen) {
        this.view = view
    }

    fun detachView() {
        view = null
    }

    /**
     * Loads the folder directly without setting selectedFolder. A later loadNotes follows whatever
     * setFolder last stored.
     */
    fun openFolder(folder: TimedItem) {
        loadFolderNotes(folder)
        view?.setTitle(folder.name)
        view?.showBackNavigation()
    }

    fun selectAllNotes() {
        view?.showSortedView()
        prefManager.setNotesViewType(1)
        view?.setSortOrder(restorePosition)
        view?.attachAdapter()
    }

    fun refreshEmptyState() {
        updateEmptyState()
    }

    /**
     * Reloads only when the result is RESULT_OK and the caller reports changed data.
     */
    fun onActivityResult(resultCode: Int, dataChanged: Boolean) {
        if (resultCode == Activity.RESULT_OK && dataChanged) {
            loadNotes()
        }
    }

    /**
     * The query uses the label argument, so assigning selectedLabel afterwards does not change
     * what is loaded. A null label gets the items-type title.
     */
    fun selectLabel(label: ItemRecord?) {
        loadLabelNotes(label)
        this.selectedLabel = label
        if (label == null) view?.setTitle(titleForItemsType())
        else view?.setTitle(label.name)
    }

    fun selectSortedNotes() {
        view?.showListView()
        prefManager.setNotesViewType(0)
        view?.hideProgress()
        view?.attachAdapter()
    }

    fun setShowContent(show: Boolean) {
        prefManager.setShowContent(show)
        notesAdapter?.setShowPreview(show)
    }

    /**
     * The new order is stored in the field and in preferences before loadNotes, so the reload uses
     * it.
     */
    fun setSortOrder(orderType: Int) {
        sortOrder = orderType
        prefManager.setNotesSortType(orderType)
        view?.setTitleRes(orderType)
        loadNotes()
        analytics.logSortTypeChanged()
    }

    fun onNotesChanged() {
        updateEmptyState()
    }

    /**
     * -1 is passed for both id and color. The flag is true only for the reminders type, and the
     * current label is passed along.
     */
    fun openNewNote() {
        view?.openNoteEditor(-1, -1, false, itemsType == 2, selectedLabel)
        view?.dismissSnackbar()
    }

    /**
     * -1 is ignored. A position past the end of the adapter's list is caught and shown as a
     * generic error message.
     */
    fun openNoteAt(position: Int) {
        if (position == -1) return
        try {
            val note = notesAdapter?.notes?.get(position)
            if (note != null) openNote(note)
        } catch (e: IndexOutOfBoundsException) {
            view?.showMessage(resources.getString(R.string.error_some_problem))
        }

    }

    fun saveState(): Bundle {
        val outState = Bundle()
        outState.putLong(openNoteIdKey, openNoteId)
        outState.putParcelable(selectedLabelKey, selectedLabel)
        outState.putInt(itemsTypeKey, itemsType)
        outState.putString(searchQueryKey, searchQuery)
        return outState
    }

    fun setNotesAdapter(notesAdapter: NotesAdapter) {
        this.notesAdapter = notesAdapter
    }

    fun setFolder(folder: TimedItem?) {
        selectedFolder = folder
    }

    fun setRestorePosition(restorePosition: Int) {
        this.restorePosition = restorePosition
    }

    fun setItemsType(itemsType: Int) {
        this.itemsType = itemsType
        view?.setTitle(titleForItemsType())
    }

    // notes view type: 0 = list, 1 = sorted
    fun restoreView() {
        // Any other stored view type leaves the view unchanged.
        when (prefManager.notesViewType) {
            0 -> view?.hideProgress()
            1 -> view?.setSortOrder(restorePosition)
        }
    }

    fun setOpenNoteId(noteId: Long) {
        openNoteId = noteId
    }

    fun restorePreferences() {
        view?.setFilterActive(prefManager.isShowContent)
        view?.setTitleRes(prefManager.notesSortType)
        when (prefManager.notesViewType) {
            0 -> view?.showListView()
            1 -> view?.showSortedView()
        }
    }

    /**
     * A null query is stored as null but filtered as an empty string, so applyNotes will not
     * reapply a filter after the next load.
     */
    fun searchNotes(query: String?, flagSet: FlagSet?) {
        searchQuery = query
        notesAdapter?.applyFilter(if (query == null) "" else query, flagSet)
    }

    /**
     * Counts the last label or folder load, before any fake-password removal or search filtering.
     */
    val notesCount: Int
        get() = notesList.size
}
