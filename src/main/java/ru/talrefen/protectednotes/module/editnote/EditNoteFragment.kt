/*
 * Drives the note editing screen as the view side of a presenter pair: onCreate injects
 * NoteEditorPresenter and helpers, then onCreateView binds the layout, attaches the presenter, and
 * forwards title, body and checklist edits to it, while the presenter calls back through the
 * EditNoteView methods to fill fields, attachments, labels, reminders and banners. Toolbar,
 * bottom-panel and dialog actions either call the presenter directly or start other activities,
 * whose outcomes return through onActivityResult and onRequestPermissionsResult keyed by request
 * code. The body swaps between an EditText and a checklist group, and contentView always holds
 * whichever is current. Scroll position, search query and pending file paths survive recreation
 * through onSaveInstanceState, and restored dialogs get their listeners back by tag. The hosting
 * activity must implement Host, and setUpComponent needs a BaseActivity plus the arguments built
 * by newInstance.
 */
package ru.talrefen.protectednotes.module.editnote

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.PowerManager
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextWatcher
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlin.math.hypot
import kotlin.math.max
import app.host.BaseActivity
import config.Defaults
import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.di2.SessionModule
import app.editnote.binding.EditNoteView
import app.editnote.binding.IconItemAdapter
import app.editnote.binding.IconTextItem
import app.editnote.binding.NoteEditorPresenter
import app.attrs.DataStore
import editor.NoteView
import app.module.dialogs.NoteExportDialog
import links.TextLinkClickListener
import app.model2.Category
import app.model2.ItemRecord
import app.model2.Note
import app.model2.TimedItem
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.checklistview.exceptions.ViewNotSupportedException
import ru.talrefen.protectednotes.checklistview.models.ChecklistGroup
import ru.talrefen.protectednotes.checklistview.models.ChecklistModel
import ru.talrefen.protectednotes.custom.RowLayout
import ru.talrefen.protectednotes.module.import_note.ImportActivity
import ru.talrefen.protectednotes.module.labels.LabelActivity
import ru.talrefen.protectednotes.module.notelist.NotesActivity
import ru.talrefen.protectednotes.module.pref_general.PrefGeneralActivity
import ru.talrefen.protectednotes.module.pref_premium.PremiumPromoDialogFragment
import app.util.AudioHelper
import app.util.ColorPalette
import app.util.DateTimeUtils
import app.util.DeviceInfo
import app.util.ArrayUtils
import app.util.hideKeyboardFromFragment
import app.util.isTablet
import app.util.showKeyboard
import app.util.TextHighlighter

/**
 * Implements three roles at once: it is the presenter's view, the checklist's link listener and,
 * between showContentError and updateLayout, a global layout listener that calls
 * presenter.onResume on every layout pass.
 */
class EditNoteFragment : Fragment(), EditNoteView, NoteView,
    ViewTreeObserver.OnGlobalLayoutListener,
    TextLinkClickListener {

    /**
     * Shown by showLoadingIndicator and hidden by hideLoadingIndicator; setBackgroundColor paints
     * it along with the scroll view and root container so colours stay matched.
     */
    private var overlayContainer: ViewGroup? = null
    private var scrollView: ScrollView? = null
    private var rootContainer: ViewGroup? = null
    private var bottomBar: ViewGroup? = null
    private var titleEdit: EditText? = null
    private var imagesGrid: ViewGroup? = null
    private var recordingsContainer: ViewGroup? = null
    /**
     * Either an EditText or a ChecklistGroup; convertContentView replaces it in place, so every
     * reader checks its runtime type instead of caching it.
     */
    private var contentView: View? = null
    private var attachmentsPanel: ViewGroup? = null
    /**
     * Receives the preformatted string from showNoteMetadata; nothing here formats dates for it.
     */
    private var dateView: TextView? = null
    /**
     * Shared by the download progress, saved, and retry messages; hideLoading hides it, so
     * whichever state is shown last wins.
     */
    private var messageBanner: TextView? = null
    private var toolbar: Toolbar? = null
    /**
     * Holds both label chips and the reminder chip: showReminder inserts at index 0 so the
     * reminder comes first, and showLabels clears every child before adding labels.
     */
    private var reminderContainer: RowLayout? = null
    /**
     * Created once in setUpChecklistView and reused for every text/checklist conversion; it
     * outlives the current contentView.
     */
    private var checklistView: ChecklistModel? = null
    private var searchMenuItem: MenuItem? = null
    private var searchView: SearchView? = null
    private var hintView: View? = null
    private var hintContainer: ViewGroup? = null
    /**
     * Set in onCreateView and read everywhere with safe calls, except setUpInsetsListener, which
     * requires it to be non-null.
     */
    private var rootView: View? = null
    /**
     * The view clipped by the circular reveal animations; calculateRevealRadius returns null and
     * skips the animation when it is missing.
     */
    private var revealContainer: ViewGroup? = null
    /**
     * Assigned in onAttach by casting the activity; every navigation and back request goes through
     * it.
     */
    private var host: Host? = null
    private var calendar: Calendar? = null
    /**
     * A reminder waiting for the notification permission result; onRequestPermissionsResult
     * applies it only when every result is granted.
     */
    private var pendingReminder: Category? = null
    /**
     * Centre point for the reveal animations, recorded by hideKeyboard and showProgress and reused
     * by animateClosing; onAttach resets both to 0, which animateClosing treats as unset.
     */
    private var touchX: Int = 0
    private var touchY: Int = 0
    /**
     * Set by showNotes so that the next onStart calls host.onReturnToScreen instead of acting at
     * once.
     */
    private var returnOnStart: Boolean = false


    /**
     * Scroll offset restored from saved state; restoreScrollPosition consumes it and resets it to
     * 0 so it is applied only once.
     */
    private var pendingScrollY: Int = 0
    /**
     * Tracks whether the toolbar search is expanded so onBackPressed can collapse it before
     * leaving the note.
     */
    private var searchExpanded: Boolean = false
    /**
     * The last submitted query, kept across recreation so showContent can re-highlight and scroll
     * to it after the body reloads.
     */
    private var searchQuery: String? = null
    /**
     * Path of the file handed to the camera; saved in state because the camera activity may
     * outlive this fragment instance, and read back when the camera result arrives.
     */
    private var imageFilePath: String? = null
    /**
     * Name of the image last shared; the chooser result tells the presenter to remove its
     * temporary copy.
     */
    private var tmpShareFile: String? = null

    // Image clicks are ignored for a short time after a click
    private var clickEnabled: Boolean = true
    /**
     * True only when the fragment was created without saved state, so hints appear on a fresh open
     * but not after rotation or recreation.
     */
    private var hintsEnabled: Boolean = true
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; every task posted here touches views.
     */
    private val handler = Handler()

    @Inject
    lateinit var outerIntentFactory: DataStore
    @Inject
    lateinit var presenter: NoteEditorPresenter
    @Inject
    lateinit var appHelper: DeviceInfo
    @Inject
    lateinit var prefManager: AppPreferences
    @Inject
    lateinit var formatHelper: TextHighlighter
    @Inject
    lateinit var analytics: EventTracker
    @Inject
    lateinit var audioHelper: AudioHelper

    /**
     * setUpComponent must run before onCreateView, because the view setup reads presenter and
     * prefManager right away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        setUpComponent(savedInstanceState)
        calendar = Calendar.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Paired with setNavigationEnabled(false) in onDestroyView, so navigation stays enabled
        // only while this view exists.
        host?.setNavigationEnabled(true)

        // attachToRoot is false; the container only supplies layout params and the fragment
        // manager adds the view itself.
        rootView = inflater.inflate(R.layout.fragment_edit_note, container, false)

        revealContainer = rootView?.findViewById(R.id.container_reveal)
        imagesGrid = rootView?.findViewById(2131296812)
        recordingsContainer = rootView?.findViewById(2131296846)
        messageBanner = rootView?.findViewById(R.id.banner_message)
        attachmentsPanel = rootView?.findViewById(2131296857)
        scrollView = rootView?.findViewById(R.id.scroll_view)
        rootContainer = rootView?.findViewById(R.id.root_container)
        bottomBar = rootView?.findViewById(2131296776)
        titleEdit = rootView?.findViewById(R.id.edit_title)
        contentView = rootView?.findViewById(R.id.content_edit_text)
        overlayContainer = rootView?.findViewById(R.id.container_overlay)

        // Runs before setUpToolbar because the toolbar's updateMenu and the bottom panel query
        // isChecklistMode and may convert views through checklistView.
        setUpChecklistView()

        dateView = rootView?.findViewById(R.id.date)
        reminderContainer = rootView?.findViewById(R.id.container_reminder)

        setUpToolbar()
        setUpDragListener()

        hintsEnabled = savedInstanceState == null

        // The watchers are added after attach, so any text the presenter pushes into the fields
        // during attach does not echo back through setNoteTitle or setNoteContent.
        presenter.attach(this, this)

        addTitleTextWatcher()
        addContentTextWatcher()

        // Dialog fragments restored by the fragment manager are new instances whose listener
        // fields are not part of the saved state, so they are looked up by tag and re-wired here.
        attachFragmentListeners()

        // Only restores fields here; the presenter's own bundle was already passed into the
        // injector in onCreate.
        if (savedInstanceState != null) {
            pendingScrollY = savedInstanceState.getInt(scrollPositionKey, 0)
            searchQuery = savedInstanceState.getString(searchQueryKey)
            tmpShareFile = savedInstanceState.getString(tmpShareFileKey)
            imageFilePath = savedInstanceState.getString(imageFilePathKey)
        }

        titleEdit?.let { configureInputType(it) }

        // Linkify is applied once to the initial EditText; after a checklist conversion,
        // enableLinks handles the replacement view instead.
        if (contentView is EditText) {
            val et = contentView as EditText
            configureInputType(et)
            if (prefManager.isAutoLinks()) {
                Linkify.addLinks(et, Linkify.ALL)
            }
        }

        // Must run after rootView is assigned, because the listener setup dereferences it with !!.
        setUpInsetsListener()

        showNewReminderIfRequested()
        addLabelFromArguments()

        // The export upsell banner needs at least 3 notes, the banner preference still on, and
        // isFreeUser true; newInstance defaults notesAmount to 0, which never passes.
        if (getNotesAmount() >= 3 && prefManager.isShowPremiumBannerExport()
                && isFreeUser()) {
            showBanner(getString(2131821307), "banner_premium_export")
        }

        return rootView
    }

    /**
     * Returns 0 when there are no arguments or the key is absent.
     */
    private fun getNotesAmount(): Int {
        return arguments?.getInt(notesAmountKey) ?: 0
    }

    /**
     * Detaching the presenter before the view goes away stops it from calling back into views that
     * are about to be released.
     */
    override fun onDestroyView() {
        host?.setNavigationEnabled(false)
        presenter.detach()
        hideKeyboardFromFragment()
        super.onDestroyView()
    }

    /**
     * Called on every layout pass while registered; showContentError adds this listener and
     * updateLayout removes it, so presenter.onResume repeats until updateLayout runs.
     */
    override fun onGlobalLayout() {
        presenter.onResume()
    }

    /**
     * Pushes the checklist text to the presenter first, so presenter.onPause sees the latest
     * items.
     */
    override fun onPause() {
        saveChecklistContent()
        presenter.onPause()
        super.onPause()
    }

    override fun onStart() {
        super.onStart()

        // In full protection mode updateMenuItems hides both protection items; this re-applies
        // that after the screen returns.
        if (prefManager.isFullProtectionMode()) updateMenuItems()

        if (returnOnStart) host?.onReturnToScreen()
    }

    /**
     * Each value saved here has a matching read: the presenter bundle in setUpComponent, the rest
     * in onCreateView.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBundle(presenterStateKey, presenter.saveInstanceState())
        scrollView?.let { outState.putInt(scrollPositionKey, it.scrollY) }
        outState.putString(searchQueryKey, searchQuery)
        outState.putString(tmpShareFileKey, tmpShareFile)
        outState.putString(imageFilePathKey, imageFilePath)
        super.onSaveInstanceState(outState)
    }

    /**
     * Throws ClassCastException, carrying the activity's toString, when the activity does not
     * implement Host.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            host = activity as Host
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString())
        }

        touchX = 0
        touchY = 0
    }

    /**
     * Dispatches on request code; each branch matches the code used by the startActivityForResult
     * call that launched it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result of the label editor started by showLabelEditor with the same code; labels are
        // applied only when the editor reports success and sets the changed flag.
        if (requestCode == 456) {
            if (resultCode != Activity.RESULT_OK) return
            if (data == null || !data.getBooleanExtra("label_list changed", false)) return

            val selectedLabelsList: ArrayList<ItemRecord>? =
                    data.getParcelableArrayListExtra("selected_labels")
            presenter.setNoteLabels(selectedLabelsList)

            host?.refreshLabels()

        } else if (requestCode == refreshRequestCode) {
            updateMenu()

        } else if (requestCode == cameraRequestCode) {
            if (resultCode != Activity.RESULT_OK) return
            imageFilePath?.let { presenter.addPhoto(it) }

        } else if (requestCode == galleryRequestCode) {
            if (resultCode != Activity.RESULT_OK) return
            try {

                val clipData = data?.clipData

                // Every clip item's URI is collected; a clipData with zero items still calls
                // saveGalleryImages with an empty list.
                if (clipData != null) {
                    val pictureUris = ArrayList<Uri>()
                    val itemCount = clipData.itemCount
                    for (i in 0 until itemCount) {
                        val item = clipData.getItemAt(i)
                        val uri = item.uri
                        pictureUris.add(uri)
                    }
                    presenter.saveGalleryImages(pictureUris.toList())

                } else {
                    val photoUri = data?.data
                    photoUri?.let {
                        presenter.saveGalleryImages(listOf(it))
                    }
                }
            } catch (e: FileNotFoundException) {
                Log.e(logTag, "Can not save file", e)
                showMessage(getString(2131821386))
            } catch (e: SecurityException) {
                Log.e(logTag, "Can not save file", e)
                showMessage(getString(2131821386))
            }

        } else if (requestCode == imagesGalleryRequestCode) {
            if (resultCode != ImagesGalleryActivity.resultCode) return

            val imageId = data?.getStringExtra(ImagesGalleryActivity.deleteImageIdKey) ?: return
            deleteImage(imageId)

        } else if (requestCode == chooserRequestCode) {
            tmpShareFile?.let { presenter.removeTempFile(it) }
        }
    }

    /**
     * Each branch resumes the action that asked for the permission; PERMISSION_GRANTED is 0, so
     * isAllZero on the results stands for every permission granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == NotesActivity.getCameraPermissionCode()) {
            if (ArrayUtils.isAllZero(grantResults)) {
                openCamera()
            } else {
                showMessage(getString(2131821362))
            }
        }
        else if (requestCode == NotesActivity.getAudioPermissionCode()) {
            if (ArrayUtils.isAllZero(grantResults)) {
                showRecordingDialog()
            } else {
                showMessage(getString(2131821362))
            }
        }
        else if (requestCode == NotesActivity.getNotificationPermissionCode()) {
            if (ArrayUtils.isAllZero(grantResults)) {
                // Applies the reminder stashed by setReminder before it asked for the notification
                // permission.
                pendingReminder?.let { presenter.setReminder(it) }
            } else {
                showMessage(getString(2131821362))
            }
        }

    }

    /**
     * Defers returning to the list until the next onStart.
     */
    override fun showNotes() {
        returnOnStart = true
    }

    override fun showEditHint() {
        if (hintsEnabled) addHintView(2131492989, 2131820903, "hint_bottom_panel")
    }

    override fun onTextLinkClick(view: View, clickedString: String, url: String) {
        presenter.openLink(url)
    }

    /**
     * Two separate TransitionDrawables are needed because one drawable instance cannot serve as
     * the background of two views at once.
     */
    override fun animateBackgroundColor(from: Int, to: Int, duration: Int) {
        val scrollViewTransition = TransitionDrawable(arrayOf<Drawable>(ColorDrawable(from), ColorDrawable(to)))
        scrollView?.background = scrollViewTransition
        scrollViewTransition.startTransition(duration)

        val rootViewTransition = TransitionDrawable(arrayOf<Drawable>(ColorDrawable(from), ColorDrawable(to)))
        rootContainer?.background = rootViewTransition
        rootViewTransition.startTransition(duration)
    }

    override fun showLoadingIndicator() {
        overlayContainer?.visibility = View.VISIBLE
    }

    /**
     * The name notwithstanding, this runs the opening circular reveal. It centres on the host's
     * last touch when NotesActivity has one, otherwise on the scroll view's centre.
     */
    override fun hideKeyboard() {
        if (isAnimationEnabled()) {

            val activity = activity as? NotesActivity
            val ev = if (isAdded && activity != null) activity.lastMotionEvent else null
            if (ev != null) {
                touchX = ev.x.toInt()
                touchY = ev.y.toInt()
                // Clears the stored event so a later reveal cannot reuse a stale touch.
                notesActivity()?.lastMotionEvent = null
            } else {
                touchX = getScrollCenterX()
                touchY = getScrollCenterY()
            }

            animateCircularReveal(touchX, touchY, revealDurationNormal)
        }
    }

    /**
     * Registers the global layout listener, which then calls presenter.onResume on every layout
     * pass until updateLayout removes it.
     */
    override fun showContentError() {
        rootView?.viewTreeObserver?.addOnGlobalLayoutListener(this)

    }

    override fun showLabelEditor(noteLabels: ArrayList<ItemRecord>) {
        // 456 is also the code onActivityResult checks for the label editor's result.
        startActivityForResult(LabelActivity.createEditLabelsIntent(activity, noteLabels), 456)
    }

    /**
     * For the text editor it applies the text size preference, sets text and cursor, then restores
     * scroll; for a checklist it only hands over the content.
     */
    override fun showContent(content: String, selection: Int) {
        if (contentView is EditText) {
            (contentView as EditText).apply {
                textSize = prefManager.getNoteTextSizeValue().toFloat()
                setText(content)
                // Out-of-range positions are skipped; with content "abc", 0 to 3 are applied while
                // -1 or 4 leave the cursor where setText put it.
                if (selection in 0..content.length) setSelection(selection)
            }
            scheduleScrollRestore()

        } else if (contentView is ChecklistGroup) {
            checklistView?.setContent(content)
        }

        // Posted so highlighting and scrolling run after the new content has been laid out and has
        // a height.
        searchQuery?.let {
            handler.post { scrollToSearchQuery() }
        }
    }

    override fun showKeyboard() {
        // Delayed by focusDelay, 250 ms, before the body takes focus and raises the keyboard.
        handler.postDelayed({ focusContentField() }, focusDelay.toLong())
    }

    override fun showDownloadProgress() {
        messageBanner?.visibility = View.VISIBLE
        messageBanner?.text = getString(2131820589)
        messageBanner?.setBackgroundColor(resources.getColor(2131099771))
    }

    override fun clearRecordings() {
        recordingsContainer?.removeAllViews()
        recordingsContainer?.visibility = View.GONE
    }

    override fun showReminder(reminder: Category) {
        val activity = activity ?: return
        // Index 0 puts the reminder chip ahead of any labels; tapping it asks the presenter to
        // open the reminder picker.
        reminderContainer?.addView(
            ColorPalette.buildReminderView(
                activity,
                reminder,
                prefManager.is24HoursTime(),
                true,
                isDarkTheme(),
                { presenter.showReminderPicker() }),
            0
        )
    }

    override fun shareNote(title: String, content: String) {
        // A null intent from the factory means nothing is started.
        val shareIntent = outerIntentFactory.createShareTextIntent(title, content) ?: return
        startActivity(shareIntent)
    }

    override fun showLink(title: String, link: String, actionName: String) {
        val activity = activity ?: return
        // Item 0 only dismisses the dialog; item 1 opens the link through openUrl, with actionName
        // as its label.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(arrayOf<CharSequence>(getString(2131820733), actionName)) { dialogInterface, which ->
                when (which) {
                    0 -> dialogInterface.dismiss()
                    1 -> openUrl(link)
                }
            }
            .create()
        dialog.show()
    }

    override fun showNoteMetadata(dateFormatted: String) {
        dateView?.text = dateFormatted
    }

    /**
     * The panel is shown when there are attachments, but the images and recordings inside it also
     * need the saved show-attachments preference.
     */
    override fun showAttachmentsArea(isVisible: Boolean) {
        attachmentsPanel?.apply {
            visibility = if (isVisible) View.VISIBLE else View.GONE
            setBackgroundResource(ColorPalette.getIconRes(prefManager.getAppTheme()))
            // Each tap flips the stored preference and applies it at once, so the choice carries
            // over to other notes.
            setOnClickListener {
                val isExpand = !prefManager.isShowAttachmentsInNote()
                setAttachmentsVisible(isExpand)
                prefManager.setShowAttachmentsInNote(isExpand)
            }
        }

        setAttachmentsVisible(isVisible && prefManager.isShowAttachmentsInNote())
    }

    /**
     * Converts only when the presenter asks; byUser false tells the presenter the switch did not
     * come from the user.
     */
    override fun showFlag(shouldSwitch: Boolean) {
        if (shouldSwitch) {
            switchContentType(false)
        }
    }

    /**
     * Refreshes protection items, the export icon, and the checklist and pin icons; callers use it
     * after any change that affects them.
     */
    override fun updateMenu() {
        updateMenuItems()
        updateMenuIcons()
        updateIconsState()
    }

    override fun showReminderPicker(reminder: Category) {
        showReminderDialog(reminder)
    }

    override fun hideLoadingIndicator() {
        overlayContainer?.visibility = View.GONE
    }

    override fun showFoldersHint() {
        if (hintsEnabled) addHintView(2131492990, 2131820904, "hint_move_to_folder")
    }

    /**
     * Shows the preferences prompt dialog instead of an inline hint, and hides the customize
     * banner preference once it has been shown.
     */
    override fun showReminderHint() {
        if (hintsEnabled) {
            val supportFragmentManager = activity?.supportFragmentManager ?: return
            val hintDialog = PreferencesPromptDialog.newInstance(prefManager.getAppTheme())
            hintDialog.show(supportFragmentManager, PrefGeneralActivity.getSelectColorDialogTag())
            prefManager.hideCustomizeSettingsBanner()
        }
    }

    /**
     * Each call appends one row, so callers clear the container with clearRecordings before
     * re-listing.
     */
    override fun showRecording(fileName: String) {
        hideLoading()

        val inflater = layoutInflater
        val parent = rootView as ViewGroup
        val attachView = inflater.inflate(R.layout.layout_note_attachment_rec, parent, false)

        recordingsContainer?.visibility =
                if (!prefManager.isShowAttachmentsInNote()) View.GONE
                else View.VISIBLE

        recordingsContainer?.addView(attachView)

        // The recording's start time and length come from its file name; first is formatted as a
        // date and time, second as a duration.
        val recordTime = audioHelper.parseRecordingFileName(fileName)

        attachView.findViewById<TextView>(R.id.recording_date).text =
                DateTimeUtils.formatDayAndTime(resources,
                        prefManager.is24HoursTime(), recordTime.first.toLong())
        attachView.findViewById<TextView>(R.id.recording_time).text =
                audioHelper.formatDuration(recordTime.second.toLong())
        // The action button plays the recording, while a tap on the rest of the row asks to delete
        // it.
        attachView.findViewById<ImageView>(R.id.btn_action).setOnClickListener { showPlayDialog(fileName) }
        attachView.findViewById<View>(R.id.container_attach).setOnClickListener {
            showDeleteRecordingDialog(fileName)
        }
    }

    /**
     * The text is placed inside an HTML font tag so the snackbar shows it in white.
     */
    override fun showMessage(message: String) {
        Snackbar.make(
                requireActivity().findViewById<View>(android.R.id.content).rootView,
                Html.fromHtml("<font color=\"#ffffff\">$message</font>"),
                Snackbar.LENGTH_SHORT
        ).show()
    }

    override fun hideLoading() {
        messageBanner?.visibility = View.GONE
    }

    override fun close() {
        host?.goBack()
    }

    /**
     * Paints the scroll view in the primary colour, reveals from the scroll view's bottom-right
     * corner over 350 ms, then after 300 ms fades back to the presenter's theme colour over 300
     * ms.
     */
    override fun showProgress() {
        if (isAnimationEnabled()) {
            scrollView?.setBackgroundColor(ColorPalette.getPrimaryColor(activity))
            // Falls back to the scroll view centre only when the scroll view is missing.
            touchX = scrollView?.right ?: getScrollCenterX()
            touchY = scrollView?.bottom ?: getScrollCenterY()
            animateCircularReveal(touchX, touchY, revealDurationSlow)
            postDelayedColorTransition(revealOutDuration, revealOutDelay)
        }
    }

    override fun showNoteSaved() {
        messageBanner?.visibility = View.VISIBLE
        messageBanner?.text = getString(2131820913)
        messageBanner?.setBackgroundColor(resources.getColor(2131099781))
    }

    override fun showLockScreen() {
        host?.onFinish()
    }

    /**
     * Rebuilds the whole container, so a reminder chip added earlier by showReminder is removed
     * too; each label chip opens the label editor.
     */
    override fun showLabels(labels: List<ItemRecord>) {
        val activity = activity ?: return

        reminderContainer?.removeAllViews()

        for (label in labels) {
            reminderContainer?.addView(
                ColorPalette.buildLabelView(
                    activity,
                    label,
                    true,
                    isDarkTheme()
                ) {
                    presenter.editLabels()
                })
        }
    }

    override fun showError(message: String) {
        host?.showMessage(message)
    }

    /**
     * The size argument is formatted into the dialog message; the analytics event is logged even
     * when no fragment manager is available and nothing is shown.
     */
    override fun showStorageLimitDialog(availableSpace: Int) {
        fragmentManager?.let {
            PremiumPromoDialogFragment.newInstance(
                2131231136,
                getString(2131821378),
                getString(2131821043,
                    availableSpace),
                "image_storage_full_en"
            ).show(it, "file_size_limit_dialog")
        }
        analytics.logImageLimitExceeded()
    }

    override fun showTitle(title: String) {
        titleEdit?.setText(title)
    }

    override fun showSaveLimitMessage(title: String, message: String) {
        baseActivity()?.newAlertBuilder()
            ?.setTitle(title)
            ?.setMessage(message)
            ?.setPositiveButton(2131820620) { _, _ -> }
            ?.create()?.show()
    }

    /**
     * The banner itself becomes the retry button: tapping it hides the banner and runs the
     * presenter's retry action.
     */
    override fun showRetry(error: String, retry: () -> Unit) {
        Log.w(logTag, "Show attachments error")
        messageBanner?.visibility = View.VISIBLE
        messageBanner?.text = "$error. ${getString(2131821371)}"
        messageBanner?.setBackgroundColor(resources.getColor(2131100678))
        messageBanner?.setOnClickListener {
            hideLoading()
            retry()
        }
    }

    override fun setBackgroundColor(color: Int) {
        scrollView?.setBackgroundColor(color)
        rootContainer?.setBackgroundColor(color)
        overlayContainer?.setBackgroundColor(color)
    }

    override fun clearImages() {
        imagesGrid?.removeAllViews()
        imagesGrid?.visibility = View.GONE
    }

    /**
     * The columnCount passed in is applied to the grid on every call, so the last call decides the
     * layout.
     */
    override fun showImage(columnCount: Int, imageId: String, preview: Bitmap?) {
        hideLoading()

        val inflater = layoutInflater
        val parent = rootView as ViewGroup
        val attachView = inflater.inflate(R.layout.layout_note_attachment, parent, false)
        // Cast without a check: the images container must be a GridLayout for this to work.
        val gridLayout = imagesGrid as GridLayout

        gridLayout.columnCount = columnCount

        // Weight 1 on both row and column spec makes every cell take an equal share of the grid
        // width.
        val param = GridLayout.LayoutParams(
            GridLayout.spec(GridLayout.UNDEFINED, 1f),
            GridLayout.spec(GridLayout.UNDEFINED, 1f))
        imagesGrid?.addView(attachView, param)

        imagesGrid?.visibility =
                if (!prefManager.isShowAttachmentsInNote()) View.GONE
                else View.VISIBLE

        attachView.setOnLongClickListener {
            showImageOptions(imageId)
            true
        }
        // A tap opens the gallery only while clicks are enabled; every tap, ignored or not,
        // restarts the 750 ms block.
        attachView.setOnClickListener {
            if (clickEnabled) openImageGallery(imageId)
            disableClicksTemporarily()
        }

        if (preview != null) {
            val imageView = attachView.findViewById<ImageView>(R.id.image_attach)
            imageView.setImageBitmap(preview)
            imageView.clipToOutline = true

            // The fade-in is skipped in power save mode, the same condition isAnimationEnabled
            // checks.
            if (!isPowerSaveMode()) {
                val myFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
                imageView.startAnimation(myFadeInAnimation)
            }
        }
    }

    /**
     * The snackbar stays until dismissed, and its action recreates the host to recover.
     * Snackbar.make throws IllegalArgumentException when it finds no suitable parent, and that
     * case is only logged.
     */
    override fun showSaveFailure() {
        val message = getString(2131821386)
        try {
            Snackbar.make(
                requireActivity().findViewById<View>(android.R.id.content).rootView,
                Html.fromHtml("<font color=\"#ffffff\">$message</font>"),
                Snackbar.LENGTH_INDEFINITE
            )
                    .setAction(2131820624) {
                        if (isAdded) notesActivity()?.recreate()
                    }
                    .show()
        } catch (e: IllegalArgumentException) {
            Log.e(logTag, "Error showing SnackBar", e)
        }
    }

    /**
     * Only the pixlui EditText supports the link click listener; registering this fragment routes
     * link taps to onTextLinkClick and then to presenter.openLink.
     */
    override fun enableLinks() {
        if (contentView is com.neopixl.pixlui.components.edittext.EditText && prefManager.isAutoLinks()) {
            val editText = contentView as com.neopixl.pixlui.components.edittext.EditText
            editText.g()
            editText.setOnTextLinkClickListener(this)
        }
    }

    override fun showLabelsHint() {
        if (hintsEnabled) addHintView(2131492990, 2131820900, "hint_add_label")
    }

    /**
     * Stops the repeated presenter.onResume calls that showContentError started.
     */
    override fun updateLayout() {
        val globalLayoutListener = this
        rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    /**
     * The reverse of animateCircularReveal, shrinking from full radius to 0 at the stored touch
     * point, or at the scroll view centre when none was recorded.
     */
    fun animateClosing(duration: Int) {
        if (isAnimationEnabled()) {
            if (touchX == 0 && touchY == 0) {
                touchX = getScrollCenterX()
                touchY = getScrollCenterY()
            }
            val radius = calculateRevealRadius(touchX, touchY) ?: return
            val animation = ViewAnimationUtils.createCircularReveal(revealContainer, touchX, touchY, radius, 0f)
            animation.interpolator = DecelerateInterpolator()
            animation.duration = duration.toLong()
            animation.start()
        }
    }

    /**
     * First back press only collapses an open search; the next one is passed to the host.
     */
    fun onBackPressed() {
        if (searchExpanded) {
            searchMenuItem?.collapseActionView()
            return
        }
        host?.onNoteBackPressed()
    }

    fun updateNotes(notes: List<Note>) {
        presenter.onNotesUpdated(notes)
    }

    /**
     * Forwards the folder id to presenter.setNoteReminderTime, the same call the folder picker
     * makes.
     */
    fun moveToFolder(folderId: Long) {
        presenter.setNoteReminderTime(folderId)
    }

    private fun baseActivity(): BaseActivity? = activity as? BaseActivity

    private fun notesActivity(): NotesActivity? = activity as? NotesActivity

    private fun isPortrait() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * Reports false when there is no activity or no PowerManager, so animations stay allowed in
     * that case.
     */
    private fun isPowerSaveMode(): Boolean {
        val powerManager = (activity?.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                ?: return false
        return powerManager.isPowerSaveMode
    }

    /**
     * False without an activity, in power save, or when DeviceInfo reports system animations off;
     * every reveal and closing animation checks this first.
     */
    fun isAnimationEnabled(): Boolean {
        val activity = activity ?: return false
        return !isPowerSaveMode() && DeviceInfo.isAnimationsEnabled(activity)
    }

    /**
     * Midpoint of the scroll view in its parent's coordinates, e.g. left 0 and right 1080 give
     * 540; 0 when the view is missing.
     */
    private fun getScrollCenterX(): Int {
        val scrollView = scrollView ?: return 0
        return (scrollView.left + scrollView.right) / 2
    }

    private fun getScrollCenterY(): Int {
        val scrollView = scrollView ?: return 0
        return (scrollView.top + scrollView.bottom) / 2
    }

    private fun hasCameraPermission(): Boolean {
        val hostActivity = baseActivity() ?: return false
        return ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun hasRecordPermission(): Boolean {
        val hostActivity = baseActivity() ?: return false
        return ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Decided by the current view type rather than stored state, so it changes the moment
     * convertContentView swaps the view.
     */
    private fun isChecklistMode() = contentView is ChecklistGroup

    private fun isImportMode() = activity is ImportActivity

    /**
     * Every theme value except 1 counts as dark.
     */
    private fun isDarkTheme() = prefManager.getAppTheme() != 1

    private fun isFreeUser() = baseActivity()?.isUnlocked() ?: false

    /**
     * Builds the session-scoped injector from the fragment arguments plus screen facts, and hands
     * over the presenter's saved bundle so it can restore itself. It throws IllegalStateException
     * when the activity is not a BaseActivity or the arguments are missing.
     */
    private fun setUpComponent(savedInstanceState: Bundle?) {

        val hostActivity = baseActivity()
                ?: throw IllegalStateException("Activity is null in setUpComponent()")

        val args = arguments
                ?: throw IllegalStateException("Arguments are null in setUpComponent()")

        val noteId = args.getLong(noteIdKey)
        val noteColor = args.getInt(noteColorKey)
        val openedFolder: TimedItem? = args.getParcelable(openedFolderKey)

        val state = savedInstanceState?.getBundle(presenterStateKey)

        (hostActivity.application as NotepadApp).getAppComponent()
                .noteEditorDialogInjector(SessionModule(
                        noteId,
                        noteColor,
                        openedFolder,
                        isImportMode(),
                        isPortrait(),
                        hostActivity.isLocked(),
                        DateTimeUtils.getScreenWidth(requireActivity()),
                        hostActivity,
                        state
                ))
                .inject(this)
    }


    /**
     * Order matters: the search item must be found before updateMenu, and the bottom panel is
     * wired last.
     */
    private fun setUpToolbar() {
        toolbar = rootView?.findViewById(R.id.toolbar_note)
        toolbar?.inflateMenu(R.menu.menu_edit_note)
        toolbar?.setOnMenuItemClickListener { onToolbarItemClick(it) }
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar?.setNavigationOnClickListener { host?.requestBack() }
        setUpSearchView()
        updateMenu()
        setUpBottomPanel()
    }

    private fun setUpBottomPanel() {
        val hostActivity = baseActivity() ?: return

        // The checklist button's icon reflects the current mode; tapping it asks for confirmation
        // before converting.
        val checklistButton: ImageView? = rootView?.findViewById(2131296406)
        checklistButton?.setImageResource(if (isChecklistMode()) 2131231060 else 2131230983)
        checklistButton?.setOnClickListener { showChecklistConfirmDialog() }

        val pinButton: ImageView? = rootView?.findViewById(2131296408)
        if (pinButton != null) {
            // The icon is picked from the old pinned value, which is the icon updateIconsState
            // chooses for the new state after the toggle.
            pinButton.setOnClickListener {
                val isPinned = presenter.getNote().isPinned
                presenter.setNoteLocked(!isPinned)
                pinButton.setImageResource(if (isPinned) 2131231058 else 2131231059)
            }
        }

        rootView?.findViewById<ImageView>(2131296407)?.setOnClickListener { showColorDialog() }

        rootView?.findViewById<ImageView>(2131296405)?.setOnClickListener { onAddAttachmentClick(hostActivity) }
    }

    /**
     * With a locked host, notes that have labels get a message and others get the picker; with an
     * unlocked host, notes that have folders get the storage limit dialog with 40 as its value.
     */
    private fun onAddAttachmentClick(hostActivity: BaseActivity) {
        if (hostActivity.isLocked()) {
            if (presenter.hasLabels()) {
                showMessage(getString(2131821378))
            } else {
                showAttachmentTypeDialog()
            }
        } else if (presenter.hasFolders()) {
            showStorageLimitDialog(40)
        } else {
            showAttachmentTypeDialog()
        }
    }

    /**
     * Menu positions 0, 1 and 2 map to the gallery, camera and recorder in
     * onAttachmentTypeSelected, so the order of this list must match.
     */
    private fun showAttachmentTypeDialog() {
        val hostActivity = baseActivity() ?: return
        val items = resources.getStringArray(2130903050)
        val list = ArrayList<IconTextItem>()
        list.add(IconTextItem(items[0], 2131231024))
        list.add(IconTextItem(items[1], 2131231057))
        list.add(IconTextItem(items[2], 2131231068))
        val adapter = IconItemAdapter(hostActivity, list)
        hostActivity.newAlertBuilder()
            .setTitle(2131820986)
            .setAdapter(adapter) { _, which -> onAttachmentTypeSelected(which) }
            .create().show()
    }

    /**
     * Each option checks its presenter limit first; the limit text gets 8 as its count argument.
     */
    private fun onAttachmentTypeSelected(which: Int) {
        when (which) {
            0 -> if (presenter.canAddImage()) {
                pickImagesFromGallery()
            } else {
                showLimitMessage(getString(2131820912, 8))
            }
            1 -> if (presenter.canAddImage()) {
                takePhoto()
            } else {
                showLimitMessage(getString(2131820912, 8))
            }
            2 -> if (presenter.canAddRecording()) {
                recordAudio()
            } else {
                showLimitMessage(getString(2131821319, 8))
            }
        }
    }

    private fun showLimitMessage(message: String) {
        baseActivity()?.newAlertBuilder()
            ?.setMessage(message)
            ?.setPositiveButton(2131820620) { _, _ -> }
            ?.create()?.show()
    }

    /**
     * Without permission the host asks for it, and onRequestPermissionsResult reopens the camera
     * once it is granted.
     */
    private fun takePhoto() {
        if (hasCameraPermission()) {
            openCamera()
        } else {
            notesActivity()?.requestCameraPermission()
        }
    }

    /**
     * Same flow as the camera: the grant result calls showRecordingDialog.
     */
    private fun recordAudio() {
        if (hasRecordPermission()) {
            showRecordingDialog()
        } else {
            notesActivity()?.requestAudioPermission()
        }
    }

    /**
     * ACTION_GET_CONTENT with multiple selection allowed; results arrive in onActivityResult under
     * galleryRequestCode. With no app to handle the intent, only a message is shown.
     */
    private fun pickImagesFromGallery() {
        try {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(intent, galleryRequestCode)
        } catch (e: ActivityNotFoundException) {
            Log.e(logTag, "Error opening gallery to pick image", e)
            showMessage(getString(2131821054))
        }
    }

    /**
     * The model is created once and configured every time the view is rebuilt; its change listener
     * pushes the checklist text to the presenter on each edit.
     */
    private fun setUpChecklistView() {
        if (checklistView == null) checklistView = ChecklistModel(activity, prefManager)
        checklistView?.setNewEntryHint(getString(R.string.hint_check_empty_item))
        checklistView?.setLinesSeparator(Defaults.CHECKLIST_SEPARATOR)
        checklistView?.setShowChecks(true)
        checklistView?.setIgnoreChanges(false)
        checklistView?.setMoveCheckedMode(1)
        checklistView?.setDragEnabled(true)
        checklistView?.setDragVibrationEnabled(false)
        checklistView?.setTextLinkClickListener(this)
        checklistView?.setOnChangedListener { saveChecklistContent() }
    }

    /**
     * Returning true consumes every drag event, so the title field's own drop handling never runs.
     */
    private fun setUpDragListener() {
        titleEdit?.setOnDragListener { _, _ ->
            true
        }
    }

    /**
     * Shows or hides the bottom bar and pads the root by the keyboard height minus the system bar
     * height. For example an IME inset of 900 px over a 48 px navigation bar gives 852 px, and a
     * hidden keyboard gives 0.
     */
    private fun setUpInsetsListener() {
        val root = rootView!!
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sizes = insets.getInsets(WindowInsetsCompat.Type.ime())
            val insets2 = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            val isKeyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime())


            if (isKeyboardVisible) {
                onKeyboardOpened()
            } else {
                onKeyboardClosed()
            }

            setBottomBarVisible(isKeyboardVisible)

            // apply padding on root container when keyboard appears/disappears
            v.setPadding(v.paddingLeft,
                    v.paddingTop,
                    v.paddingRight,
                    Math.max(sizes.bottom - insets2.bottom, 0))


            // Returned unconsumed so child views still receive the insets.
            insets
        }
    }

    private fun setUpSearchView() {
        searchMenuItem =
                if (toolbar != null && toolbar?.menu != null) toolbar?.menu?.findItem(R.id.item_search) else null
        searchView = searchMenuItem?.actionView as? SearchView
        searchView?.queryHint = getString(R.string.hint_search)
        // Only a submit searches; typing does nothing. The submitted query is stored so it can be
        // reapplied after the content reloads.
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(newText: String?): Boolean {
                val queryText = newText ?: ""
                scrollToSearchMatch(queryText)
                searchQuery = queryText
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        searchMenuItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                analytics.logNoteEditSearchTapped()
                this@EditNoteFragment.searchExpanded = true
                return true
            }

            // Searching for an empty string clears the highlights, and nulling the query stops
            // showContent from scrolling to it again.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                this@EditNoteFragment.searchExpanded = false
                scrollToSearchMatch("")
                searchQuery = null
                return true
            }
        })
    }

    /**
     * Returns true for every handled id, so other menu listeners are skipped; ids 2131296334 and
     * 2131296359 are the protect and unprotect items that updateMenuItems shows and hides.
     */
    private fun onToolbarItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            2131296308 -> {
                showNoteInfo()
                true
            }
            2131296318 -> {
                presenter.duplicateNoteAsync()
                showMessage(getString(2131821057))
                true
            }
            2131296319 -> {
                showDeleteNoteDialog()
                true
            }
            2131296329 -> {
                exportNote()
                true
            }
            2131296333 -> {
                presenter.editLabels()
                analytics.logAddLabelClicked()
                true
            }
            2131296334 -> {
                presenter.setAutoSave()
                updateMenu()
                true
            }
            2131296340 -> {
                dismissHint()
                true
            }
            2131296341 -> {
                showFolderDialog()
                true
            }
            2131296343 -> {
                presenter.shareNote()
                true
            }
            2131296344 -> {
                showReminderDialog()
                true
            }
            2131296345 -> {
                // Re-sets the search view as the item's action view on each tap.
                item.actionView = searchView
                true
            }
            2131296347 -> {
                presenter.redoEdit()
                true
            }
            2131296358 -> {
                presenter.undoEdit()
                true
            }
            2131296359 -> {
                presenter.clearEditFlag()
                updateMenu()
                true
            }
            else -> false
        }
    }

    /**
     * Sends the whole title on every change; the presenter receives no diffs.
     */
    private fun addTitleTextWatcher() {
        titleEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {
                presenter.setNoteTitle(editable.toString())
            }
        })
    }

    /**
     * Attaches only to an EditText body, so switchContentType calls it again after converting. The
     * cursor end goes along with the text.
     */
    private fun addContentTextWatcher() {
        val editText = contentView as? EditText ?: return

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {
                presenter.setNoteContent(
                    editable.toString(), editText.selectionEnd
                )
            }
        })
    }

    /**
     * Both branches allow multi-line, sentence-capitalised text; NO_SUGGESTIONS is added only when
     * spell check is off. setSingleLine(false) comes after because changing inputType can affect
     * line mode.
     */
    private fun configureInputType(text: EditText) {
        if (prefManager.isSpellCheckEnabled()) {
            text.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
        } else {
            text.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        text.setSingleLine(false)
    }

    private fun attachFragmentListeners() {
        val fm = fragmentManager
        (fm?.findFragmentByTag(changeColorTagKey) as? ColorPickerDialog)
                ?.setColorSelectedListener(colorChangeListener)
        (fm?.findFragmentByTag(setReminderDialogTagKey) as? ReminderDialogFragment)
                ?.setListener(reminderListener)
        (fm?.findFragmentByTag(moveToFolderDialogTagKey) as? FolderPickerDialog)
                ?.setFolderSelectionListener(folderListener)
        (fm?.findFragmentByTag(recordingDialogTagKey) as? RecordingDialogFragment)
                ?.setCallback(recordingListener)
    }

    /**
     * A label passed in the arguments is applied through setNoteLabels with false as its second
     * argument.
     */
    private fun addLabelFromArguments() {
        val arguments = arguments
        val selectedLabel: ItemRecord? = arguments?.getParcelable(selectedLabelKey)
        if (selectedLabel != null) {
            val labels = ArrayList<ItemRecord>()
            labels.add(selectedLabel)
            presenter.setNoteLabels(labels, false)
        }
    }

    /**
     * Arguments survive view recreation, so the flag is cleared after the dialog is shown to keep
     * it from reopening on rotation.
     */
    private fun showNewReminderIfRequested() {
        if (arguments?.getBoolean(isNewReminderKey) == true) {
            showReminderDialog()
            arguments?.putBoolean(isNewReminderKey, false)
        }
    }

    /**
     * A null reminder opens the dialog to create a new one; its tag lets attachFragmentListeners
     * re-wire it after recreation.
     */
    private fun showReminderDialog(reminder: Category? = null) {
        val fm = fragmentManager
        if (fm != null) {
            val dialogFragment = ReminderDialogFragment.newInstance(reminder)
            dialogFragment.setListener(reminderListener)
            dialogFragment.show(fm, setReminderDialogTagKey)
        }
        // Logged even when there is no fragment manager and no dialog is shown.
        analytics.logReminderDialogOpen()
    }

    private fun showFolderDialog() {
        val fm = fragmentManager
        if (fm != null) {
            val folderId = presenter.getNote().folderId
            val dialogFragment = FolderPickerDialog.newInstance(folderId)
            dialogFragment.setFolderSelectionListener(folderListener)
            dialogFragment.show(fm, moveToFolderDialogTagKey)
        }
    }

    private fun showColorDialog() {
        val fm = fragmentManager
        if (fm != null) {
            val color = presenter.getNote().color
            val dialogFragment = ColorPickerDialog.newInstance(color)
            dialogFragment.setColorSelectedListener(colorChangeListener)
            dialogFragment.show(fm, changeColorTagKey)
        }
    }

    /**
     * Uses parentFragmentManager, which, unlike the nullable fragmentManager used elsewhere,
     * throws when the fragment is not attached.
     */
    private fun showRecordingDialog() {
        val dialogFragment = RecordingDialogFragment.newInstance()
        dialogFragment.setCallback(recordingListener)
        dialogFragment.show(parentFragmentManager, recordingDialogTagKey)
    }

    private fun showPlayDialog(fileName: String) {
        val supportFragmentManager = activity?.supportFragmentManager ?: return
        AudioPlayerSheet.newInstance(fileName, prefManager.getAppTheme())
                .show(supportFragmentManager, "play_dialog_tag")
    }

    private fun showDeleteRecordingDialog(fileName: String) {
        baseActivity()?.newAlertBuilder()
            ?.setMessage(2131820726)
            ?.setPositiveButton(2131820641) { _, _ -> presenter.deleteRecording(fileName) }
            ?.setNegativeButton(2131820618) { _, _ -> }
            ?.create()?.show()
    }

    private fun showNoteInfo() {
        val supportFragmentManager = activity?.supportFragmentManager ?: return
        NoteDetailsFragment.newInstance(prefManager.getAppTheme(), presenter.getNote())
                .show(supportFragmentManager, "note_info_dialog_tag")
    }

    private fun showDeleteNoteDialog() {
        val hostActivity = baseActivity() ?: return
        hostActivity.newAlertBuilder()
            .setTitle(2131820715)
            .setMessage(2131820723)
            .setPositiveButton(2131820641) { _, _ -> presenter.moveToTrash() }
            .setNegativeButton(2131820618) { _, _ -> }
            .create().show()
    }

    /**
     * An unlocked host gets the promo dialog with entry 3 of its string arrays; otherwise the
     * export dialog opens.
     */
    private fun exportNote() {
        val hostActivity = baseActivity()
        if (hostActivity != null && hostActivity.isUnlocked()) {
            val fm = fragmentManager
            if (fm != null) {
                val title = resources.getStringArray(2130903060)[3]
                val message = resources.getStringArray(2130903059)[3]
                PremiumPromoDialogFragment.newInstance(2131231127, title, message, "file_export_enf")
                        .show(fm, "file_export_dialog")
            }
        } else {
            showExportDialog()
        }
    }

    private fun showExportDialog() {
        fragmentManager?.let {
            NoteExportDialog.newInstanceForNote(presenter.getNote().id).show(it, exportNoteTagKey)
        }
    }

    private fun showChecklistConfirmDialog() {
        // The confirmation text depends on the mode being left.
        val message = getString(if (isChecklistMode()) 2131821040 else 2131821039)
        baseActivity()?.newAlertBuilder()
            ?.setMessage(message)
            ?.setPositiveButton(2131820641) { _, _ -> onChecklistModeConfirmed() }
            ?.setNegativeButton(2131820618) { _, _ -> }
            ?.create()?.show()
    }

    /**
     * The icon is set for the mode after conversion, the opposite of the current one, because
     * switchContentType has not run yet.
     */
    private fun onChecklistModeConfirmed() {
        rootView?.findViewById<ImageView>(2131296406)?.setImageResource(
            if (isChecklistMode()) 2131230983 else 2131231060
        )
        switchContentType(true)
        analytics.logChecklistTypeChanged()
    }

    /**
     * Converts the view, tells the presenter the new mode, and when the result is text pushes that
     * text as fresh content. The watcher is re-added because the EditText may be a new instance.
     */
    private fun switchContentType(byUser: Boolean) {
        convertContentView(true)
        presenter.setNoteFlagged(isChecklistMode(), byUser)
        if (!isChecklistMode()) {
            saveTextContent()
        }
        addContentTextWatcher()
        updateMenu()
    }

    /**
     * convert builds the opposite kind of view from the current one, and replaceViews swaps it
     * into the same spot in the layout. If either exception occurs, contentView keeps the old
     * view.
     */
    private fun convertContentView(showChecks: Boolean) {
        val checklist = checklistView ?: return
        try {
            val newView = checklist.convert(contentView)
            checklist.setShowChecks(showChecks).setIgnoreChanges(false).replaceViews(contentView, newView)
            contentView = newView
            enableLinks()
            val view = contentView
            if (view is EditText) {
                configureInputType(view)
            }
        } catch (e: ViewNotSupportedException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the undo history before pushing the converted text, so undo cannot step back into
     * content from before the conversion.
     */
    private fun saveTextContent() {
        val view = contentView
        if (view is EditText) {
            presenter.clearUndoHistory()
            presenter.setNoteContent(view.text.toString(), view.selectionEnd)
        }
    }

    /**
     * Position 0 shares and 1 deletes, matching the order of the items added here.
     */
    private fun showImageOptions(fileName: String) {
        val hostActivity = baseActivity() ?: return
        val items = resources.getStringArray(2130903051)
        val list = ArrayList<IconTextItem>()
        list.add(IconTextItem(items[0], 2131231082))
        list.add(IconTextItem(items[1], 2131231096))
        val adapter = IconItemAdapter(hostActivity, list)
        hostActivity.newAlertBuilder()
            .setAdapter(adapter) { _, which ->
                when (which) {
                    0 -> shareImage(fileName)
                    1 -> deleteImage(fileName)
                }
            }
            .create().show()
    }

    /**
     * tmpShareFile is recorded before the chooser starts so the chooser result can remove the
     * file. A null intent from the presenter only shows an error.
     */
    private fun shareImage(fileName: String) {
        tmpShareFile = fileName
        val intent = presenter.imageFile(fileName)
        if (intent == null) {
            showMessage(getString(2131821386))
        } else {
            startActivityForResult(Intent.createChooser(intent, getString(2131821353)), chooserRequestCode)
        }
    }

    /**
     * Passes every image id of the note plus the tapped one; a deletion inside the gallery comes
     * back under imagesGalleryRequestCode.
     */
    private fun openImageGallery(fileName: String) {
        val hostActivity = baseActivity() ?: return
        val imageIds = presenter.getNote().imageIds
        startActivityForResult(
            ImagesGalleryActivity.newIntent(hostActivity, imageIds.toTypedArray(), fileName),
            imagesGalleryRequestCode
        )
    }

    /**
     * Each call posts its own re-enable, so clicks come back 750 ms after the first pending task
     * runs.
     */
    private fun disableClicksTemporarily() {
        clickEnabled = false
        handler.postDelayed({ clickEnabled = true }, 750L)
    }

    private fun deleteImage(fileName: String) {
        if (baseActivity() != null) {
            this.presenter.deleteImage(fileName)
        }
    }

    private fun setReminderFromDialog(reminder: Category) {
        setReminder(reminder)
    }

    // Notification permission may be needed before the reminder is saved
    private fun setReminder(reminder: Category) {
        val notesActivity = baseActivity() as? NotesActivity ?: return
        if (DeviceInfo.isAtLeastSdk33() && !notesActivity.hasNotificationPermission()) {
            pendingReminder = reminder
            notesActivity()?.requestNotificationPermission()
        } else {
            presenter.setReminder(reminder)
        }
    }

    /**
     * Does nothing when no camera app resolves the intent. The file is created off the main thread
     * and the intent starts back on the UI thread; "output" is the key of MediaStore.EXTRA_OUTPUT,
     * given as a FileProvider URI so the camera can write there.
     */
    private fun openCamera() {
        val hostActivity = baseActivity() ?: return
        val intent = Intent("android.media.action.IMAGE_CAPTURE")
        if (intent.resolveActivity(hostActivity.packageManager) == null) return
        Thread {
            val file = createImageFile()
            hostActivity.runOnUiThread {
                // When file creation failed, the camera is simply not started.
                if (file != null) {
                    intent.putExtra("output", FileProvider.getUriForFile(hostActivity,
                            "ru.talrefen.protectednotes.provider", file))
                    startActivityForResult(intent, cameraRequestCode)
                }
            }
        }.start()
    }

    /**
     * The prefix is "IMG_", the current time in the yyyyMMdd_HHmmss pattern, then "_";
     * createTempFile adds generated characters and ".jpg". The path is stored for the camera
     * result.
     */
    private fun createImageFile(): File? {
        return try {
            val prefix = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()) + "_"
            val file = File.createTempFile(prefix, ".jpg",
                    baseActivity()?.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
            imageFilePath = file.absolutePath
            file
        } catch (e: IOException) {
            Log.e(logTag, "Error creating file", e)
            null
        }
    }

    /**
     * Any failure, such as a malformed URI or no browser, is logged, and the message is shown only
     * while the fragment is still added.
     */
    private fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(logTag, "Error while processing Intent.ACTION_VIEW: " + e.message)
            if (isAdded) {
                showMessage(getString(2131820655))
            }
        }
    }

    private fun openGeneralSettings() {
        val activity = activity ?: return
        startActivity(PrefGeneralActivity.createIntent(activity))
    }

    /**
     * The upgrade button opens the premium screen with the given source; both it and the close
     * button hide the banner and turn off its preference. The close button is wired only when the
     * upgrade button exists.
     */
    private fun showBanner(text: String, source: String) {
        val banner: ViewGroup? = rootView?.findViewById(2131296815)
        banner?.visibility = View.VISIBLE
        val notesActivity = notesActivity()
        if (notesActivity != null && notesActivity.isNonDefaultTheme()) {
            banner?.setBackgroundResource(2131100708)
        } else {
            banner?.setBackgroundResource(2131099721)
        }
        banner?.findViewById<TextView>(2131296394)?.text = text
        val upgradeButton = rootView?.findViewById<Button>(2131296389)
        if (upgradeButton != null) {
            upgradeButton.setOnClickListener {
                banner?.visibility = View.GONE
                notesActivity()?.openPremiumScreen(source)
                prefManager.hidePremiumBannerExport()
            }
            rootView?.findViewById<View>(2131296388)?.setOnClickListener {
                banner?.visibility = View.GONE
                prefManager.hidePremiumBannerExport()
            }
        }
    }

    /**
     * Inflated without a parent, so layout params are set explicitly. The tag later tells
     * dismissHint which preference to turn off.
     */
    private fun addHintView(
        layoutId: Int,
        stringId: Int,
        tag: String
    ) {
        hintView =
                activity?.layoutInflater?.inflate(layoutId, null) ?: return
        hintView?.layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
        hintView?.tag = tag
        hintView?.findViewById<TextView>(R.id.text_hint)?.setText(stringId)
        hintView?.setOnClickListener { dismissHint() }
        hintContainer = rootView?.findViewById(R.id.container_hint)
        hintContainer?.addView(hintView)
    }

    /**
     * Known tags turn off their hint preference so it is not shown again; an unknown tag only
     * removes the view.
     */
    private fun dismissHint() {

        val view = hintView ?: return

        when (view.tag) {
            "hint_move_to_folder" -> prefManager.hideHintMoveToFolder()
            "hint_add_label" -> prefManager.hideHintAddLabel()
            "hint_bottom_panel" -> prefManager.hideHintExploreBottomPanel()
        }

        hintContainer?.removeView(view)
        hintView = null
    }

    /**
     * Both items are hidden when protection is off or in full protection mode. For types 1 to 3
     * exactly one item shows, depending on the note's selective protection, and the type decides
     * the unprotect icon. Other type values leave visibility as it was.
     */
    private fun updateMenuItems() {
        val menu: Menu = toolbar?.menu ?: return
        val protectItem: MenuItem = menu.findItem(2131296334)
        val unprotectItem: MenuItem = menu.findItem(2131296359)

        if (!prefManager.isProtectionEnabled() || prefManager.isFullProtectionMode()) {
            protectItem.isVisible = false
            unprotectItem.isVisible = false
            return
        }

        val isProtected: Boolean = presenter.getNote().isSelectiveProtection

        when (prefManager.getProtectionType()) {
            0 -> {
                protectItem.isVisible = false
                unprotectItem.isVisible = false
            }
            1 -> {
                protectItem.isVisible = !isProtected
                unprotectItem.isVisible = isProtected
                unprotectItem.setIcon(2131231045)
            }
            2 -> {
                protectItem.isVisible = !isProtected
                unprotectItem.isVisible = isProtected
                unprotectItem.setIcon(2131231046)
            }
            3 -> {
                protectItem.isVisible = !isProtected
                unprotectItem.isVisible = isProtected
                unprotectItem.setIcon(2131231047)
            }
        }
    }

    private fun updateMenuIcons() {
        val notesActivity = notesActivity()
        toolbar?.menu?.findItem(2131296329)?.setIcon(
            if (notesActivity != null && notesActivity.isUnlocked()) 2131231065
            else 2131231002
        )
    }

    /**
     * Kept in line with the icons set by the bottom-panel click handlers, so a menu refresh never
     * contradicts them.
     */
    private fun updateIconsState() {
        rootView?.findViewById<ImageView>(2131296406)?.setImageResource(
            if (isChecklistMode()) 2131231060
            else 2131230983
        )

        val isPinned = presenter.getNote().isPinned

        rootView?.findViewById<ImageView>(2131296408)?.setImageResource(
            if (isPinned) 2131231059
            else 2131231058
        )
    }

    /**
     * Grows from radius 0 to the distance to the farthest corner, so the reveal covers the whole
     * container from any start point.
     */
    private fun animateCircularReveal(x: Int, y: Int, duration: Int) {
        val radius = calculateRevealRadius(x, y) ?: return
        val animation = ViewAnimationUtils.createCircularReveal(revealContainer, x, y, 0f, radius)
        animation.interpolator = DecelerateInterpolator()
        animation.duration = duration.toLong()
        animation.start()
    }

    /**
     * Takes the larger horizontal and vertical distance to an edge and joins them. For (100, 300)
     * in a 400 by 1000 container, dx is 300, dy is 700, and the radius is about 761.6.
     */
    private fun calculateRevealRadius(x: Int, y: Int): Float? {
        val container = revealContainer ?: return null
        val dx = max(x, container.width - x)
        val dy = max(y, container.height - y)
        return hypot(dx.toDouble(), dy.toDouble()).toFloat()
    }

    /**
     * Fades from the primary colour that showProgress applied back to the note's theme colour.
     */
    private fun postDelayedColorTransition(duration: Int, delay: Int) {
        handler.postDelayed({
            animateBackgroundColor(ColorPalette.getPrimaryColor(activity), presenter.getThemeColor(), duration)
        }, delay.toLong())
    }

    /**
     * Waits 100 ms so the new text is laid out and tall enough before scrolling; nothing is
     * scheduled when the saved offset is 0.
     */
    private fun scheduleScrollRestore() {
        if (pendingScrollY > 0) {
            handler.postDelayed({ restoreScrollPosition() }, 100)
        }
    }

    private fun restoreScrollPosition() {
        scrollView?.scrollTo(0, pendingScrollY)
        pendingScrollY = 0
    }

    /**
     * Both paths highlight matches and turn the result into a fraction of the content height. For
     * text, the value returned by highlightEditText is divided by the text length; for a
     * checklist, highlightItems returns the fraction itself.
     */
    private fun scrollToSearchMatch(searchText: String?) {
        val v = contentView ?: return

        if (v is EditText) {
            val ratio: Double =
                formatHelper.highlightEditText(v, searchText).toDouble() / v.text.toString().length
            scrollToCursor(v, ratio, 200)
        } else {
            val ratio = formatHelper.highlightItems(v as ChecklistGroup, searchText)
            scrollToCursor(v, ratio, 200)
        }
    }

    private fun scrollToSearchQuery() {
        scrollToSearchMatch(searchQuery)
    }

    /**
     * A negative ratio means no scroll. Otherwise it scrolls to the match minus offset, e.g.
     * height 2000 and ratio 0.5 give 1000 and a scroll to 800. Positions at or under the offset
     * scroll to the top, e.g. ratio 0.05 gives 100 and a scroll to 0.
     */
    private fun scrollToCursor(v: View, ratio: Double, offset: Int) {
        if (ratio >= 0) {
            val cursorHeight = (v.height * ratio).toInt()
            if (cursorHeight > offset) {
                scrollView?.smoothScrollTo(0, cursorHeight - offset)
            } else {
                scrollView?.smoothScrollTo(0, 0)
            }
        }
    }

    private fun focusContentField() {
        contentView?.requestFocus()
        val content = contentView
        if (content is EditText) {
            content.showKeyboard()
        }
    }

    private fun clearFocusByTimer() {
        scrollView?.clearFocus()
    }

    /**
     * Change events are ignored while the text is read, so the checklist's own change listener,
     * which calls this method, does not fire during the read.
     */
    private fun saveChecklistContent() {
        val checklist = checklistView ?: return
        if (!isChecklistMode()) return
        checklist.setIgnoreChanges(true)
        checklist.getText()?.let { presenter.setNoteContent(it, 0) }
        checklist.setIgnoreChanges(false)
    }

    /**
     * One shared instance, so removeCallbacks can cancel a pending clear when the keyboard
     * reopens.
     */
    private val clearFocusTask = Runnable { clearFocusByTimer() }

    private fun onKeyboardOpened() {
        Log.d(logTag, "keyboard opened")
        handler.removeCallbacks(clearFocusTask)
    }

    /**
     * Focus is cleared 200 ms after the keyboard closes unless the keyboard reopens first; devices
     * flagged by DeviceInfo.isKnownProblemDevice skip this.
     */
    private fun onKeyboardClosed() {
        Log.d(logTag, "keyboard closed")
        if (DeviceInfo.isKnownProblemDevice()) return
        handler.removeCallbacks(clearFocusTask)
        handler.postDelayed(clearFocusTask, 200)
    }

    /**
     * Only phones in landscape hide the bottom bar while the keyboard is up; portrait screens and
     * tablets always keep it.
     */
    private fun setBottomBarVisible(isKeyboardVisible: Boolean) {
        if (isPortrait() || requireContext().isTablet()) return
        bottomBar?.visibility = if (isKeyboardVisible) View.GONE else View.VISIBLE
    }

    /**
     * Sets both containers together and updates the toggle's label and arrow icon to match.
     */
    private fun setAttachmentsVisible(isVisible: Boolean) {
        val toggleText: TextView? = rootView?.findViewById(2131297342)
        val toggleIcon: ImageView? = rootView?.findViewById(2131296751)
        if (isVisible) {
            imagesGrid?.visibility = View.VISIBLE
            recordingsContainer?.visibility = View.VISIBLE
            toggleText?.text = getString(2131820644)
            toggleIcon?.setImageResource(2131230968)
        } else {
            imagesGrid?.visibility = View.GONE
            recordingsContainer?.visibility = View.GONE
            toggleText?.text = getString(2131820645)
            toggleIcon?.setImageResource(2131230963)
        }
    }

    private val colorChangeListener = object : ColorPickerDialog.ColorSelectedListener {
        override fun onColorSelected(color: Int) {
            presenter.setNoteColor(color)
            analytics.logNoteColorChanged()
        }

    }

    private val reminderListener = object : ReminderDialogFragment.ReminderListener {
        override fun onReminderRemoved() {
            presenter.removeReminder()
        }

        override fun onReminderSet(reminder: Category) {
            setReminderFromDialog(reminder)
        }

    }

    /**
     * The first move shows a snackbar whose action opens general settings and then turns that hint
     * off; later moves show the folder name instead.
     */
    private val folderListener = object : FolderPickerDialog.FolderSelectionListener {
        override fun onFolderSelected(folder: TimedItem?) {
            folder?.let {
                presenter.setNoteReminderTime(it.id)
                if (prefManager.isShowFolderedNotesHint()) {
                    showSnackbar(getString(2131821044)) { openGeneralSettings() }
                    prefManager.hideFolderedNotesHint()
                } else {
                    showMessage(getString(2131821053, it.name))
                }
                analytics.logNoteMovedToFolder()
            }
        }

        override fun onFolderDeleted() {
            // -1L is passed when the folder is deleted.
            presenter.setNoteReminderTime(-1L)
            showMessage(getString(2131821052))
        }

        override fun onFolderCreated(name: String) {
            presenter.renameNote(name)
        }

    }

    /**
     * setDuration(5000) overrides LENGTH_LONG, so the snackbar stays for 5 seconds.
     */
    private fun showSnackbar(text: String, action: () -> Unit) {
        Snackbar.make(
            requireActivity().findViewById<View>(android.R.id.content).rootView,
            Html.fromHtml("<font color=\"#ffffff\">$text</font>"),
            Snackbar.LENGTH_LONG)
                .setDuration(5000)
                .setAction(2131820627) { action() }
                .show()
    }

    private val recordingListener = object : RecordingDialogFragment.RecordingCallback {
        override fun onRecordingSaved(fileName: String, duration: Int) {
            presenter.attachRecording(fileName, duration)
        }

    }

    /**
     * Must be implemented by the hosting activity; onAttach enforces this with a cast.
     */
    interface Host {
        fun requestBack()
        fun onReturnToScreen()
        fun onNoteBackPressed()
        fun goBack()
        fun onFinish()
        fun setNavigationEnabled(enabled: Boolean)
        fun showMessage(message: String)
        fun refreshLabels()
    }

    interface Callback {
        fun onDone()
    }

    companion object {

        private val logTag = "TAGG : " + EditNoteFragment::class.java.simpleName

        private const val noteIdKey = "note_id"
        private const val changeColorTagKey = "change_color_tag"
        private const val exportNoteTagKey = "export_note_tag"
        private const val setReminderDialogTagKey = "set_reminder_dialog_tag"
        private const val moveToFolderDialogTagKey = "move_to_folder_dialog_tag"
        private const val recordingDialogTagKey = "recording_dialog_tag"

        private const val noteColorKey = "note_color"
        private const val isNewReminderKey = "is_new_reminder"
        private const val selectedLabelKey = "selected_label"
        private const val openedFolderKey = "opened_folder"

        private const val presenterStateKey = "presenter_state"

        private const val scrollPositionKey = "scroll_position"
        private const val searchQueryKey = "search_query"
        private const val tmpShareFileKey = "tmp_share_file"
        private const val imageFilePathKey = "image_file_path"

        private const val notesAmountKey = "notes_amount"

        /**
         * Reveal timings in milliseconds; the slow and fast values are exposed through the getters
         * below.
         */
        private const val revealDurationSlow = 350
        private const val revealDurationFast = 300
        private const val revealDurationNormal = 300
        private const val revealOutDuration = 300
        private const val revealOutDelay = 300

        private const val focusDelay = 250

        /**
         * Request codes for activity results; each must differ from the others and from 456, which
         * the label editor uses.
         */
        private const val refreshRequestCode = 89
        private const val galleryRequestCode = 178
        private const val cameraRequestCode = 354
        private const val imagesGalleryRequestCode = 909
        private const val chooserRequestCode = 604

        fun getRevealDurationSlow(): Int = revealDurationSlow

        fun getRevealDurationFast(): Int = revealDurationFast

        /**
         * Builds the arguments read by setUpComponent, showNewReminderIfRequested,
         * addLabelFromArguments and getNotesAmount; a null label or folder is stored as null and
         * simply skipped when read.
         */
        fun newInstance(
            noteId: Long,
            noteColor: Int,
            isNewReminder: Boolean,
            selectedLabel: ItemRecord?,
            openedFolder: TimedItem?,
            notesAmount: Int = 0
        ): EditNoteFragment {

            val args = Bundle()
            args.putLong(noteIdKey, noteId)
            args.putInt(noteColorKey, noteColor)
            args.putBoolean(isNewReminderKey, isNewReminder)
            args.putParcelable(selectedLabelKey, selectedLabel)
            args.putParcelable(openedFolderKey, openedFolder)
            args.putInt(notesAmountKey, notesAmount)

            val fragment = EditNoteFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
