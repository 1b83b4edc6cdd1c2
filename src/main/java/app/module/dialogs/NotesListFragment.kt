/*
 * Shows a RecyclerView of notes with a toolbar menu for search, filter toggles, sort order, view
 * switching, import and export, and serves as the view that NotesPresenter drives. Arguments
 * written by newInstance choose a folder, a label, a note to open and an items type. onCreate
 * restores scroll, search and filter state plus a nested presenter bundle, then injects
 * dependencies through a module built from that bundle. onCreateView builds the views, attaches
 * the presenter, creates the adapter and swipe/drag helper, and then starts loading; onDestroyView
 * detaches the presenter. The search query and the filter flags are shared by the search view, the
 * filter panel and every presenter.searchNotes call, and they are saved in onSaveInstanceState.
 */
package app.module.dialogs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.analytics.EventTracker
import app.analytics.FileImporter
import app.analytics.NotesDbHelper
import app.analytics.AppPreferences
import app.attrs.DataStore
import app.attrs.SchedulersFactory
import app.di2.ComponentModule
import app.model2.FlagSet
import app.model2.ItemRecord
import app.model2.Note
import app.model2.TimedItem
import app.util.ArrayUtils
import app.util.ColorPalette
import app.util.DeviceInfo
import app.util.EncryptedImageRepository
import app.util.FileUtils
import app.util.TextHighlighter
import app.module.fragments.BaseNotesFragment
import app.module.fragments.DataProtectionDialog
import app.module.fragments.NoteListScreen
import app.module.fragments.NoteListView
import app.module.fragments.ItemTouchListener
import app.module.fragments.SelectionCallbacks
import app.module.fragments.SwipeActionCallback
import javax.inject.Inject
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.custom.SpacingItemDecoration
import ru.talrefen.protectednotes.module.notelist.NotesActivity
import ru.talrefen.protectednotes.module.pref_general.PrefGeneralActivity
import ru.talrefen.protectednotes.module.pref_premium.PremiumPromoDialogFragment
import ru.talrefen.protectednotes.module.protection.ProtectionActivity

/**
 * The host activity must implement NoteListView, which onAttach checks. Many callbacks go through
 * notesActivity, so they expect the fragment to be attached when they run.
 */
class NotesListFragment : BaseNotesFragment(), NotesScreen, NoteListScreen, SelectionCallbacks {

    private var overlayContainer: ViewGroup? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var loadingView: ViewGroup? = null
    private var menu: Menu? = null

    private var fab: FloatingActionButton? = null
    private var recyclerView: RecyclerView? = null
    private var itemTouchHelper: ItemTouchHelper? = null

    private var toolbar: Toolbar? = null
    /**
     * Holds the first fully visible adapter position. saveScrollPosition captures it in onPause
     * and before the editor opens, it survives recreation through the saved state, and showNotes
     * restores it only when the layout manager is a LinearLayoutManager.
     */
    private var scrollPosition: Int = 0

    /**
     * True from expansion to collapse of the search action view. isSelectionMode reports this
     * flag.
     */
    private var searchOpen: Boolean = false
    private var searchMenuItem: MenuItem? = null
    /**
     * Holds the last submitted query and is null while search is collapsed. showNotes runs the
     * search again with it after each load, so a reload keeps the filtered result.
     */
    private var searchQuery: String? = null
    private var searchView: SearchView? = null
    private var listContainer: ViewGroup? = null
    private var filterPanel: ViewGroup? = null
    /**
     * Holds the hint overlay most recently added to overlayContainer, or null. removeOverlay
     * removes this view and clears the field.
     */
    private var overlayView: View? = null

    /**
     * Debounce flag for the FAB. Each click clears it, and scheduleClickReset sets it again 350 ms
     * later.
     */
    private var clickAllowed = true
    private var callbacks: NoteListView? = null

    /**
     * Four filter toggles sent with every search. The panel keeps the third and fourth flags from
     * both being on. Collapsing search resets all four, and the set is parcelled into the saved
     * state.
     */
    private var filters = FlagSet()
    /**
     * Set only in onCreateView: true when the view is built without saved state. It lets showNotes
     * offer startup hints on a fresh screen but not after recreation.
     */
    private var firstLoad = true

    @Inject
    lateinit var notesInteractor: NoteInteractor
    @Inject
    lateinit var dataStore: FileImporter
    @Inject
    lateinit var presenter: NotesPresenter
    @Inject
    lateinit var prefManager: AppPreferences
    @Inject
    lateinit var dbHelper: NotesDbHelper
    @Inject
    lateinit var imageHelper: EncryptedImageRepository
    @Inject
    lateinit var formatHelper: TextHighlighter
    @Inject
    lateinit var schedulersFactory: SchedulersFactory
    @Inject
    lateinit var analytics: EventTracker
    @Inject
    lateinit var fileHelper: DeviceInfo
    @Inject
    lateinit var settingsHelper: DataStore

    /**
     * Read from the arguments on each access. It falls back to 1 when the key or the whole bundle
     * is missing. A value of 1 means list layout (see isListLayout), and 2 switches the FAB icon
     * in updateFabIcon.
     */
    private val itemsType: Int
        get() = getArguments()?.getInt("items_type", 1) ?: 1

    /**
     * Read from the arguments on each access. A non-null value puts the screen in folder mode.
     */
    private val folder: TimedItem?
        get() = getArguments()?.getParcelable(FOLDER_KEY)

    val isFolderMode: Boolean
        get() = folder != null

    /**
     * True when prefManager.notesViewType is 0. It is passed to SpacingItemDecoration as its third
     * argument.
     */
    private val isSortByDefault: Boolean
        get() = prefManager.notesViewType == 0

    private val isListLayout: Boolean
        get() = itemsType == 1


    override fun getFab(): FloatingActionButton? = fab

    override fun getContainer(): ViewGroup? = listContainer

    /**
     * Public entry for switching the shown label from outside the fragment. It delegates entirely
     * to the presenter.
     */
    fun openLabel(label: ItemRecord?) {
        presenter.selectLabel(label)
    }

    /**
     * Handles the file-picker result (request 405); a null uri is ignored. Only "pdf" and "txt"
     * extensions pass. A null extension fails the check, so the !! below is reached only with a
     * non-null value. For example, "notes.docx" gives "docx" and shows the wrong-type message.
     */
    private fun handleFileResult(uri: Uri?) {
        uri?.let {
            val fileType = FileUtils.getFileExtensionFromUri(notesActivity, uri)

            val isAvailableFileType = fileType == "pdf" ||
                    fileType == "txt"

            if (!isAvailableFileType) {
                showMessage(getString(R.string.message_wrong_file_type))
                return
            }

            showImportDialog(uri, fileType!!)
        }
    }

    /**
     * The cast to NoteListView? throws ClassCastException when the activity does not implement it.
     * The exception is rethrown with the activity's toString() as its message.
     */
    override fun onAttach(context: Activity) {
        super.onAttach(context)
        try {
            callbacks = context as NoteListView?
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The presenter bundle must be read before injection, because ComponentModule receives it
        // and the injected presenter is built from it.
        var presenterState: Bundle? = null
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt(SCROLL_KEY)
            searchOpen = savedInstanceState.getBoolean(SEARCH_OPEN_KEY)
            searchQuery = savedInstanceState.getString(SEARCH_QUERY_KEY)

            val filtersFromBundle: FlagSet? = savedInstanceState.getParcelable(FILTERS_KEY)
            // A missing filters entry falls back to a fresh FlagSet with default flags.
            filters = if (filtersFromBundle != null) filtersFromBundle else FlagSet()

            presenterState = savedInstanceState.getBundle(PRESENTER_STATE_KEY)
        }

        // Injection needs the application cast to NotepadApp. It runs after state restore so the
        // module sees presenterState.
        val notepadApp = requireActivity().application as NotepadApp
        notepadApp.appComponent
                .dialogInjector(ComponentModule(resources, presenterState))
                .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Unlocks the activity's drawer before the layout is inflated. applyPendingChanges locks
        // it again in folder mode.
        openDrawer()
        rootView = inflater.inflate(R.layout.fragment_notes_list, container, false)

        // Containers and sub-layouts
        this.listContainer = rootView.findViewById(R.id.list_container)
        // emptyContainer is dereferenced with !! in showEmptyState and showNoSearchResults, so
        // those must run after this assignment.
        this.emptyContainer = rootView.findViewById(R.id.fragment_container)
        this.overlayContainer = rootView.findViewById(R.id.overlay_container)

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh)
        swipeRefresh?.setColorSchemeColors(*ColorPalette.getAccentColors(activity))
        // Pull-to-refresh only forwards to the host activity's refresh(). The swipe callback and
        // setRefreshing also toggle whether it is enabled.
        swipeRefresh?.setOnRefreshListener { callbacks?.refresh() }

        loadingView = rootView.findViewById(R.id.loading_view)
        // The loading view takes the theme's background colour, so it hides the list behind it
        // while visible.
        loadingView?.setBackgroundResource(if (notesActivity.isDarkTheme) R.color.theme_background_dark else R.color.theme_background_light)
        recyclerView = rootView.findViewById(R.id.recycler_view)

        setupToolbar()
        applyListBackground(recyclerView, prefManager)
        firstLoad = savedInstanceState == null

        // The folder is set before attachView, and the restore calls follow it. The adapter is
        // created in setupAdapter and handed to the presenter before loadInitialArguments starts
        // any load.
        presenter.setFolder(folder)
        presenter.attachView(this)
        presenter.setRestorePosition(notesActivity.columnCount)
        presenter.restorePreferences()
        presenter.restoreView()

        // Spacing uses the top and side dimensions plus the default-order flag. It is added once
        // per view creation.
        val itemDecor = SpacingItemDecoration(
                resources.getDimensionPixelSize(R.dimen.notes_list_spacing_top),
                resources.getDimensionPixelSize(R.dimen.notes_list_spacing_side),
                isSortByDefault
        )
        recyclerView?.addItemDecoration(itemDecor)

        setupAdapter()

        fab = rootView.findViewById(R.id.fab_add)
        // Clicks that arrive while clickAllowed is false are dropped. Every click, accepted or
        // not, posts another delayed reset.
        fab?.setOnClickListener {
            if (clickAllowed) {
                presenter.openNewNote()
            }
            scheduleClickReset()
        }
        // Besides the icon, updateFabIcon passes itemsType to the presenter, so it must run after
        // attachView.
        updateFabIcon()

        // Runs last so the presenter already has the adapter and view when loading starts.
        loadInitialArguments()

        // The host activity is told to show loading and the empty state before any data arrives.
        callbacks?.showLoading()
        callbacks?.showEmptyState()

        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 456: note screen, 405: file picker, 812: password check
        when (requestCode) {
            // Editor result (456). It is handled only when data is non-null. The "label_list
            // changed" extra defaults to false.
            456 -> {
                data?.let {
                    val isChanged = it.getBooleanExtra("label_list changed", false)
                    presenter.onActivityResult(resultCode, isChanged)
                }
            }
            405 -> handleFileResult(data?.data)
            // The list reloads only on RESULT_OK from the screen started by refreshNotes.
            812 -> if (resultCode == Activity.RESULT_OK) presenter.loadNotes()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>,
                                            grantResults: IntArray) {
        // Runs only for the activity's permission request code. Android reports a granted
        // permission as 0, so the message appears when isAllZero returns false for grantResults.
        if (requestCode == NotesActivity.getPermissionRequestCode() && !ArrayUtils.isAllZero(grantResults)) {
            showMessage(getString(R.string.message_permission_not_granted))
        }
    }

    /**
     * Writes the same keys that onCreate reads back. The presenter's state goes in as a nested
     * bundle under PRESENTER_STATE_KEY.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(SCROLL_KEY, scrollPosition)
        outState.putBoolean(SEARCH_OPEN_KEY, searchOpen)
        outState.putString(SEARCH_QUERY_KEY, searchQuery)
        outState.putParcelable(FILTERS_KEY, filters)

        val presenterState = presenter.saveState()
        outState.putBundle(PRESENTER_STATE_KEY, presenterState)

        super.onSaveInstanceState(outState)
    }

    // Lifecycle

    override fun onPause() {
        super.onPause()
        // Capturing the position here keeps it current for onSaveInstanceState and for showNotes
        // when the user returns.
        saveScrollPosition()
    }

    override fun onDestroyView() {
        // Detaching before super means the presenter stops addressing this view before its views
        // are torn down.
        presenter.detachView()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        callbacks?.showNotes()

        // LOG_MEMORY is a false constant, so the memory log runs only if it is changed.
        if (LOG_MEMORY) logMemoryUsage()
    }

    /**
     * Replaces the navigation icon and the drawer-toggle listener set in setupToolbar with a close
     * icon that sends back presses.
     */
    override fun showBackNavigation() {
        toolbar?.setNavigationIcon(R.drawable.ic_close_white)
        toolbar?.setNavigationOnClickListener { notesActivity.onBackPressed() }
    }

    /**
     * Hides both the collapse and the expand menu items. Either may be absent, hence the safe
     * calls.
     */
    override fun hideList() {
        menu?.findItem(R.id.menu_collapse)?.setVisible(false)
        menu?.findItem(R.id.menu_expand)?.setVisible(false)
    }

    override fun showList() {
        swipeRefresh?.setRefreshing(false)
    }

    /**
     * Consumes the activity's pending message and refresh flag, so each is applied once. In folder
     * mode a refresh also marks the list changed, and the drawer is locked whether or not a
     * refresh ran.
     */
    override fun applyPendingChanges() {
        val message = notesActivity.consumePendingMessage()
        showMessage(message)

        if (notesActivity.consumeRefreshPending()) {
            presenter.loadNotes()
            if (isFolderMode) notesActivity.markListChanged()
        }

        if (isFolderMode) notesActivity.lockDrawer()
        notesActivity?.updateScreen()
    }

    /**
     * After the base handling, folder mode also marks the list changed on the activity.
     */
    override fun showNoteDeleted(deletedNote: Note?, message: String) {
        super.showNoteDeleted(deletedNote, message)
        if (isFolderMode) notesActivity.markListChanged()
    }

    override fun isSelectionMode(): Boolean {
        return searchOpen
    }

    /**
     * Posts to the UI thread through the activity. When the fragment is detached, activity is null
     * and nothing changes.
     */
    override fun showEmptyState() {
        activity?.runOnUiThread {
            val image = emptyContainer!!.findViewById<ImageView>(R.id.empty_image)
            val title = emptyContainer!!.findViewById<TextView>(R.id.text_title)
            image.setImageResource(R.drawable.img_empty_notes)
            title.setText(R.string.text_empty_notes)
        }
    }

    /**
     * Unlike showEmptyState, it touches the views directly, so it must be called on the main
     * thread.
     */
    override fun showNoSearchResults() {
        val emptyImage = emptyContainer!!.findViewById<ImageView>(R.id.empty_image)
        val emptyText = emptyContainer!!.findViewById<TextView>(R.id.text_title)
        emptyImage.setImageResource(R.drawable.img_user_mistake)
        emptyText.setText(R.string.text_empty_search_results)
    }

    override fun reloadList() {
        if (this::presenter.isInitialized) {
            presenter.loadNotes()
        }
    }

    /**
     * Uses the list only for its size. It restores the saved scroll and, when a query is
     * remembered, runs the search again.
     */
    override fun showNotes(notes: MutableList<Note>) {
        val layoutManager = recyclerView?.layoutManager
        if (layoutManager is LinearLayoutManager) {
            layoutManager.scrollToPosition(scrollPosition)
        }

        val query = searchQuery
        // The Handler binds to the current thread's looper. The search therefore runs as a later
        // message, after this update returns.
        query?.let { Handler().post { presenter.searchNotes(query, filters) } }

        if (firstLoad) showStartupHint(notes.size)
    }

    /**
     * Shows at most one item per call: the first matching branch wins. The password offer needs
     * protection off, a pending offer and at least one note. The swipe hint needs one note, and
     * the drag hint needs two. Both hints also require that no hint overlay is showing. For
     * example, with one note and protection already on, only the swipe hint can appear.
     */
    private fun showStartupHint(itemsCount: Int) {
        when {
            !prefManager.isProtectionEnabled() &&
                    prefManager.shouldOfferSetPassword() &&
                    itemsCount >= 1 ->
                showPasswordOfferDialog()

            prefManager.isShowHintSwipeNote() &&
                    itemsCount >= 1 &&
                    isListEmpty -> {
                showOverlayLayout(R.layout.view_overlay_hint_swipe)
                prefManager.hideHintSwipeNote()
            }

            prefManager.isShowDraggableNotesHint() &&
                    itemsCount >= 2 &&
                    isListEmpty -> {
                showOverlayLayout(R.layout.view_overlay_hint_draggable)
                prefManager.hideDraggableNotesHint()
            }
        }
    }

    /**
     * Replaces the layout manager with a vertical LinearLayoutManager. That type is the one whose
     * scroll position showNotes restores.
     */
    override fun hideProgress() {
        recyclerView?.layoutManager = LinearLayoutManager(activity)
    }

    override fun setRefreshing(enable: Boolean) {
        swipeRefresh?.isEnabled = enable
    }

    /**
     * Reattaches the adapter created in setupAdapter.
     */
    override fun attachAdapter() {
        recyclerView?.adapter = adapter
    }

    /**
     * showListView and showSortedView swap these two items, so only the option for the other mode
     * is visible. onMenuItemSelected sets adapter view type 1 for reload_list and 0 for show_list.
     */
    override fun showListView() {
        menu?.let {
            it.findItem(R.id.action_reload_list).isVisible = true
            it.findItem(R.id.action_show_list).isVisible = false
        }
    }

    override fun showSortedView() {
        menu?.let {
            it.findItem(R.id.action_show_list).isVisible = true
            it.findItem(R.id.action_reload_list).isVisible = false
        }
    }

    /**
     * Collapsing the search item fires onMenuItemActionCollapse, which clears the query and
     * filters.
     */
    override fun clearSelection() {
        searchMenuItem?.collapseActionView()
    }

    /**
     * Opens the protection screen with request 812. A successful result reloads notes in
     * onActivityResult.
     */
    override fun refreshNotes() {
        val intent = ProtectionActivity.createClearTopIntent(requireActivity())
        startActivityForResult(intent, 812)
    }

    /**
     * The scroll is saved first so the list can return to it. The folder and the presenter's note
     * count go to the editor with the note.
     */
    override fun openNoteEditor(noteId: Long, arrayPosition: Int,
                          canRestore: Boolean, openToEdit: Boolean, filterLabel: ItemRecord?) {
        saveScrollPosition()
        notesActivity.openEditNote(noteId, arrayPosition, canRestore, openToEdit, filterLabel,
                folder, presenter.notesCount)
    }

    override fun setTitle(title: String) {
        toolbar?.setTitle(title)
    }

    /**
     * Checks the sort item matching the given code, using the same codes that onMenuItemSelected
     * passes to setSortOrder; an unknown code checks the default item. For example, 5 checks
     * sort-by-name. Sort, import and export items are visible only when itemsType is 1.
     */
    override fun setTitleRes(titleRes: Int) {
        this.menu?.let {
            // Sort order codes
            when (titleRes) {
                0 -> it.findItem(R.id.action_sort_default).isChecked = true
                5 -> it.findItem(R.id.action_sort_name).isChecked = true
                1 -> it.findItem(R.id.action_sort_modified).isChecked = true
                2 -> it.findItem(R.id.action_sort_changed).isChecked = true
                6 -> it.findItem(R.id.action_sort_name_desc).isChecked = true
                8 -> it.findItem(R.id.action_sort_date).isChecked = true
                7 -> it.findItem(R.id.action_sort_created).isChecked = true
                else -> it.findItem(R.id.action_sort_default).isChecked = true
            }
            it.findItem(R.id.action_sort).isVisible = isListLayout
            it.findItem(R.id.action_export_notes).isVisible = isListLayout
            it.findItem(R.id.action_import_notes).isVisible = isListLayout
            it.findItem(R.id.action_sort_name).isVisible = isListLayout
        }
    }

    /**
     * Besides the message, the default order (code 0) becomes the checked sort item.
     */
    override fun onOrderChanged() {
        showMessage(getString(R.string.message_notes_reordered))
        setTitleRes(0)
    }

    /**
     * Shows collapse when true and expand when false, so exactly one of the pair is visible.
     */
    override fun setSearchVisible(isVisible: Boolean) {
        menu?.let {
            it.findItem(R.id.menu_collapse)?.setVisible(isVisible)
        }
        menu?.let {
            it.findItem(R.id.menu_expand)?.setVisible(!isVisible)
        }
    }

    /**
     * Starts a drag through the ItemTouchHelper built in setupAdapter. Nothing happens before that
     * helper exists.
     */
    override fun onItemLongClick(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper?.startDrag(viewHolder)
    }

    override fun setFilterActive(isActive: Boolean) {
        menu?.let {
            it.findItem(R.id.action_show_filter).isChecked = isActive
        }
    }

    override fun onNoteInserted() {
        presenter.onNotesChanged()
    }

    /**
     * Returns quietly when detached. Undo puts the deleted note back through the adapter, and the
     * neutral button opens general preferences.
     */
    override fun onNoteOpened(deletedNote: Note) {
        val context = activity ?: return
        val inflater = context.layoutInflater
        val contentView = inflater.inflate(R.layout.layout_restore_note_hint, null)

        val alertDialog = notesActivity.newAlertBuilder()
                .setView(contentView)
                .setCancelable(true)
                .setPositiveButton(R.string.button_ok) { _, _ -> }
                .setNegativeButton(R.string.button_undo) { _: DialogInterface, _: Int ->
                    adapter.restoreNote(deletedNote)
                }
                .setNeutralButton(R.string.button_go_to_settings) { _: DialogInterface, _: Int ->
                    startActivity(PrefGeneralActivity.createIntent(context))
                }
                .create()
        alertDialog.show()
    }

    override fun showLoading() {
        loadingView?.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        loadingView?.visibility = View.GONE
    }

    /**
     * Only turns the refresh spinner on.
     */
    override fun hideKeyboard() {
        swipeRefresh?.setRefreshing(true)
    }

    /**
     * viewType becomes the span count of a vertical StaggeredGridLayoutManager; 2 gives two
     * columns. saveScrollPosition reads the first span's position from this layout.
     */
    override fun setSortOrder(viewType: Int) {
        recyclerView?.layoutManager = StaggeredGridLayoutManager(viewType, StaggeredGridLayoutManager.VERTICAL)
    }

    // True while no hint overlay is shown
    private val isListEmpty: Boolean
        get() = overlayContainer?.findViewById<View>(R.id.hint_draggable) == null &&
                overlayContainer?.findViewById<View>(R.id.hint_swipe) == null

    /**
     * Skipped when detached or after state is saved, since a commit would fail then. The offer
     * flag is cleared only when the dialog is actually shown, so a skipped offer can return later.
     */
    private fun showPasswordOfferDialog() {
        val fragmentManager = fragmentManager ?: return
        if (!isAdded || fragmentManager.isStateSaved) return

        val dialogFragment = DataProtectionDialog.newInstance()
        dialogFragment.show(fragmentManager, "password_offer_dialog")

        prefManager.hideSetPasswordOffer()
    }

    /**
     * Inflated without a parent, so LayoutParams are set explicitly. A tap anywhere on the overlay
     * removes it. Each call adds a new view, and overlayView keeps only the latest one.
     */
    private fun showOverlayLayout(layoutId: Int) {
        val inflater = activity?.layoutInflater
        overlayView = inflater?.inflate(layoutId, null)
        overlayView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlayView?.setOnClickListener { removeOverlay() }

        overlayContainer?.addView(overlayView)
    }

    /**
     * Returns true when an overlay was removed and false when none was set.
     */
    private fun removeOverlay(): Boolean {
        overlayView?.let {
            overlayContainer?.removeView(it)
            overlayView = null
            return true
        }
        return false
    }

    private fun openDrawer() {
        notesActivity.unlockDrawer()
    }

    /**
     * Recreated on every onCreateView. The adapter receives this fragment and itemsType, and the
     * same instance is given to the recycler, the swipe callback and the presenter.
     */
    private fun setupAdapter() {
        adapter = NoteListAdapter(requireActivity(), notesInteractor, prefManager, dbHelper,
                imageHelper, formatHelper, schedulersFactory, this, analytics, itemsType)

        // While a swipe is active, pull-to-refresh is disabled so the two gestures do not compete.
        // When a swipe finishes, the presenter re-checks the empty state.
        val callback = object : SwipeActionCallback(activity, prefManager, adapter, false, isFolderMode) {
            override fun showSwipeBackground(adapterPosition: Int) {}

            override fun setSwipeActive(active: Boolean) {
                this@NotesListFragment.swipeRefresh?.isEnabled = !active
            }

            override fun onSwipeFinished() {
                presenter.refreshEmptyState()
            }

        }

        recyclerView?.adapter = adapter
        presenter.setNotesAdapter(adapter)

        // The helper handles swipes from the callback and also the drags started by
        // onItemLongClick.
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper!!.attachToRecyclerView(recyclerView)

        // A tap stores the motion event on the activity only while attached, then asks the
        // presenter to open the note at that adapter position.
        recyclerView?.addOnItemTouchListener(ItemTouchListener(activity) { view, position, event ->
            if (isAdded) notesActivity.lastMotionEvent = event
            presenter.openNoteAt(position)
        })
    }

    private fun updateFabIcon() {
        val itemsType = itemsType
        presenter.setItemsType(itemsType)
        if (itemsType == 2) {
            fab?.setImageResource(R.drawable.ic_label_icon)
        } else {
            fab?.setImageResource(R.drawable.ic_add_note)
        }
    }

    /**
     * note_id is removed after it is read, so recreating the fragment does not reopen the same
     * note; -100 is the default the factories use. A folder takes priority over a label, and with
     * neither all notes load.
     */
    private fun loadInitialArguments() {
        val editedNoteId = arguments?.getLong("note_id", -100L) ?: -100L
        this.arguments?.remove("note_id")
        presenter.setOpenNoteId(editedNoteId)

        val label: ItemRecord? = arguments?.getParcelable(LABEL_KEY)
        val folder = folder

        when {
            folder != null -> presenter.openFolder(folder)
            label != null -> presenter.selectLabel(label)
            else -> presenter.loadNotes()
        }
    }

    /**
     * Uses the child fragment manager and returns when detached. The folder passes through so an
     * import can target it.
     */
    private fun showImportDialog(uri: Uri, fileType: String) {
        val activity = activity ?: return
        ImportNotesDialog.newInstance(uri, fileType, folder).show(childFragmentManager, IMPORT_TAG)
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no item
     * fits fully. For a staggered grid, passing null lets it allocate one entry per span, and the
     * first span's value is kept.
     */
    private fun saveScrollPosition() {
        val layoutManager = recyclerView?.layoutManager
        if (layoutManager is LinearLayoutManager) {
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        } else if (layoutManager is StaggeredGridLayoutManager) {

            val firstVisibleItemPositions = layoutManager.findFirstCompletelyVisibleItemPositions(null)
            if (firstVisibleItemPositions.isNotEmpty()) {
                scrollPosition = firstVisibleItemPositions[0]
            }
        }
    }

    /**
     * For free users the promo dialog is shown and the file picker is not opened.
     */
    private fun onImportClicked() {
        // Free users get the promo dialog, using entry 3 of the title and message arrays, which is
        // shared with export. It returns when the fragment manager is null.
        if (notesActivity.isFreeUser()) {
            val manager = fragmentManager ?: return
            val title = resources.getStringArray(R.array.premium_feature_titles)[3]
            val message = resources.getStringArray(R.array.premium_feature_messages)[3]
            PremiumPromoDialogFragment.newInstance(R.drawable.promo_export, title, message, "file_export_nf")
                    .show(manager, "file_export_dialog")
            return
        }

        launchFilePicker()
    }

    private fun onExportClicked() {
        if (notesActivity.isFreeUser()) {
            val manager = fragmentManager ?: return
            val title = resources.getStringArray(R.array.premium_feature_titles)[3]
            val message = resources.getStringArray(R.array.premium_feature_messages)[3]
            PremiumPromoDialogFragment.newInstance(R.drawable.promo_export, title, message, "file_export_nf")
                    .show(manager, "file_export_dialog")
            return
        }

        handleExportRequest()
    }

    /**
     * With protection mode 1, the activity's deferred flow runs instead of the export dialog.
     */
    private fun handleExportRequest() {
        val isProtectionEnabled = prefManager.getAdditionalProtectionMode() == 1

        if (isProtectionEnabled) notesActivity.openNoteEditorDeferred()
        else showExportDialog()
    }

    /**
     * Public so it can be reached from outside this class. It does nothing when detached or after
     * state is saved.
     */
    fun showExportDialog() {
        val fragmentManager = fragmentManager ?: return
        if (!fragmentManager.isStateSaved) NoteExportDialog.newInstanceForFolder(folder).show(fragmentManager, EXPORT_TAG)
    }

    /**
     * Accepts any openable file. handleFileResult then enforces the pdf/txt restriction.
     */
    private fun launchFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        startActivityForResult(intent, 405)
    }

    /**
     * The menu comes from the toolbar itself, not onCreateOptionsMenu. Search and filter setup
     * need both menu and rootView, so they run last.
     */
    private fun setupToolbar() {
        toolbar = rootView.findViewById(R.id.toolbar)
        toolbar?.inflateMenu(R.menu.notes_main_menu)

        menu = toolbar?.menu
        toolbar?.setOnMenuItemClickListener { onMenuItemSelected(it) }

        setNavigationIconState(false)
        toolbar?.setNavigationOnClickListener { notesActivity.toggleDrawer() }
        setupSearchView()
        setupFilterPanel()
    }

    /**
     * Only a submitted query searches. Returning false from onQueryTextChange leaves typing to the
     * default handling, with no live filtering.
     */
    private fun setupSearchView() {
        searchMenuItem = menu?.findItem(R.id.action_search)
        searchView = searchMenuItem?.actionView as? SearchView
        searchView?.queryHint = getString(R.string.search_hint)
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String?): Boolean {
                presenter.searchNotes(query, filters)
                searchQuery = query
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        searchMenuItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // The filter panel appears only in list layout. searchOpen stays true until collapse.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                if (isListLayout) showOverlayView()
                analytics.logNoteListSearchTapped()
                searchOpen = true
                return true
            }

            // Collapsing hides the panel, clears all filters and their icons, and runs a search
            // with an empty query. Then searchQuery goes back to null.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                hideFilterPanel()
                searchOpen = false
                filters.reset()
                resetFilterIcons()
                presenter.searchNotes("", filters)
                searchQuery = null
                return true
            }
        })
    }

    /**
     * If the panel or any of its four icons is missing, setup stops there and no toggles get
     * listeners. Icons start from the restored flags.
     */
    private fun setupFilterPanel() {
        filterPanel = rootView?.findViewById(R.id.header_filter)
        val panel = filterPanel ?: return

        val filterStar = panel.findViewById<ImageView>(R.id.filter_star) ?: return
        val filterAlarm = panel.findViewById<ImageView>(R.id.filter_alarm) ?: return
        val filterImportant = panel.findViewById<ImageView>(R.id.filter_important) ?: return
        val filterFinished = panel.findViewById<ImageView>(R.id.filter_finished) ?: return

        setFilterIconState(filterStar, filters.first)
        filterStar.setOnClickListener {
            filters.first = !filters.first
            setFilterIconState(filterStar, filters.first)
            presenter.searchNotes(searchQuery, filters)
        }

        setFilterIconState(filterAlarm, filters.second)
        filterAlarm.setOnClickListener {
            filters.second = !filters.second
            setFilterIconState(filterAlarm, filters.second)
            presenter.searchNotes(searchQuery, filters)
        }

        setFilterIconState(filterImportant, filters.third)
        // Important and finished exclude each other: toggling one turns the other off if it was
        // on. For example, with finished on, tapping important sets third true and fourth false,
        // and then searches once.
        filterImportant.setOnClickListener {
            filters.third = !filters.third
            setFilterIconState(filterImportant, filters.third)
            if (filters.fourth) {
                filters.fourth = false
                setFilterIconState(filterFinished, false)
            }
            presenter.searchNotes(searchQuery, filters)
        }

        setFilterIconState(filterFinished, filters.fourth)
        filterFinished.setOnClickListener {
            filters.fourth = !filters.fourth
            setFilterIconState(filterFinished, filters.fourth)
            if (filters.third) {
                filters.third = false
                setFilterIconState(filterImportant, false)
            }
            presenter.searchNotes(searchQuery, filters)
        }
    }

    /**
     * Only the background changes: an accent circle when active, transparent otherwise. A null
     * image is ignored.
     */
    private fun setFilterIconState(image: ImageView?, isActive: Boolean) {
        if (isActive) {
            image?.setBackgroundResource(R.drawable.round_accent_2)
        } else {
            image?.setBackgroundResource(R.drawable.round_transparent)
        }
    }

    private fun resetFilterIcons() {
        setFilterIconState(filterPanel?.findViewById(R.id.filter_star), false)
        setFilterIconState(filterPanel?.findViewById(R.id.filter_alarm), false)
        setFilterIconState(filterPanel?.findViewById(R.id.filter_important), false)
        setFilterIconState(filterPanel?.findViewById(R.id.filter_finished), false)
    }

    private fun hideFilterPanel() {
        filterPanel?.visibility = View.GONE
    }

    private fun showOverlayView() {
        filterPanel?.visibility = View.VISIBLE
    }

    /**
     * Returns false for unhandled items so default handling continues, and true otherwise.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_export_notes -> onExportClicked()
            R.id.action_import_notes -> onImportClicked()
            // Reassigns the SearchView from setupSearchView as the item's action view.
            R.id.action_search -> item.actionView = searchView
            R.id.action_show_filter -> {
                val isChecked = !item.isChecked
                item.isChecked = isChecked
                presenter.setShowContent(isChecked)
            }
            R.id.action_sort_date -> presenter.setSortOrder(8)
            R.id.action_sort_name -> presenter.setSortOrder(5)
            R.id.action_sort_created -> presenter.setSortOrder(7)
            R.id.action_sort_modified -> presenter.setSortOrder(1)
            R.id.action_sort_changed -> presenter.setSortOrder(2)
            R.id.action_sort_name_desc -> presenter.setSortOrder(6)
            R.id.action_sort_default -> presenter.setSortOrder(0)
            R.id.action_reload_list -> {
                adapter.setViewType(1)
                presenter.selectAllNotes()
            }
            R.id.action_show_list -> {
                adapter.setViewType(0)
                presenter.selectSortedNotes()
            }

            // Expand and collapse only notify the host activity and change nothing here.
            R.id.menu_expand -> callbacks?.onScreenResumed()
            R.id.menu_collapse -> callbacks?.hideLoading()

            else -> return false
        }

        return true
    }

    /**
     * Chooses between the active and the grey drawer icon. setupToolbar starts with the grey one.
     */
    fun setNavigationIconState(activeState: Boolean) {
        if (activeState) toolbar?.setNavigationIcon(R.drawable.ic_drawer)
        else toolbar?.setNavigationIcon(R.drawable.ic_drawer_gray)
    }

    /**
     * The total delay is 300 + 50 = 350 ms. The Handler runs the reset on the calling thread's
     * looper.
     */
    private fun scheduleClickReset() {
        clickAllowed = false
        // The editor's delay (EditNoteFragment.clickResetDelay()) is its 300 ms reveal.
        Handler().postDelayed({ clickAllowed = true }, 300L + 50)
    }

    /**
     * Divides bytes by 1048576 (1024 × 1024) to get MB. For example, 48 MB used with a 256 MB
     * maximum heap logs 208 MB available.
     */
    private fun logMemoryUsage() {
        val runtime = Runtime.getRuntime()
        val usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
        Log.d(TAG, "------------------------------------")
        Log.d(TAG, "Used memory = $usedMemInMB")
        val maxHeapSizeInMB = runtime.maxMemory() / 1048576L
        Log.d(TAG, "Max heap size = $maxHeapSizeInMB")
        val availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB
        Log.d(TAG, "Available heap size = $availHeapSizeInMB")
        Log.d(TAG, "------------------------------------")
    }

    companion object {

        private val LOG_MEMORY = false
        /**
         * Every debug line uses this prefix together with the class's simple name.
         */
        private val TAG = "TAGG : " + NotesListFragment::class.java.simpleName

        private val EXPORT_TAG = "export_notes_tag"
        private val IMPORT_TAG = "import_notes_tag"

        /**
         * These argument keys must match between newInstance and the getters that read them.
         */
        private val LABEL_KEY = "label_to_load"
        private val FOLDER_KEY = "current_folder"

        /**
         * These saved-state keys are shared by onSaveInstanceState and onCreate.
         */
        private val SCROLL_KEY = "scroll_position"
        private val SEARCH_OPEN_KEY = "is_search_open"
        private val PRESENTER_STATE_KEY = "presenter_state"
        private val SEARCH_QUERY_KEY = "search_query"
        private val FILTERS_KEY = "filters"

        /**
         * -100 is the "no note to open" value that loadInitialArguments also uses as its default.
         */
        fun newInstanceForNote(noteId: Long = -100L): NotesListFragment {
            return newInstance(noteId, 1, null, null)
        }

        fun newInstanceForFolder(folder: TimedItem): NotesListFragment {
            return newInstance(-100L, 1, null, folder)
        }

        /**
         * Every factory goes through this method. Null label or folder values are stored as absent
         * parcelables, which the getters then read as null.
         */
        fun newInstance(noteIdToOpen: Long, itemsType: Int, labelToLoad: ItemRecord?, folder: TimedItem?): NotesListFragment {
            val args = Bundle()
            args.putLong("note_id", noteIdToOpen)
            args.putInt("items_type", itemsType)
            args.putParcelable(LABEL_KEY, labelToLoad)
            args.putParcelable(FOLDER_KEY, folder)

            val fragment = NotesListFragment()
            fragment.arguments = args
            return fragment
        }

        fun newInstanceForLabel(label: ItemRecord): NotesListFragment {
            return newInstance(-100L, 1, label, null)
        }

        /**
         * The only factory passing itemsType 2. That value hides sort, import and export in
         * setTitleRes and gives the FAB the label icon.
         */
        fun newInstanceForTrash(): NotesListFragment {
            return newInstance(-100L, 2, null, null)
        }

    }

}
