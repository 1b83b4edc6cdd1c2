/*
 * Main screen. The drawer switches the fragment shown in notes_list_frame, and the note editor
 * opens above it in editor_frame on the back stack. Two local broadcasts mean stored notes
 * changed: each sets refreshPending and tells the visible list screen to apply pending changes.
 * While the activity is started, sync observers on noteListController call
 * sendNoteListUpdateBroadcast when remote changes are applied. The pending message, refresh and
 * list-changed flags are read-and-clear values for the list screens. Permission requests are made
 * here and their results passed to every attached fragment.
 */
package ru.talrefen.protectednotes.module.notelist

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import app.folders.FoldersFragment
import app.host.BaseActivity
import app.model2.ItemRecord
import app.model2.Note
import app.model2.TimedItem
import app.module.dialogs.NotesListFragment
import app.module.fragments.FragmentLifecycleListener
import app.module.fragments.NoteListScreen
import app.module.fragments.NoteListView
import app.util.isTablet
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.editnote.EditNoteFragment
import ru.talrefen.protectednotes.module.help.HelpActivity
import ru.talrefen.protectednotes.module.password_manager.PasswordListFragment
import notes.sync.NotesFragment
import ru.talrefen.protectednotes.module.labels.LabelActivity
import ru.talrefen.protectednotes.module.pref_main.PrefMainActivity

/** The main screen: hosts the notes list, folders, passwords, trash and the note editor. */
class NotesActivity : BaseActivity(), NoteListView, EditNoteFragment.Host {

    /**
     * Null until onCreate; the ?. calls make drawer actions do nothing before then.
     */
    private var drawerLayout: DrawerLayout? = null

    private var pendingMessage: String? = null
    private var refreshPending = false
    private var listChanged = false

    /** Where the last tap on the list landed; the editor reveals itself from there. */
    var lastMotionEvent: MotionEvent? = null

    /** Theme 1 is the light one, as in EditNoteFragment. */
    val isDarkTheme: Boolean
        get() = isNonDefaultTheme()

    /**
     * Three list columns on tablets, two otherwise.
     */
    val columnCount: Int
        get() = if (isTablet()) 3 else 2

    // Both broadcasts (BaseActivity's and ReminderHelper's) mean stored notes changed.
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The flag is set first, so a list screen without a view (listScreen returns null) can
            // still pick up the refresh later through consumeRefreshPending.
            refreshPending = true
            listScreen()?.applyPendingChanges()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notes)
        drawerLayout = findViewById(R.id.drawer_layout)
        setupDrawer()

        val filter = IntentFilter()
        filter.addAction("action_update_data_list")
        filter.addAction("action_update_note_list")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the app; the receiver
        // stays registered until onDestroy.
        ContextCompat.registerReceiver(this, updateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Back-stack changes, such as closing the editor, go to a FragmentLifecycleListener that
        // holds this activity.
        supportFragmentManager.addOnBackStackChangedListener(FragmentLifecycleListener(this))

        // On recreation the fragment manager restores the fragment that was shown, and the startup
        // dialog is not offered again.
        if (savedInstanceState == null) {
            // -100: no note to open, -1: not opened from an engagement tip.
            val noteId = intent.getLongExtra("note_id", -100L)
            if (intent.getIntExtra("tip_id", -1) != -1) analyticsLogger.logEngagementTipClicked()
            // The home screen gets noteId, which is -100 when the intent carries none.
            showFragment(homeScreen(noteId))
            showStartupDialog()
        }
        // Runs on every creation, paired with clearEventState in onDestroy.
        initializeEvents()
    }

    override fun onStart() {
        super.onStart()
        // Observers are started on each onStart; onStop clears the download state.
        startSync()
    }

    override fun onStop() {
        noteListController.clearDownloadState()
        super.onStop()
    }

    /** Remote changes reach the local database only for a signed-in, verified account with device sync on. */
    private fun startSync() {
        // Returns before observing when premium is locked or device sync is off, so no remote
        // changes are applied in that case.
        if (!isPremiumUnlocked() || !prefs.isDeviceSyncEnabled()) return
        noteListController.observeNotes(object : NoteSyncManager.NoteSyncCallback {
            override fun onNotesApplied(changedNotes: List<Note>) = sendNoteListUpdateBroadcast()
        })
        noteListController.observeFolders(object : NoteSyncManager.FolderSyncCallback {
            override fun onFoldersApplied() = sendNoteListUpdateBroadcast()
        })
        noteListController.observeLabels(object : NoteSyncManager.LabelSyncCallback {
            override fun onLabelsApplied() = sendNoteListUpdateBroadcast()
        })
        noteListController.observePasswords(object : NoteSyncManager.PasswordSyncCallback {
            override fun onPasswordsApplied() = sendNoteListUpdateBroadcast()
        })
    }

    override fun onDestroy() {
        // Undoes the registration made in onCreate before the base class tears down.
        unregisterReceiver(updateReceiver)
        clearEventState()
        super.onDestroy()
    }

    /**
     * Home screen types (PrefGeneralActivity.getHomeScreens): 11 all notes, 1 favorites, 2 folders,
     * 12 widgets. The notes list stands in for the types whose screens are not built yet.
     */
    private fun homeScreen(noteId: Long): Fragment =
            if (prefs.homeScreenType == 2) FoldersFragment.newInstance() else NotesListFragment.newInstanceForNote(noteId)

    /** At most one offer per start, the sign-in offer first. */
    private fun showStartupDialog() {
        when {
            // The sign-in offer is skipped for a user who is already signed in, and the next
            // branch is tried instead.
            prefs.shouldShowSignInOffer() && !premiumGate.isSignedIn() ->
                LoginPromptDialog.newInstance().show(supportFragmentManager, "login_prompt_dialog")
            // The rate-app preference opens the subscription dialog, which is told whether the
            // user is premium.
            prefs.shouldShowRateAppDialog() ->
                SubscriptionDialog.newInstance(isPremium()).show(supportFragmentManager, "subscription_dialog")
        }
    }

    private fun setupDrawer() {
        // Each drawer entry closes the drawer first (see onDrawerClick) and then runs its action.
        onDrawerClick(R.id.drawer_notes) {
            analyticsLogger.logOpenDrawerNotes()
            showFragment(NotesListFragment.newInstanceForNote())
        }
        onDrawerClick(R.id.drawer_folders) {
            analyticsLogger.logOpenDrawerFolders()
            showFragment(FoldersFragment.newInstance())
        }
        onDrawerClick(R.id.drawer_labels) {
            // Labels open in their own activity rather than replacing the list frame.
            startActivity(LabelActivity.createAddLabelIntent(this))
        }
        onDrawerClick(R.id.drawer_trash) {
            analyticsLogger.logOpenDrawerTrash()
            showFragment(NotesFragment.newInstance())
        }
        onDrawerClick(R.id.drawer_reminders) {
            analyticsLogger.logOpenDrawerReminders()
            // Items type 2, which NotesPresenter loads as the notes with reminders.
            showFragment(NotesListFragment.newInstanceForTrash())
        }
        onDrawerClick(R.id.drawer_passwords) {
            analyticsLogger.logOpenDrawerPasswords()
            showFragment(PasswordListFragment.newInstance())
        }
        onDrawerClick(R.id.drawer_settings) {
            analyticsLogger.logOpenDrawerSettings()
            startActivity(PrefMainActivity.createIntent(this))
        }
        onDrawerClick(R.id.drawer_premium) { openPremiumScreen("drawer") }
        onDrawerClick(R.id.drawer_help) {
            analyticsLogger.logOpenDrawerHelp()
            HelpActivity.HelpLauncher.open(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Drawer labels are rebuilt on every resume, so changes made on other screens appear when
        // the user returns.
        showDrawerLabels()
    }

    /** One drawer row per label, read again each time the screen shows; a tap lists its notes. */
    private fun showDrawerLabels() {
        val rows = findViewById<ViewGroup>(R.id.drawer_label_list)
        // Clearing first keeps rows from piling up over repeated resumes.
        rows.removeAllViews()
        // router.labels is cast to List<ItemRecord>, and each label gets one inflated row.
        for (label in router.labels as List<ItemRecord>) {
            // Inflated with attachToRoot false so the row gets the parent's layout params; it is
            // then added explicitly.
            val row = layoutInflater.inflate(R.layout.item_drawer_label, rows, false) as TextView
            row.text = label.name
            row.setOnClickListener {
                drawerLayout?.closeDrawer(GravityCompat.START)
                analyticsLogger.logDrawerLabelClicked()
                // The click lambda captures this label, so each row opens its own label's notes.
                showFragment(NotesListFragment.newInstanceForLabel(label))
            }
            rows.addView(row)
        }
    }

    private fun onDrawerClick(id: Int, action: () -> Unit) {
        findViewById<View>(id).setOnClickListener {
            drawerLayout?.closeDrawer(GravityCompat.START)
            action()
        }
    }

    /**
     * Replaces without addToBackStack, so back does not return to the screen that was replaced.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.notes_list_frame, fragment)
                .commit()
    }

    /**
     * Null when the frame holds a fragment of another type, such as folders.
     */
    private fun listFragment(): NotesListFragment? =
            supportFragmentManager.findFragmentById(R.id.notes_list_frame) as? NotesListFragment

    /**
     * takeIf skips a fragment whose view is not created, so callers never reach a screen without a
     * view. The safe cast gives null for fragments that are not a NoteListScreen.
     */
    private fun listScreen() =
            supportFragmentManager.findFragmentById(R.id.notes_list_frame)?.takeIf { it.view != null } as? NoteListScreen

    fun reloadNotes() {
        listScreen()?.reloadList()
    }

    // Drawer

    fun openDrawer() {
        drawerLayout?.openDrawer(GravityCompat.START)
    }

    fun toggleDrawer() {
        if (drawerLayout?.isDrawerOpen(GravityCompat.START) == true) drawerLayout?.closeDrawer(GravityCompat.START)
        else openDrawer()
    }

    /** A folder's list has a back arrow instead of the drawer. */
    fun lockDrawer() {
        // LOCKED_CLOSED closes the drawer and stops a swipe from opening it; unlockDrawer undoes
        // this.
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    fun unlockDrawer() {
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    override fun onBackPressed() {
        // Back first closes an open drawer. Otherwise a shown editor handles it, and when no
        // editor is found the default back handling runs.
        if (drawerLayout?.isDrawerOpen(GravityCompat.START) == true) drawerLayout?.closeDrawer(GravityCompat.START)
        else editorFragment()?.onBackPressed() ?: super.onBackPressed()
    }

    // Called by the list and folder screens

    fun openFolder(folder: TimedItem) {
        // Added to the back stack, so back returns to the list that was shown before.
        supportFragmentManager.beginTransaction()
                .replace(R.id.notes_list_frame, NotesListFragment.newInstanceForFolder(folder))
                .addToBackStack(null)
                .commit()
    }

    /**
     * The list passes the note's colour and trash flag in the second and third places. The editor
     * opens over the list in R.id.editor_frame; going back from it closes it.
     */
    fun openEditNote(noteId: Long, noteColor: Int, isTrashed: Boolean, isNewReminder: Boolean,
                     label: ItemRecord?, folder: TimedItem?, notesCount: Int) {
        // The frame is made visible before the transaction; closeEditor hides it again.
        findViewById<View>(R.id.editor_frame).visibility = View.VISIBLE
        supportFragmentManager.beginTransaction()
                .replace(R.id.editor_frame,
                        EditNoteFragment.newInstance(noteId, noteColor, isNewReminder, label, folder, notesCount))
                .addToBackStack(null)
                .commit()
    }

    private fun editorFragment(): EditNoteFragment? =
            supportFragmentManager.findFragmentById(R.id.editor_frame) as? EditNoteFragment

    /** The editor saves as it pauses; the back-stack change then reloads the list. */
    private fun closeEditor() {
        // popBackStack runs asynchronously, so the frame is hidden before the editor's removal
        // completes.
        supportFragmentManager.popBackStack()
        findViewById<View>(R.id.editor_frame).visibility = View.GONE
    }

    // EditNoteFragment.Host

    override fun requestBack() {
        // Passes the request to the editor's own back handling; nothing happens when no editor is
        // shown.
        editorFragment()?.onBackPressed()
    }

    override fun onReturnToScreen() {
    }

    override fun onNoteBackPressed() {
        // Same effect as goBack: both close the editor.
        closeEditor()
    }

    override fun goBack() {
        closeEditor()
    }

    override fun onFinish() {
    }

    override fun setNavigationEnabled(enabled: Boolean) {
    }

    override fun showMessage(message: String) {
        showToast(message)
    }

    override fun refreshLabels() {
    }

    /** With protection mode 1 exporting all notes asks for the password first. */
    fun openNoteEditorDeferred() {
        // onLockResult answers EXPORT_REQUEST by opening the list's export dialog.
        openProtectionForResult(EXPORT_REQUEST)
    }

    override fun onLockResult(requestCode: Int) {
        // Nothing happens if the frame no longer holds a NotesListFragment.
        if (requestCode == EXPORT_REQUEST) listFragment()?.showExportDialog()
    }

    fun consumePendingMessage(): String? {
        // Hands the message out once and clears it, so a second call returns null.
        val message = pendingMessage
        pendingMessage = null
        return message
    }

    fun consumeRefreshPending(): Boolean {
        // True at most once per refresh, since reading the flag resets it.
        val pending = refreshPending
        refreshPending = false
        return pending
    }

    fun markListChanged() {
        // Stays set until consumeListChanged reads it.
        listChanged = true
    }

    fun consumeListChanged(): Boolean {
        val changed = listChanged
        listChanged = false
        return changed
    }

    fun updateScreen() {
        applyStatusBarColor()
    }

    /** The password list is a top-level screen: drawer open to it, status bar in the theme's colour. */
    fun prepareScreen() {
        unlockDrawer()
        updateScreen()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for REQUEST_SIGN_IN reloads the list; other codes and cancelled
        // results change nothing.
        if (requestCode == REQUEST_SIGN_IN && resultCode == Activity.RESULT_OK) reloadNotes()
    }

    // Permissions: the editor asks through the activity and gets the results itself.

    fun requestCameraPermission() {
        // The result comes back to onRequestPermissionsResult with code 102; audio and
        // notification requests use 103 and 104.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), getCameraPermissionCode())
    }

    fun requestAudioPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), getAudioPermissionCode())
    }

    fun hasNotificationPermission(): Boolean =
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED

    fun requestNotificationPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                getNotificationPermissionCode())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The system dialog took the focus; that is not leaving the app.
        setLockState(false)
        // Every attached fragment gets every result and checks the request code itself.
        // arrayOf(*permissions) copies the array into the Array<String> type the fragment method
        // takes.
        for (fragment in supportFragmentManager.fragments) {
            @Suppress("DEPRECATION")
            fragment.onRequestPermissionsResult(requestCode, arrayOf(*permissions), grantResults)
        }
    }

    // NoteListView: the list's loading and refresh hooks.

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    override fun showNotes() {
    }

    override fun showEmptyState() {
    }

    override fun refresh() {
        // Reloads the list and then asks the list screen to show it.
        reloadNotes()
        listScreen()?.showList()
    }

    override fun onScreenResumed() {
    }

    companion object {
        /**
         * Distinct codes keep results apart: 901 for sign-in, 905 for export, and 101 to 104 for
         * permissions.
         */
        const val REQUEST_SIGN_IN = 901
        private const val EXPORT_REQUEST = 905

        @JvmStatic
        fun getPermissionRequestCode() = 101

        @JvmStatic
        fun getCameraPermissionCode() = 102

        @JvmStatic
        fun getAudioPermissionCode() = 103

        @JvmStatic
        fun getNotificationPermissionCode() = 104

        @JvmStatic
        fun loginRequestCode() = REQUEST_SIGN_IN

        /** Every back-stack change reloads the list shown. */
        @JvmStatic
        fun reloadNotesStatic(activity: NotesActivity) {
            // A static entry point for callers that hold the activity.
            activity.reloadNotes()
        }
    }
}
