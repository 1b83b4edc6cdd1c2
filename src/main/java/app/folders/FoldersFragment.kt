/*
 * Shows the folder list screen. On attach it injects the presenter, adapter and preferences and
 * requires the host activity to be a NoteListView. onCreateView then builds the toolbar, list,
 * floating button, swipe refresh and empty view, and routes the adapter's clicks to opening,
 * editing or deleting a folder. After that it attaches itself to the presenter and asks it to
 * refresh, and onDestroyView detaches it again. Overridden view methods such as showFolders,
 * setLoadingVisible and showEmptyView fill the adapter and switch the loading, empty and refresh
 * views, while sort choices are saved in AppPreferences and mirrored as checked toolbar items.
 */
package app.folders

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import javax.inject.Inject
import app.analytics.AppPreferences
import app.di2.ResourceModule
import app.model2.TimedItem
import app.module.fragments.NoteListScreen
import app.module.fragments.NoteListView
import app.util.ColorPalette
import app.util.attachSnackbarToFab
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.notelist.NotesActivity

class FoldersFragment : Fragment(), NotesView, NoteListScreen {

    @Inject
    lateinit var presenter: NotesPresenter
    @Inject
    lateinit var adapter: FolderAdapter
    @Inject
    lateinit var prefManager: AppPreferences

    private var toolbar: Toolbar? = null
    private var rootView: View? = null
    private var recyclerView: RecyclerView? = null
    private var fab: FloatingActionButton? = null
    private var loadingView: ViewGroup? = null
    private var emptyView: ViewGroup? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var containerView: ViewGroup? = null
    private var backgroundView: ViewGroup? = null

    private var notesListener: NoteListView? = null
    /**
     * Cleared by debounceClicks and set again 400 ms later; openFolder acts only while it is true.
     */
    private var clickEnabled: Boolean = true

    companion object {
        fun newInstance(): FoldersFragment = FoldersFragment()
    }

    /**
     * Casts the host on each read. It gives null while the fragment is detached and throws if the
     * host is some other activity type.
     */
    private val notesActivity: NotesActivity?
        get() = activity as NotesActivity?

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Injection has to happen here, before onCreateView, because that method uses presenter,
        // adapter and prefManager straight away.
        injectDependencies(activity)
        // A host that is not a NoteListView makes attaching fail at once with a ClassCastException
        // whose message is the activity's toString.
        try {
            notesListener = activity as NoteListView
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initActivity()
        rootView = inflater.inflate(R.layout.fragment_folders, container, false)
        // Must follow the inflate call, since the toolbar is looked up inside rootView.
        initToolbar()

        recyclerView = rootView?.findViewById(R.id.rv_folders)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        recyclerView?.adapter = adapter

        fab = rootView?.findViewById(R.id.fab)
        fab?.setOnClickListener { showFolderDialog(null) }

        backgroundView = rootView?.findViewById(R.id.temp_background)
        applyGroupBackground(backgroundView)
        loadingView = rootView?.findViewById(R.id.layout_loading_category)
        rootView?.findViewById<ImageView>(R.id.iv_loading)?.setImageResource(
            ColorPalette.getPriorityIconRes(prefManager)
        )

        refreshLayout = rootView?.findViewById(R.id.swipe_layout)
        // The accent color array is spread into the vararg parameter, so each of its colors
        // becomes a spinner color.
        refreshLayout?.setColorSchemeColors(*ColorPalette.getAccentColors(activity))
        refreshLayout?.setOnRefreshListener { notesListener?.refresh() }

        containerView = rootView?.findViewById(R.id.fragment_container)

        emptyView = rootView?.findViewById(R.id.layout_no_categories)
        // If the activity is missing or isNonDefaultTheme is false, the orange background is used.
        emptyView?.setBackgroundResource(
            if (notesActivity?.isNonDefaultTheme() == true)
                R.color.fragment_background
            else
                R.color.fragment_background_orange
        )

        // Replaces any earlier listener on the injected adapter, so after the view is recreated,
        // clicks reach this fragment's openFolder and showFolderMenu.
        adapter.setListener(object : FolderAdapter.FolderActionListener {
            override fun onFolderClick(folder: TimedItem) = openFolder(folder)
            override fun onFolderMenuClick(view: View, folder: TimedItem) = showFolderMenu(view, folder)
        })

        // The view is attached before the refresh is requested, and onDestroyView detaches it, so
        // each view creation has one attach and one detach.
        presenter.attachView(this)
        presenter.refresh()

        notesListener?.showLoading()
        notesListener?.showEmptyState()

        attachScrollListener()

        return rootView
    }

    override fun onDestroyView() {
        presenter.detachView()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        notesListener?.showNotes()
    }

    /**
     * Reloads only when consumeListChanged reports a pending change; a missing activity counts as
     * no change.
     */
    override fun applyPendingChanges() {
        val shouldUpdate = notesActivity?.consumeListChanged() ?: false
        if (shouldUpdate) {
            reloadList()
        }
    }

    override fun getContainer(): ViewGroup? = containerView

    override fun hideKeyboard() {
        refreshLayout?.isRefreshing = true
    }

    override fun setLoadingVisible(visible: Boolean) {
        // INVISIBLE hides the loading layout but keeps its space in the layout.
        loadingView?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun reloadList() {
        // Guards against a call made before onAttach has injected the presenter, which would
        // otherwise throw UninitializedPropertyAccessException.
        if (this::presenter.isInitialized) {
            presenter.refresh()
        }
    }

    override fun hideEmptyView() {
        emptyView?.visibility = View.GONE
    }

    override fun showEmptyView() {
        emptyView?.visibility = View.VISIBLE
    }

    override fun setRefreshing(enabled: Boolean) {
        // Turns the swipe gesture on or off without touching the spinner itself, which showList
        // clears.
        refreshLayout?.isEnabled = enabled
    }

    override fun showFolders(folders: List<TimedItem>) {
        adapter.replaceFolders(folders)
    }

    override fun showMessage(message: String) {
        // The Snackbar is attached to the root of the activity's content view, and wrapping the
        // message in a font tag makes its text white.
        val snackbar = Snackbar.make(
            requireActivity().findViewById<View>(android.R.id.content).rootView,
            Html.fromHtml("<font color=\"#ffffff\">" + message + "</font>"),
            Snackbar.LENGTH_SHORT
        )
        snackbar.attachSnackbarToFab(fab).show()
    }

    private fun initToolbar() {
        toolbar = rootView?.findViewById(R.id.toolbar)
        toolbar?.inflateMenu(R.menu.folders_menu)
        toolbar?.setOnMenuItemClickListener { handleToolbarItem(it) }
        toolbar?.setNavigationIcon(R.drawable.ic_menu_white)
        toolbar?.setNavigationOnClickListener { notesActivity?.openDrawer() }
        // Right after the menu is inflated, checks the item for the saved sort type; an unmatched
        // stored value leaves the menu's own default checks.
        updateMenuChecks(prefManager.getFoldersSortType())
    }

    private fun initActivity() {
        notesActivity?.applyStatusBarColor()
    }

    private fun injectDependencies(activity: Activity) {
        (activity.application as NotepadApp).appComponent.protectionRuleInjector(ResourceModule(resources)).inject(this)
    }

    /**
     * Returns true for handled items so the toolbar treats the click as consumed. Each sort item
     * sends a fixed code that updateMenuChecks maps back to the same item: for example,
     * action_sort_first_oftenest_used sends 8, and 8 re-checks that item.
     */
    private fun handleToolbarItem(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                notesListener?.onScreenResumed()
                true
            }
            R.id.action_cancel_search -> {
                notesListener?.hideLoading()
                true
            }
            R.id.action_sort_newest -> applySort(1)
            R.id.action_sort_oldest -> applySort(2)
            R.id.action_sort_first_a -> applySort(5)
            R.id.action_sort_first_za -> applySort(6)
            R.id.action_sort_first_oftenest_used -> applySort(8)
            R.id.action_sort_first_rarely_used -> applySort(7)
            else -> false
        }
    }

    /**
     * Saves the choice first, so initToolbar restores it the next time the view is built, then
     * loads the folders in that order and moves the check mark.
     */
    private fun applySort(sortType: Int): Boolean {
        prefManager.setFoldersSortType(sortType)
        presenter.loadFolders(sortType)
        updateMenuChecks(sortType)
        return true
    }

    /**
     * Only one branch can run, and a code other than 1, 2, 5, 6, 7 or 8 checks nothing.
     */
    private fun updateMenuChecks(sortType: Int) {
        toolbar?.menu?.let { menu ->
            when (sortType) {
                1 -> menu.findItem(R.id.action_sort_newest).isChecked = true
                2 -> menu.findItem(R.id.action_sort_oldest).isChecked = true
                5 -> menu.findItem(R.id.action_sort_first_a).isChecked = true
                6 -> menu.findItem(R.id.action_sort_first_za).isChecked = true
                7 -> menu.findItem(R.id.action_sort_first_rarely_used).isChecked = true
                8 -> menu.findItem(R.id.action_sort_first_oftenest_used).isChecked = true
            }
        }
    }

    /**
     * A tap within 400 ms of a tap that opened a folder is dropped. For example, taps at 0 ms and
     * 250 ms open a folder once, while a third tap at 450 ms opens it again.
     */
    private fun openFolder(folder: TimedItem) {
        if (clickEnabled) {
            notesActivity?.openFolder(folder)
            debounceClicks()
        }
    }

    private fun showFolderMenu(view: View, folder: TimedItem) {
        // The popup is anchored to the view that was tapped, and any item other than edit or
        // delete returns false, leaving that click unhandled.
        val popupMenu = PopupMenu(requireActivity(), view)
        popupMenu.inflate(R.menu.category_item_menu)
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_edit -> {
                    showFolderDialog(folder)
                    true
                }
                R.id.action_delete -> {
                    confirmDelete(folder)
                    true
                }
                else -> false
            }
        }
        popupMenu.show()
    }

    private fun confirmDelete(folder: TimedItem) {
        // Returns without a dialog while detached; the empty negative handler just lets the dialog
        // close.
        val activity = notesActivity ?: return
        activity.newAlertBuilder()
            .setTitle(R.string.delete_category_title)
            .setMessage(getString(R.string.delete_category_text))
            .setPositiveButton(R.string.yes) { _, _ -> presenter.persistFolder(folder) }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create()
            .show()
    }

    /**
     * A null folder means a new folder is being made. Otherwise the field is prefilled with the
     * folder's name and the rename title is shown.
     */
    private fun showFolderDialog(folder: TimedItem?) {
        val activity = notesActivity ?: return
        val dialogView = layoutInflater.inflate(R.layout.add_category_dialog, null)
        val etName = dialogView.findViewById<EditText>(R.id.et_category_name)
        etName.setHint(R.string.category_name_hint)
        folder?.let { etName.setText(it.name) }

        val title = if (folder == null) getString(R.string.new_category_title) else getString(R.string.rename_category_title)
        activity.newAlertBuilder()
            .setCancelable(true)
            .setTitle(title)
            .setPositiveButton(getString(R.string.save)) { _, _ ->
                val name = etName.text.toString()
                // Only a zero-length name is ignored, and the dialog closes in either case because
                // the positive button dismisses it.
                if (name.isNotEmpty()) {
                    if (folder == null) {
                        presenter.createFolder(name)
                    } else {
                        presenter.renameFolder(folder, name)
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            .setView(dialogView)
            .create()
            .show()
    }

    /**
     * Keeps exactly one of the search and cancel-search items visible.
     */
    override fun setSearchVisible(visible: Boolean) {
        toolbar?.menu?.findItem(R.id.action_cancel_search)?.isVisible = visible
        toolbar?.menu?.findItem(R.id.action_search)?.isVisible = !visible
    }

    /**
     * Hides both search items, unlike setSearchVisible, which always leaves one showing.
     */
    override fun hideList() {
        toolbar?.menu?.findItem(R.id.action_cancel_search)?.isVisible = false
        toolbar?.menu?.findItem(R.id.action_search)?.isVisible = false
    }

    override fun showList() {
        // Stops the swipe spinner that was started by setting isRefreshing to true.
        refreshLayout?.isRefreshing = false
    }

    private fun applyGroupBackground(group: ViewGroup?) {
        // A stored theme value of 1 selects the dark background; any other value selects the light
        // one.
        if (prefManager.getAppTheme() == 1) {
            group?.setBackgroundColor(resources.getColor(R.color.temp_background_dark))
        } else {
            group?.setBackgroundColor(resources.getColor(R.color.temp_background_light))
        }
    }

    // Ignores further folder clicks for a short moment
    private fun debounceClicks() {
        clickEnabled = false
        // Handler() binds to the looper of the calling thread, which is the main thread for click
        // callbacks, so clickEnabled is reset on that thread.
        Handler().postDelayed({ clickEnabled = true }, 400L)
    }

    private fun attachScrollListener() {
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // When canScrollVertically(-1) is false, the list is at its top and the button is
                // shown. Otherwise, when canScrollVertically(1) is false, the list is at its
                // bottom and the button is hidden.
                if (!recyclerView.canScrollVertically(-1)) {
                    fab?.visibility = View.VISIBLE
                } else if (!recyclerView.canScrollVertically(1)) {
                    fab?.visibility = View.INVISIBLE
                }
                // Any upward scroll (dy < 0) shows the button again, wherever the list is. A
                // downward scroll in the middle of the list leaves the button as it was.
                if (dy < 0) {
                    fab?.visibility = View.VISIBLE
                }
            }
        })
    }
}
