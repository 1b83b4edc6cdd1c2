/*
 * Shows the stored password entries as a list inside NotesActivity, with a toolbar for search and
 * sorting, pull-to-refresh and a floating button for adding entries. Dependencies are injected in
 * onAttach. onCreateView then builds the toolbar, list and other views, attaches the fragment to
 * the presenter and asks it to load entries using the sort type saved in preferences. The
 * presenter, the RecyclerView and the search filter all share one injected adapter. Item taps open
 * an edit/delete popup, and editing runs PasswordEditActivity for a result; an OK result reloads
 * the list. The search query and the search-open flag survive recreation through the saved
 * instance state.
 */
package ru.talrefen.protectednotes.module.password_manager

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import javax.inject.Inject

import app.module.fragments.NoteListScreen
import app.module.fragments.NoteListView
import app.module.fragments.SelectionCallbacks
import app.util.ColorPalette
import app.util.attachSnackbarToFab
import app.attrs.DataStore
import app.di2.PasswordModule
import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.model2.PasswordItem
import passwords.presenter.PasswordListPresenter
import passwords.presenter.PasswordListView

import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.custom.SpacingItemDecoration
import ru.talrefen.protectednotes.module.notelist.NotesActivity

class PasswordListFragment : Fragment(), PasswordListView, SelectionCallbacks, NoteListScreen {

    /**
     * Host activity seen as NoteListView, assigned in onAttach; the fragment forwards refresh,
     * loading and empty-state calls to it.
     */
    private var listener: NoteListView? = null
    @Inject lateinit var presenter: PasswordListPresenter
    @Inject lateinit var adapter: PasswordListAdapter
    @Inject lateinit var outerIntentFactory: DataStore
    @Inject lateinit var prefManager: AppPreferences
    @Inject lateinit var analytics: EventTracker

    private var toolbar: Toolbar? = null
    private var searchView: SearchView? = null
    /**
     * Kept so clearSelection can collapse the search action view later.
     */
    private var searchMenuItem: MenuItem? = null
    private var rootView: View? = null
    private var container: ViewGroup? = null
    private var emptyView: View? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var contentContainer: ViewGroup? = null
    private var addButton: FloatingActionButton? = null

    /**
     * Last submitted query, or null when search was collapsed; restoreSearchQuery reapplies it to
     * the adapter.
     */
    private var searchQuery: String? = null
    private var searchOpen: Boolean = false


    companion object {
        private val TAG = "TAGG : " + PasswordListFragment::class.java.simpleName

        /**
         * Request code shared by both the create and the edit flow, so onActivityResult reloads
         * after either.
         */
        private const val REQUEST_EDIT_PASSWORD = 717

        private const val SEARCH_QUERY_KEY = "search_query"
        private const val SEARCH_OPEN_KEY = "is_search_open"

        fun newInstance(): PasswordListFragment {
            return PasswordListFragment()
        }
    }

    //region Lifecycle

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        // Injection runs before anything else, because the @Inject lateinit fields are read in
        // onCreateView and would throw if still unset.
        injectDependencies(activity)

        listener = try {
            activity as NoteListView
        } catch (e: ClassCastException) {
            // A host that is not a NoteListView fails fast, with the activity's toString as the
            // message.
            throw ClassCastException(activity.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.let {
            // Missing keys fall back to false and null, so a bundle without these entries behaves
            // like a fresh start.
            searchOpen = it.getBoolean(SEARCH_OPEN_KEY)
            searchQuery = it.getString(SEARCH_QUERY_KEY)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs before inflation and, through requireNotesActivity, throws if the host is not a
        // NotesActivity.
        setupNotesActivity()

        rootView = inflater.inflate(R.layout.fragment_password_list, parent, false)
        container = rootView?.findViewById(R.id.drawer_container)

        setupToolbar()
        setupRecyclerView()
        updateBackground(container)

        swipeRefreshLayout = rootView?.findViewById(R.id.swipe_refresh_layout)
        swipeRefreshLayout?.setColorSchemeColors(ColorPalette.getPrimaryColor(activity))
        // A pull gesture only delegates to the host activity; the fragment does not reload by
        // itself here.
        swipeRefreshLayout?.setOnRefreshListener { listener?.refresh() }
        contentContainer = rootView?.findViewById(R.id.fl_content_container)
        emptyView = rootView?.findViewById(R.id.empty_view)

        addButton = rootView?.findViewById(R.id.fb_add)
        addButton?.setOnClickListener {
            // Passing null as the id starts the editor for a new entry, unlike the popup's edit
            // action, which passes item.id.
            openEditor(null)

            analytics.logCreatePasswordClicked()
        }

        // Attached before loading is requested; onDestroyView detaches it, so the presenter only
        // holds this fragment while its views exist.
        presenter.attachView(this)
        presenter.loadPasswords(prefManager.getPasswordsSortType())

        listener?.showLoading()
        listener?.showEmptyState()

        return rootView
    }

    override fun onDestroyView() {
        // Detached before super.onDestroyView so the presenter drops its view reference while the
        // views are still in place.
        presenter.detachView()

        super.onDestroyView()
    }

    override fun applyPendingChanges() {
        // do nothing
    }

    override fun getContainer() = contentContainer

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(SEARCH_QUERY_KEY, searchQuery)
        outState.putBoolean(SEARCH_OPEN_KEY, searchOpen)
    }

    override fun onStart() {
        super.onStart()

        listener?.showNotes()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_EDIT_PASSWORD) {
            if (resultCode == Activity.RESULT_OK) {
                // Reloads with the stored sort type, so the order the user last picked is kept
                // after an edit.
                reloadList() // refresh password list
            }
        }
    }

    //endregion

    //region View Setup

    private fun setupToolbar() {
        toolbar = rootView?.findViewById(R.id.toolbar)
        toolbar?.inflateMenu(R.menu.password_list)
        toolbar?.setNavigationIcon(R.drawable.ic_menu)
        // The navigation icon opens the NotesActivity drawer; this cast throws if the host is a
        // different activity.
        toolbar?.setNavigationOnClickListener { requireNotesActivity().openDrawer() }

        toolbar?.setOnMenuItemClickListener {
            return@setOnMenuItemClickListener handleMenuItem(it)
        }

        setupSearchView()
        // Marks the menu item matching the stored sort type right after the menu is inflated.
        updateMenuCheckedState(prefManager.getPasswordsSortType())
    }

    private fun handleMenuItem(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_refresh -> {
                listener?.onScreenResumed(); true
            }

            R.id.menu_show_all -> {
                listener?.hideLoading(); true
            }

            // Each sort item maps to a fixed number that is saved and sent to the presenter;
            // updateMenuCheckedState maps the number back, so the two tables must stay in step.
            // For example, action_sort_title gives 2, and updateMenuCheckedState(2) checks
            // action_sort_title again.
            R.id.action_sort_title -> applySortOrder(2)
            R.id.action_sort_date_edited -> applySortOrder(7)
            R.id.action_sort_date_created -> applySortOrder(8)
            R.id.action_sort_title_rev -> applySortOrder(6)
            R.id.action_sort_date_edited_rev -> applySortOrder(1)
            R.id.action_sort_date_created_rev -> applySortOrder(5)

            else -> false
        }
    }

    /**
     * Saves the order first, so reloadList and later screens use it, then reloads and updates the
     * checkmark. It returns true so the toolbar treats the click as handled.
     */
    private fun applySortOrder(sortOrder: Int): Boolean {
        prefManager.setPasswordsSortType(sortOrder)
        presenter.loadPasswords(sortOrder)
        updateMenuCheckedState(sortOrder)
        return true
    }

    private fun updateMenuCheckedState(sortType: Int) {
        val menu = toolbar?.menu ?: return
        // A number not listed here leaves every checkmark unchanged.
        when (sortType) {
            2 -> menu.findItem(R.id.action_sort_title).isChecked = true
            6 -> menu.findItem(R.id.action_sort_title_rev).isChecked = true
            8 -> menu.findItem(R.id.action_sort_date_created).isChecked = true
            7 -> menu.findItem(R.id.action_sort_date_edited).isChecked = true
            1 -> menu.findItem(R.id.action_sort_date_edited_rev).isChecked = true
            5 -> menu.findItem(R.id.action_sort_date_created_rev).isChecked = true
        }
    }

    private fun updateBackground(container: ViewGroup?) {
        // A theme value of 1 selects the dark background color; any other value uses the regular
        // one.
        if (prefManager.getAppTheme() == 1) {
            container?.setBackgroundColor(resources.getColor(R.color.colorPrimaryBackgroundDark))
        } else {
            container?.setBackgroundColor(resources.getColor(R.color.colorPrimaryBackground))
        }
    }

    private fun setupSearchView() {
        val searchMenuItem = toolbar?.menu?.findItem(R.id.action_search)
        this.searchMenuItem = searchMenuItem

        val menuItem = searchMenuItem?.actionView
        // A safe cast leaves searchView null when the action view is missing or of another type,
        // and the query listener is then skipped.
        searchView = menuItem as? SearchView
        searchView?.run {
            queryHint = getString(R.string.search_hint)

            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // A null query becomes "", which the adapter receives like any other filter
                    // text.
                    val queryText = query ?: ""
                    adapter.filter(queryText)
                    searchQuery = queryText
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Returning false means typing does not filter; the list only changes when a
                    // query is submitted.
                    return false
                }
            })
        }

        searchMenuItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                searchOpen = true
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                searchOpen = false
                // Collapsing clears the filter and forgets the query, so restoreSearchQuery has
                // nothing to reapply afterward.
                adapter.filter("")
                searchQuery = null
                return true
            }
        })
    }

    private fun setupRecyclerView() {
        val recyclerView = rootView?.findViewById<RecyclerView>(R.id.rv_notes)

        recyclerView?.run {
            layoutManager = LinearLayoutManager(activity)
            // The RecyclerView, presenter and listener below all use this one adapter instance, so
            // presenter updates and filtering affect the visible list directly.
            setAdapter(this@PasswordListFragment.adapter)
            addItemDecoration(
                    SpacingItemDecoration(
                            this@PasswordListFragment.resources.getDimensionPixelSize(R.dimen.margin_list_horizontal),
                            this@PasswordListFragment.resources.getDimensionPixelSize(R.dimen.margin_list_vertical),
                            true)
            )
        }

        presenter.setAdapter(adapter)

        adapter.setListener(object : PasswordListAdapter.PasswordActionListener {
            override fun onItemClick(parent: View, password: PasswordItem) {
                showItemMenu(parent, password)
            }
            override fun onUrlClick(siteAddress: String) {
                openLinkInBrowser(siteAddress)
            }
            override fun onCopy(text: String) {
                // Both the toast and the clipboard write happen in the fragment; the adapter only
                // reports the text to copy.
                copyToClipboard(text)
                showToast(getString(R.string.toast_copied))
            }
        })
    }

    override fun isSelectionMode(): Boolean = searchOpen

    override fun setEmptyViewVisible(visible: Boolean) {
        emptyView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun reloadList() {
        // Load passwords again
        presenter.loadPasswords(type = prefManager.getPasswordsSortType())
    }

    override fun setRefreshing(refreshing: Boolean) {
        swipeRefreshLayout?.isEnabled = refreshing
    }

    override fun hideKeyboard() {
        swipeRefreshLayout?.isRefreshing = true
    }

    override fun showList() {
        swipeRefreshLayout?.isRefreshing = false

    }

    override fun clearSelection() {
        val menuItem = searchMenuItem ?: return

        // Collapsing only when expanded; collapsing fires onMenuItemActionCollapse above, which
        // clears the filter and search state.
        if (menuItem.isActionViewExpanded) {
            menuItem.collapseActionView()
        }
    }

    override fun hideList() {
        toolbar?.menu?.findItem(R.id.menu_show_all)?.setVisible(false)
        toolbar?.menu?.findItem(R.id.menu_refresh)?.setVisible(false)
    }

    override fun setSearchVisible(visible: Boolean) {
        // The two items are shown in opposite states: true shows menu_show_all and hides
        // menu_refresh, and false does the reverse.
        toolbar?.menu?.findItem(R.id.menu_show_all)?.setVisible(visible)
        toolbar?.menu?.findItem(R.id.menu_refresh)?.setVisible(!visible)
    }

    override fun restoreSearchQuery() {
        searchQuery?.let {
            adapter.filter(it)
        }
    }

    //endregion

    //region Methods

    private fun showItemMenu(view: View, item: PasswordItem) {
        // The popup offers edit and delete for the tapped entry; other item ids return false and
        // are left unhandled.
        val popupMenu = PopupMenu(activity, view)
        popupMenu.inflate(R.menu.popup_password_item)
        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_edit -> {
                    openEditor(item.id)

                    analytics.logEditExistingPassword()
                    true
                }
                R.id.action_delete -> {
                    confirmDelete(item)
                    true
                }
                else -> false
            }
        }
        popupMenu.show()
    }

    private fun openEditor(passwordId: Long?) {
        // The intent is built from the host NotesActivity. A null passwordId comes from the add
        // button and a real id from edit, and both use REQUEST_EDIT_PASSWORD so an OK result
        // reloads the list.
        startActivityForResult(PasswordEditActivity.intentFactory.createIntent(requireNotesActivity(), passwordId),
                REQUEST_EDIT_PASSWORD)
    }

    private fun confirmDelete(item: PasswordItem) {
        // Deletion only runs from the positive button; the negative button has an empty handler
        // and just closes the dialog.
        requireNotesActivity().newAlertBuilder()
                .setTitle(R.string.dialog_warning_title)
                .setMessage(getString(R.string.dialog_delete_password))
                .setPositiveButton(R.string.dialog_positive_button) { _, _ -> deletePassword(item) }
                .setNegativeButton(R.string.dialog_negative_button) { _, _ -> }
                .create().show()
    }

    private fun deletePassword(item: PasswordItem) {
        presenter.deletePassword(item)

        // The list is reloaded right after the presenter call, using the stored sort type.
        reloadList()
    }

    private fun copyToClipboard(string: String) {
        // The clipboard is null when the fragment has no activity, and then nothing is copied. The
        // copied string is also used as the clip label.
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText(string, string)
        clipboard?.setPrimaryClip(clip)
    }

    private fun showToast(text: String) {
        Toast.makeText(requireActivity(), text, Toast.LENGTH_SHORT).show()
    }

    override fun showMessage(message: String) {
        // The snackbar is anchored to the content view's root and shows the message inside a white
        // font tag parsed as HTML.
        val snackbar = Snackbar.make(
                requireActivity().findViewById<View>(android.R.id.content).rootView,
                Html.fromHtml("<font color=\"#ffffff\">$message</font>"),
                Snackbar.LENGTH_SHORT)

        snackbar.attachSnackbarToFab(addButton).show()
    }

    private fun openLinkInBrowser(address: String) {
        try {
            startActivity(outerIntentFactory.createViewIntent(ensureHttpScheme(address)))
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "Error opening link in browser", e)
            val emptyLinkMessage = getString(R.string.message_invalid_url)
            showMessage(emptyLinkMessage)
        }
    }

    private fun ensureHttpScheme(address: String): String {
        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            return "http://$address"
        }
        return address
    }

    private fun setupNotesActivity() {
        requireNotesActivity().prepareScreen()
    }

    /**
     * An unchecked cast that throws if the fragment is detached or hosted by another activity
     * type.
     */
    private fun requireNotesActivity() = activity as NotesActivity

    //endregion

    //region Dependencies

    private fun injectDependencies(activity: Activity) {
        // The application must be a NotepadApp. Its component builds a password-list injector
        // bound to this activity through PasswordModule and fills the @Inject fields.
        val password = activity.application as NotepadApp
        password.appComponent
                .passwordListInjector(PasswordModule(activity))
                .inject(this)
    }

    //endregion
}
