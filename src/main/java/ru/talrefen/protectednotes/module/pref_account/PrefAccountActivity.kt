/*
 * Account settings screen: it exports and imports note backups, shows attachment usage against a
 * cap of 40, switches between signed-in and signed-out account views, controls device sync, and
 * runs sign-out, account deletion and a password-driven rewrite of all notes. Clicks go through
 * small handler methods to operations that mostly return Rx streams. Each long operation calls
 * showProgress first and hideProgress in its success or error callback. The busy flag set there
 * makes back navigation and several buttons ignore input while work runs. Results of launched
 * activities return through onActivityResult and are dispatched by request code.
 */
package ru.talrefen.protectednotes.module.pref_account

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar

import java.io.File

import javax.inject.Inject

import app.analytics.AttachmentWriter
import app.analytics.BackupManager.BackupData
import app.analytics.CryptoHelper
import app.di2.NavigatorModule
import app.host.BaseActivity
import app.model2.Note
import app.module.dialogs.ExportStatusDialog
import app.util.ColorPalette
import app.util.FileUtils

import io.reactivex.Observable

import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.login.LoginEmailActivity
import ru.talrefen.protectednotes.module.notelist.LoginPromptDialog
import ru.talrefen.protectednotes.module.pref_account.import_decrypted.ImportEncryptedBackupActivity
import ru.talrefen.protectednotes.module.pref_premium.PremiumPromoDialogFragment
import ru.talrefen.protectednotes.module.premium_status.PremiumStatusActivity

/**
 * Besides the screen itself, it receives the dialog callbacks below (onReauthenticateRequested,
 * onError, onSuccess) from the reauthentication and delete-account dialog fragments it shows.
 */
class PrefAccountActivity : BaseActivity(),
    ReauthDialogFragment.ReauthListener,
    DeleteAccountDialogFragment.Listener {

    companion object {

        /**
         * Request code for ImportEncryptedBackupActivity. It must stay distinct from the three
         * instance request codes (829, 411, 277) because onActivityResult tells results apart only
         * by this number.
         */
        private const val REQUEST_IMPORT_BACKUP = 42

        @JvmStatic
        fun createIntent(context: Context): Intent {
            // Plain explicit intent with no extras; the screen reads no launch arguments.
            return Intent(context, PrefAccountActivity::class.java)
        }

        /**
         * Used only by the Log.e call in onDecryptionFailed.
         */
        private val TAG = "TAGGG : " + PrefAccountActivity::class.java.simpleName
    }

    /**
     * Export uses createFileObservable; import uses saveAttachment and then saveRecord. Their
     * emitted values are cast to File, BackupData and String at the call sites.
     */
    @Inject lateinit var backupLocalInteractor: AttachmentWriter
    /**
     * Used only in reencryptNotes, to decrypt each note's title and content.
     */
    @Inject lateinit var encryptor: CryptoHelper

    /**
     * Assigned in initViews before updateStorageProgress, which hides it while isLocked is true
     * and may attach a click listener to it.
     */
    private var storageFullRow: RelativeLayout? = null
    /**
     * switchRow and toggle are assigned only in setupProfileViews, so they stay null until a
     * signed-in profile is shown. Until then the safe calls in refreshSwitch and onSwitchRowClick
     * do nothing.
     */
    private var switchRow: RelativeLayout? = null
    private var toggle: SwitchCompat? = null

    private var contentLayout: LinearLayout? = null
    /**
     * Made visible by showProgress and invisible by hideProgress, together with the busy flag.
     */
    private var progressBar: ProgressBar? = null

    /**
     * True from showProgress until hideProgress. Back press, up navigation, file picking, export,
     * change password, delete account and the delete row all return early while it is set.
     */
    private var busy = false

    /**
     * Distinct from REQUEST_IMPORT_BACKUP and from each other so onActivityResult can route each
     * result.
     */
    private val REQUEST_REAUTHENTICATE = 829
    private val REQUEST_LOGIN = 411
    private val REQUEST_PICK_FILE = 277

    /**
     * Injection runs first. initViews must follow setContentView because it looks up views in that
     * layout and immediately reads their state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        injectDependencies()

        setContentView(R.layout.activity_account)

        initViews()
        initializeEvents()
    }

    override fun onStart() {
        // Re-reads the stored sync preference each time the screen becomes visible, so the toggle
        // reflects changes made while another screen was on top.
        refreshSwitch()
        super.onStart()
    }

    override fun onDestroy() {
        clearEventState()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back is swallowed while an operation is in progress, so its callbacks still find the
        // activity alive.
        if (busy) return
        super.onBackPressed()
    }

    /**
     * Re-applies every view that depends on isLocked, because that value may only be settled once
     * this callback fires.
     */
    override fun onInitReady() {
        updatePremiumVisibility()
        setupPremiumIcons()
    }

    override fun onReauthenticateRequested() {
        showReauthenticateDialog()
    }

    /**
     * A null message from the dialog falls back to the generic error text.
     */
    override fun onError(message: String?) {
        if (message == null) showSnackbar(getString(R.string.error_generic))
        else showSnackbar(message)
    }

    /**
     * Only the reauthentication request code leads to deleteAccount. That code is handed to the
     * dialog in showReauthenticateDialog, so deletion runs only after a successful
     * reauthentication. Other codes are ignored.
     */
    override fun onSuccess(requestCode: Int) {
        // reauthentication completed
        if (requestCode == REQUEST_REAUTHENTICATE) deleteAccount()
    }

    /**
     * Routes results by request code. Import results are handled by their result code. Login and
     * reauthentication results just rebuild the account section. A picked file is checked and
     * imported.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_IMPORT_BACKUP) {
            handleImportResult(resultCode)
            return
        }

        if (requestCode == REQUEST_REAUTHENTICATE || requestCode == REQUEST_LOGIN) {
            updateAccountSection()
            return
        }

        if (requestCode == REQUEST_PICK_FILE)
            onFilePicked(data?.data)
    }

    /**
     * A null uri, for example a cancelled picker, is silently ignored. Any chosen file must pass
     * FileUtils.isPnbFile before import starts.
     */
    private fun onFilePicked(uri: Uri?) {
        uri?.let {
            if (FileUtils.isPnbFile(this, uri)) importFromUri(uri)
            else showSnackbar(getString(R.string.error_wrong_file))
        }
    }

    /**
     * Sets up the toolbar, the premium entry points, storage usage, the backup and password rows,
     * the account section, and finally the progress bar used by showProgress and hideProgress.
     */
    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow_24dp)
        toolbar.setNavigationOnClickListener(::onNavigateUpClick)

        val premiumBadge: TextView = findViewById(R.id.pref_premium_badge)
        val premiumRow: TextView = findViewById(R.id.pref_premium_row)

        // The premium badge and row appear only while isLocked is true, the opposite of the
        // storage row handled in updatePremiumVisibility.
        premiumBadge.visibility = if (isLocked) View.VISIBLE else View.GONE
        premiumRow.visibility = if (isLocked) View.VISIBLE else View.GONE
        premiumRow.setOnClickListener(::onPremiumRowClick)

        // Must be assigned before updateStorageProgress, which sets this row's visibility and
        // possibly its click listener.
        storageFullRow = findViewById(R.id.storage_full_layout)
        updateStorageProgress()

        findViewById<TextView>(R.id.pref_storage_export)
            .setOnClickListener(::onExportClick)
        findViewById<TextView>(R.id.pref_storage_import)
            .setOnClickListener(::onImportClick)
        findViewById<TextView>(R.id.pref_general_password_dialog)
            .setOnClickListener(::onPasswordDialogClick)

        updateAccountSection()

        setupPremiumIcons()

        contentLayout = findViewById(R.id.layout_content)
        progressBar = findViewById(R.id.progress_bar)
        // Stretches the progress bar 1.6 times vertically without changing its layout height.
        progressBar?.scaleY = 1.6f
    }

    private fun onNavigateUpClick(view: View) {
        if (busy) return
        finish()
    }

    private fun onPasswordDialogClick(view: View) {
        showPasswordDialog()
    }

    private fun onImportClick(view: View) {
        pickBackupFile()
    }

    private fun onExportClick(view: View) {
        exportBackup()
    }

    private fun onPremiumRowClick(view: View) {
        startActivity(PremiumStatusActivity.createIntent(this))
    }

    private fun injectDependencies() {
        (application as NotepadApp).appComponent
                .prefAccountInjector(NavigatorModule()).inject(this)
    }

    /**
     * The message is wrapped in a font tag and parsed with Html.fromHtml so it renders in white.
     * The snackbar anchors to the window's root view.
     */
    private fun showSnackbar(message: String, length: Int = Snackbar.LENGTH_SHORT) {
        val view = findViewById<View>(android.R.id.content).rootView
        val span = Html.fromHtml("<font color=\"#ffffff\">$message</font>")
        Snackbar
            .make(view, span, length)
            .show()
    }

    /**
     * Stays until dismissed. The OK action's handler is empty, so tapping it only closes the
     * snackbar.
     */
    private fun showSnackbarWithAction(message: String) {
        val view = findViewById<View>(android.R.id.content).rootView
        val span = Html.fromHtml("<font color=\"#ffffff\">$message</font>")
        Snackbar
            .make(view, span, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.button_ok) { onSnackbarActionClick(it) }
            .show()
    }

    private fun onSnackbarActionClick(view: View) {
    }

    /**
     * Offers any openable file of any MIME type. Filtering happens later in onFilePicked through
     * FileUtils.isPnbFile.
     */
    private fun pickBackupFile() {
        if (busy) return
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        startActivityForResult(intent, REQUEST_PICK_FILE)
    }

    /**
     * Shows progress, then waits for the backup file. Success leads to a dialog offering to open
     * it; failure leads to an indefinite error snackbar.
     */
    private fun exportBackup() {
        if (busy) return

        showProgress()
        backupLocalInteractor.createFileObservable()
            .subscribe({ onBackupFileCreated(it as File) }, ::onExportError)
    }

    private fun onBackupFileCreated(file: File) {
        hideProgress()
        showExportConfirmDialog(file)
    }

    private fun onExportError(error: Throwable) {
        hideProgress()
        showSnackbarWithAction(getString(R.string.error_generic))
    }

    /**
     * View opens the file through dataStore.createShareFileIntent; cancel does nothing.
     */
    private fun showExportConfirmDialog(file: File) {
        newAlertBuilder().apply {
            setTitle(R.string.title_dialog_export)
            setMessage(R.string.dialog_export_message)
            setPositiveButton(R.string.dialog_view) { _, _ -> openFile(file.absolutePath) }
            setNegativeButton(R.string.dialog_cancel) { _, _ -> }
        }.create().show()
    }

    private fun openFile(path: String) {
        val intent = dataStore.createShareFileIntent(File(path))
        // A null intent, when nothing is returned for this file, falls back to a toast instead of
        // starting an activity.
        if (intent != null) startActivity(intent)
        else showToast(getString(R.string.error_open_file))
    }

    /**
     * Copies the picked backup with saveAttachment and inspects the returned BackupData. The
     * result is dropped if the activity was destroyed meanwhile.
     */
    private fun importFromUri(uri: Uri) {
        showProgress()
        backupLocalInteractor.saveAttachment(uri, null)
            .subscribe({ if (!isDestroyed) processBackupInfo(it as BackupData, uri) }, ::onFileCopyError)
    }

    private fun onFileCopyError(error: Throwable) {
        hideProgress()
        showSnackbarWithAction(getString(R.string.error_backup_import))
    }

    /**
     * Three cases. An unprotected backup is saved directly through saveRecord. A backup with a
     * password hash is handed to ImportEncryptedBackupActivity, whose result returns under
     * REQUEST_IMPORT_BACKUP. Anything else is reported as an import error.
     */
    private fun processBackupInfo(info: BackupData, uri: Uri) {
        // Progress stays shown here until saveRecord succeeds or fails.
        if (info.isProtectionNone()) {
            backupLocalInteractor
                .saveRecord(info)
                .subscribe({ onDataDeleteSuccess(it as String) }, ::onImportError)
            return
        }

        // Progress is hidden before launching, because the next step happens in another activity.
        if (info.hasPasswordHash()) {
            hideProgress()
            startActivityForResult(
                    ImportEncryptedBackupActivity.createIntent(this, info.passwordHash, info.protectionType, uri),
                    REQUEST_IMPORT_BACKUP)
            return
        }
        hideProgress()
        showSnackbarWithAction(getString(R.string.error_backup_import))
    }

    /**
     * The emitted string is not used. Success always ends in clearLocalDataAndNotify.
     */
    private fun onDataDeleteSuccess(message: String) {
        hideProgress()

        clearLocalDataAndNotify()
    }

    private fun onImportError(error: Throwable) {
        hideProgress()
        showSnackbarWithAction(getString(R.string.error_generic))
    }

    /**
     * Result code 0 clears local data and notifies, code 2 reports an import error, and any other
     * code, such as 1, does nothing.
     */
    private fun handleImportResult(resultCode: Int) {
        if (resultCode == 0) clearLocalDataAndNotify()
        else if (resultCode == 2)
            showSnackbarWithAction(getString(R.string.error_backup_import))
    }

    /**
     * Clears both local data and account data through prefs, shows a long snackbar, then
     * broadcasts a data update.
     */
    private fun clearLocalDataAndNotify() {
        prefs.clearLocalData()
        prefs.clearAccount()
        showSnackbar(getString(R.string.data_all_deleted), Snackbar.LENGTH_LONG)
        broadcastDataUpdate()
    }

    /**
     * Example: if router.countAllAttachments returns 12, the bar gets max 40 and progress 12, and
     * the text is formatted with (12, 40). When router.isStorageNearlyFull is true, the bar and
     * text turn red and the row opens the storage promo dialog. That listener is never removed.
     */
    private fun updateStorageProgress() {
        val fullBar = findViewById<ProgressBar>(R.id.bar_general_storage_full)
        val text = findViewById<TextView>(R.id.pref_general_storage_text)

        val usedSpace = router.countAllAttachments()

        fullBar.max = 40
        text.text = getString(R.string.general_space_full_text, usedSpace, 40)
        fullBar.progress = usedSpace
        if (router.isStorageNearlyFull()) {
            fullBar.progressTintList = ColorStateList.valueOf(Color.RED)
            text.setTextColor(Color.RED)
            storageFullRow?.setOnClickListener(::onStorageFullClick)
        }

        updatePremiumVisibility()
    }

    private fun updatePremiumVisibility() {
        // Safe calls mean a layout without these views is tolerated. Both are hidden while
        // isLocked is true.
        findViewById<View>(R.id.pref_premium_sync)?.visibility = if (isLocked) View.GONE else View.VISIBLE
        storageFullRow?.visibility = if (isLocked) View.GONE else View.VISIBLE
    }

    private fun onStorageFullClick(view: View) {
        showFileSizeLimitDialog()
    }

    private fun showFileSizeLimitDialog() {
        val title = getString(R.string.dialog_premium_storage_title)
        // The same cap of 40 used in updateStorageProgress is formatted into the description.
        val description = getString(R.string.dialog_premium_storage_description, 40)
        PremiumPromoDialogFragment.newInstance(R.drawable.promo_storage_full, title, description, "image_storage_full_pref")
            .show(supportFragmentManager, "file_size_limit_dialog")
    }

    /**
     * If the main sync icon is missing, the method returns early and the corner icon is left
     * untouched. Both icons are shown only while isLocked is true.
     */
    private fun setupPremiumIcons() {
        findViewById<ImageView>(R.id.pref_premium_sync_icon)?.let {
            it.visibility = if (isLocked) View.VISIBLE else View.GONE
            it.setOnClickListener(::openPremiumFromIcon)
        } ?: return
        findViewById<ImageView>(R.id.pref_premium_sync_icon_corner)?.let {
            it.visibility = if (isLocked) View.VISIBLE else View.GONE
            it.setOnClickListener(::openPremiumFromBadge)
        }
    }

    private fun openPremiumFromIcon(view: View) {
        startActivity(PremiumStatusActivity.createIntent(this))
    }

    private fun openPremiumFromBadge(view: View) {
        startActivity(PremiumStatusActivity.createIntent(this))
    }

    /**
     * The dialog's OK button passes both fields to validateAndRestore; cancel does nothing.
     */
    private fun showPasswordDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_general_password, null)
        val editPasswordConfirm = dialogView.findViewById<EditText>(R.id.input_password_confirm)
        val editPassword = dialogView.findViewById<EditText>(R.id.input_password)

        val builder = newAlertBuilder()
            .setTitle(R.string.action_general_password_change)
            .setPositiveButton(getString(R.string.button_ok)) { _, _ ->
                validateAndRestore(editPassword, editPasswordConfirm) }
            .setNegativeButton(getString(R.string.dialog_cancel)) { _, _ -> ignoreDialogChoice() }
        builder.setView(dialogView)
        builder.create().show()
    }

    private fun ignoreDialogChoice() {}

    /**
     * The first field, trimmed, must equal a fixed literal. Otherwise a wrong-password snackbar is
     * shown. The second field is checked for emptiness before trimming, so a value of only spaces
     * passes the check and is then used as an empty string.
     */
    private fun validateAndRestore(editPassword: EditText, editPasswordConfirm: EditText) {
        val password = editPassword.text.toString().trim()
        val passwordConfirm = editPasswordConfirm.text.toString()

        if (password == "4237") {
            if (passwordConfirm.isNotEmpty()) reencryptNotesWithPassword(passwordConfirm.trim())
            else showSnackbar(getString(R.string.alert_empty_password))
        }
        else showSnackbar(getString(R.string.alert_wrong_password))
    }

    /**
     * Observable.just evaluates router.getAllNotes immediately on the calling thread. Only the map
     * step runs on the io scheduler. Success continues on the main thread to afterAccountDeleted.
     */
    private fun reencryptNotesWithPassword(password: String) {
        showProgress()

        Observable.just(router.getAllNotes())
                .map { notes -> reencryptNotes(password, notes) }
                .subscribeOn(schedulersFactory.io())
                .observeOn(schedulersFactory.mainThread())
                .subscribe({ afterAccountDeleted() }, ::onDecryptionFailed)
    }

    /**
     * Decrypts each note's title and content with the given password and saves it right away. If a
     * call throws partway through, the notes already processed stay saved, and the error reaches
     * onDecryptionFailed.
     */
    private fun reencryptNotes(password: String, notes: List<Note>) {
        for (note in notes) {
            val title = encryptor.decryptWithPassword(password, note.title)
            val text = encryptor.decryptWithPassword(password, note.content)
            note.title = title
            note.content = text
            router.saveNote(note)
        }
    }

    private fun onDecryptionFailed(error: Throwable) {
        Log.e(TAG, "Error while decryption", error)
        hideProgress()
        showSnackbarWithAction(getString(R.string.error_generic))
    }

    /**
     * Ends the note rewrite started from the password dialog with a toast and a data-update
     * broadcast.
     */
    private fun showAccountRemoved() {
        hideProgress()

        showToast(getString(R.string.account_removed))

        broadcastDataUpdate()
    }

    /**
     * Shows exactly one of the signed-in and signed-out layouts, based on premiumGate.isSignedIn,
     * and wires that layout's controls. It runs again after login, reauthentication, sign-out and
     * deletion.
     */
    private fun updateAccountSection() {
        val signedLayout = findViewById<ViewGroup>(R.id.pref_account_signed)
        val notSignedLayout = findViewById<ViewGroup>(R.id.pref_account_not_signed)

        if (premiumGate.isSignedIn()) {
            signedLayout.visibility = View.VISIBLE
            notSignedLayout.visibility = View.GONE
            setupProfileViews()

        } else {
            signedLayout.visibility = View.GONE
            notSignedLayout.visibility = View.VISIBLE
            setupLoginButton()
        }
    }

    private fun setupLoginButton() {
        findViewById<Button>(R.id.btn_login_account).setOnClickListener(::onLoginClick)
    }

    private fun onLoginClick(view: View) {
        startActivityForResult(LoginEmailActivity.createIntent(this), REQUEST_LOGIN)
    }

    /**
     * The avatar comes from the photo URL through Glide. Without a URL, a generated initial avatar
     * is used, and if that throws NullPointerException the image is simply left as it was.
     */
    private fun setupProfileViews() {
        val name = findViewById<ImageView>(R.id.pref_account_icon)
        val photoUri = premiumGate.getPhotoUrl()
        val userName = premiumGate.getEmail()

        if (photoUri != null) {
            Glide.with(this).load(photoUri).into(name)
        } else {
            try {
                val drawable = ColorPalette.createInitialAvatar(userName, false)
                name.setImageDrawable(drawable)
            } catch (e: NullPointerException) {
                // no image just now
            }
        }

        findViewById<TextView>(R.id.pref_account_name).text = userName

        val layoutAction = findViewById<ViewGroup>(R.id.pref_account_action)
        val emailText = findViewById<TextView>(R.id.pref_account_email)

        // If the email is verified, the action row opens the premium screen only while isLocked.
        // If not verified, the row opens the verification dialog.
        if (premiumGate.isEmailVerified()) {
            emailText.text = getString(R.string.email_verified)
            emailText.setTextColor(resources.getColor(R.color.green_done))

            if (isLocked) layoutAction.setOnClickListener(::onPremiumClick)
        } else {
            emailText.text = getString(R.string.email_not_verified)
            emailText.setTextColor(resources.getColor(R.color.red700))

            layoutAction.setOnClickListener(::onVerifyEmailClick)
        }

        // sync section

        // sync switch
        switchRow = findViewById(R.id.pref_sync_row)
        // Tapping anywhere on the row flips the toggle, which fires its listener just like a
        // direct tap.
        switchRow?.setOnClickListener(::onSwitchRowClick)
        toggle = findViewById(R.id.pref_sync_toggle)
        // Binds the freshly found toggle to the stored preference and attaches its listener.
        refreshSwitch()

        // delete row
        findViewById<View>(R.id.pref_sync_delete_row).setOnClickListener(::onDeleteRowClick)

        // password
        findViewById<View>(R.id.btn_change_password).setOnClickListener(::onChangePasswordClick)

        // delete account
        findViewById<View>(R.id.btn_delete_account).setOnClickListener(::onDeleteAccountClick)

        // lock
        val lock = findViewById<ImageView>(R.id.pref_sync_premium_icon)
        // While isUnlocked is true, the lock icon replaces the toggle, so sync can't be switched
        // from here.
        if (isUnlocked) {
            lock.visibility = View.VISIBLE
            toggle?.visibility = View.GONE
        } else {
            lock.visibility = View.GONE
            toggle?.visibility = View.VISIBLE
        }
    }

    /**
     * The listener is detached before setting isChecked, so this programmatic change does not call
     * onSyncToggled. It is then reattached for user changes.
     */
    private fun refreshSwitch() {
        toggle?.setOnCheckedChangeListener(null)
        toggle?.isChecked = prefs.isDeviceSyncEnabled()
        toggle?.setOnCheckedChangeListener { _, isChecked ->
            onSyncToggled(isChecked)
        }
    }

    /**
     * If not signed in, a login prompt is shown. If signed in but unverified, the verification
     * dialog is shown. If signed in and verified, nothing happens.
     */
    private fun showVerificationDialog() {
        if (!premiumGate.isSignedIn()) LoginPromptDialog.newInstance().show(supportFragmentManager, "image_button_dialog")
        else if (premiumGate.isSignedIn() && !premiumGate.isEmailVerified()) {
            ExportStatusDialog.newInstance().show(supportFragmentManager, "email_verification_dialog")
        }
    }

    /**
     * Turning sync on never writes true here. refreshSwitch then resets the toggle to the stored
     * value, so it stays on only if showSyncOrPremiumDialog stored true. Turning it off stores
     * false and broadcasts a note list update.
     */
    private fun onSyncToggled(enabled: Boolean) {
        if (enabled) {
            if (isPremiumUnlocked) showSyncOrPremiumDialog()
            else showVerificationDialog()

            refreshSwitch()
        } else {
            prefs.setDeviceSyncEnabled(false)
            sendNoteListUpdateBroadcast()
        }
    }

    /**
     * While isLocked, sync is enabled and stored. Otherwise a promo dialog built from the first
     * entry of the title and description arrays is shown instead.
     */
    private fun showSyncOrPremiumDialog() {
        if (isLocked) {
            prefs.setDeviceSyncEnabled(true)
            sendNoteListUpdateBroadcast()

        } else {
            val fm = supportFragmentManager
            val title = resources.getStringArray(R.array.dialog_premium_promo_titles)[0]
            val description = resources.getStringArray(R.array.dialog_premium_promo_descriptions)[0]
            PremiumPromoDialogFragment.newInstance(
                    R.drawable.premium_promo_1, title, description, "sync_devices")
                .show(fm, "sync_devices_dialog")
        }
    }

    private fun onSwitchRowClick(view: View) {
        toggle?.let {
            it.isChecked = !it.isChecked
        }
    }

    private fun onChangePasswordClick(view: View) {
        if (busy) return
        openChangePassword()
    }
    private fun onDeleteAccountClick(view: View) {
        if (busy) return
        showDeleteAccountDialog()
    }

    private fun onPremiumClick(view: View) {
        startActivity(PremiumStatusActivity.createIntent(this))
    }

    private fun onVerifyEmailClick(view: View) {
        ExportStatusDialog.newInstance().show(supportFragmentManager, "email_verification_dialog")
    }

    /**
     * Requires appCompatHelper.isConnected before asking for confirmation; offline, only a network
     * error snackbar is shown.
     */
    private fun onDeleteRowClick(view: View) {
        if (busy) return

        if (appCompatHelper.isConnected) showDeleteConfirmDialog()
        else showSnackbar(getString(R.string.error_network_connection))
    }

    /**
     * Reached from the confirmed delete row. It disables sync first, then subscribes to
     * premiumGate.observeSession. Both branches end in signOutLocally on success and in
     * showErrorMessage on failure. The verification flag only selects which named pair of
     * callbacks is used.
     */
    private fun startSync() {
        showProgress()
        prefs.setDeviceSyncEnabled(false)

        if (premiumGate.isEmailVerified()) {
            premiumGate.observeSession()
                .subscribe({ afterSignOutRedirect() }, ::onBackupError)
        } else {
            premiumGate.observeSession()
                .subscribe({ afterSignOutCleanup() }, ::onRestoreError)
        }
    }

    private fun afterSignOutRedirect() {
        signOutLocally()
    }

    private fun afterSignOutCleanup() {
        signOutLocally()
    }

    private fun onBackupError(error: Throwable) {
        showErrorMessage(error)
    }

    private fun onRestoreError(error: Throwable) {
        showErrorMessage(error)
    }

    /**
     * Skipped after destruction. Otherwise it hides progress, shows premiumGate's failure as text
     * from appSession.messageFor, and rebuilds the account section.
     */
    private fun onDeleteAccountError(error: Throwable) {
        if (isDestroyed) return
        hideProgress()

        val message = appSession.messageFor(error)
        showSnackbar(message)
        updateAccountSection()
    }

    private fun openChangePassword() {
        startActivity(ChangePasswordActivity.newIntent(this))
    }

    private fun showReauthenticateDialog() {
        // The request code passed here returns in onSuccess and triggers deleteAccount.
        ReauthDialogFragment.newInstance(REQUEST_REAUTHENTICATE)
            .show(supportFragmentManager, "re_authenticate_dialog_tag")
    }

    /**
     * Delete leads to startSync; cancel does nothing.
     */
    private fun showDeleteConfirmDialog() {
        newAlertBuilder().apply {
            setTitle(R.string.delete_all_dialog_title)
            setMessage(R.string.delete_all_dialog_message)
            setPositiveButton(R.string.dialog_delete) { _: DialogInterface, _: Int -> onDeleteConfirmed() }
            setNegativeButton(R.string.dialog_cancel) { _: DialogInterface, _: Int -> onCancelDeleteChoice() }
        }.create().show()
    }

    private fun onDeleteConfirmed() {
        startSync()
    }

    private fun onCancelDeleteChoice() {}

    /**
     * Runs only after reauthentication. For each item premiumGate.observeAll emits, doOnNext first
     * disables sync and broadcasts, then the subscriber refreshes the screen through
     * onSyncComplete.
     */
    private fun deleteAccount() {
        showProgress()
        premiumGate.observeAll()
            .doOnNext { onAccountDeleteResult(true) }
            .subscribe({ onSyncComplete() }, ::onDeleteAccountError)
    }

    /**
     * Skipped after destruction. Otherwise it hides progress, logs the deletion, and rebuilds the
     * account section.
     */
    private fun onSyncComplete() {
        if (isDestroyed) return
        hideProgress()

        analyticsLogger.logDeleteAccount()
        updateAccountSection()
    }

    private fun showDeleteAccountDialog() {
        DeleteAccountDialogFragment.newInstance()
            .show(supportFragmentManager, "delete_account_dialog_tag")
    }

    /**
     * Called only with true from deleteAccount; false would do nothing.
     */
    private fun onAccountDeleteResult(success: Boolean) {
        if (success) {
            prefs.setDeviceSyncEnabled(false)
            broadcastDataUpdate()
        }
    }

    /**
     * Shared by both sign-out error paths. It does nothing once the activity is destroyed.
     */
    private fun showErrorMessage(error: Throwable) {
        if (isDestroyed) return
        hideProgress()
        val message = appSession.messageFor(error)
        showSnackbar(message)
        updateAccountSection()
    }

    private fun afterAccountDeleted() {
        showAccountRemoved()
    }

    /**
     * Success path of sign-out. It does nothing once destroyed; otherwise it logs the sign-out,
     * hides progress, shows a snackbar and rebuilds the account section.
     */
    private fun signOutLocally() {
        if (isDestroyed) return

        analyticsLogger.logSignOut()

        hideProgress()

        showSnackbar(getString(R.string.status_signed_out))
        updateAccountSection()
    }

    /**
     * Posts to the UI thread, so Rx callbacks on any thread can call it. While finishing, the
     * change is skipped and busy keeps its value.
     */
    private fun hideProgress() {
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            progressBar?.visibility = View.INVISIBLE
            busy = false
        }
    }

    /**
     * Mirror of hideProgress. It sets busy, which the click handlers and back navigation check
     * before starting new work.
     */
    private fun showProgress() {
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            progressBar?.visibility = View.VISIBLE
            busy = true
        }
    }
}
