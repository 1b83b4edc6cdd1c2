/*
 * Runs the backup and account settings screen. It shows storage usage against a limit of 30 and
 * lets the user export or import a local backup once the storage permission is granted. It starts
 * Google Drive backup and restore through the injected GoogleDriveHelper, and it handles sign-in,
 * sign-out, account deletion and the device sync switch. A local import branches on the file
 * extension: a pnb file is read into BackupData and either restored directly or passed to
 * ImportEncryptedBackupActivity, while a db file is restored and the app is restarted. The busy
 * flag, set by showProgress and cleared by hideProgress on the UI thread, blocks the action
 * buttons, Back and the up arrow while work runs. Results come back through onActivityResult,
 * onRequestPermissionsResult and the BackupRestoreView callbacks.
 */
package ru.talrefen.protectednotes.module.pref_backup

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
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
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File
import javax.inject.Inject
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.SplashActivity
import ru.talrefen.protectednotes.di.module.BackupRestoreModule
import ru.talrefen.protectednotes.core.BackupContainer.BackupData
import ru.talrefen.protectednotes.core.BackupLocalInteractor
import ru.talrefen.protectednotes.core.BackupRestoreView
import ru.talrefen.protectednotes.core.Encryptor
import ru.talrefen.protectednotes.core.GoogleDriveHelper
import ru.talrefen.protectednotes.util.AppUtil
import ru.talrefen.protectednotes.util.AvatarDrawableFactory
import ru.talrefen.protectednotes.util.PermissionUtils
import ru.talrefen.protectednotes.module.BaseActivity
import ru.talrefen.protectednotes.module.help.HelpActivity
import ru.talrefen.protectednotes.module.login.LoginEmailActivity
import ru.talrefen.protectednotes.module.notelist.ImageButtonDialog
import ru.talrefen.protectednotes.module.notelist.actual.EmailVerificationDialog
import ru.talrefen.protectednotes.module.pref_backup.import_decrypted.ImportEncryptedBackupActivity
import ru.talrefen.protectednotes.module.pref_premium.PremiumDialogs

/**
 * Serves as the BackupRestoreView and as the listener for the reauthentication and delete-account
 * dialogs. Account deletion therefore runs as a chain: the delete tap, then reauthentication, then
 * the confirmation dialog, then deleteAccount.
 */
class BackupRestoreActivity : BaseActivity(),
    BackupRestoreView,
    ReauthenticateDialog.ReauthenticateListener,
    DeleteAccountDialog.DeleteAccountDialogListener {

    /**
     * Filled by injectDependencies at the start of onCreate; reading any of these fields before
     * that call throws, because they are lateinit.
     */
    @Inject lateinit var googleDriveHelper: GoogleDriveHelper
    @Inject lateinit var backupLocalInteractor: BackupLocalInteractor
    @Inject lateinit var encryptor: Encryptor

    /**
     * Anchor for every snackbar this screen shows. Until initViews assigns it, the snackbar
     * helpers return without showing anything.
     */
    private var containerLayout: LinearLayout? = null
    private var restoreDriveText: TextView? = null

    private var driveProgressBar: ProgressBar? = null
    private var syncDevicesSwitch: SwitchCompat? = null
    private var fileSizeLayout: RelativeLayout? = null
    private var syncDevicesLayout: RelativeLayout? = null

    /**
     * True while progress is shown. It is set and cleared only inside the runOnUiThread blocks of
     * showProgress and hideProgress, and the click handlers, Back and the up arrow check it to
     * ignore input during work.
     */
    private var busy: Boolean = false

    /**
     * Passed to ReauthenticateDialog and matched in onReauthenticationResult. When it comes back
     * to onActivityResult, the account views are rebuilt.
     */
    private val ACCOUNT_REQUEST_CODE = 829
    private val SIGN_IN_REQUEST_CODE = 411

    /**
     * Identifies which storage operation waits for the permission answer; ACTION_NONE means none.
     */
    private val ACTION_NONE = 0
    private val ACTION_EXPORT = 1
    private val ACTION_IMPORT = 2

    /**
     * Saved in onSaveInstanceState and restored in onCreate, so an action chosen before a
     * permission prompt still runs if the activity is recreated while the prompt is open.
     */
    private var pendingStorageAction = ACTION_NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection comes first because the drive helper call and initViews below both use
        // injected fields.
        injectDependencies()
        setContentView(R.layout.activity_backup_restore)
        if (savedInstanceState != null) {
            pendingStorageAction = savedInstanceState.getInt(KEY_STORAGE_ACTION, ACTION_NONE)
        }
        googleDriveHelper.attach(this)
        initViews()
    }

    /**
     * Part of BackupRestoreView. When isRestoreAllowed is false the drive entry is removed from
     * the layout (GONE), not merely hidden.
     */
    override fun updateRestoreDriveVisibility() {
        restoreDriveText?.visibility = if (isRestoreAllowed) View.VISIBLE else View.GONE
    }

    /**
     * containerLayout and driveProgressBar are assigned last. A snackbar requested during the
     * earlier steps would be dropped, and progress shown then would set busy without a visible
     * bar.
     */
    private fun initViews() {
        setupToolbar()

        // General info

        fileSizeLayout = findViewById(R.id.layout_file_size)
        updateFileSizeInfo()

        // Google drive
        restoreDriveText = findViewById<TextView>(R.id.tv_restore_drive)?.apply {
            // A click on the drive entry starts backupToDrive, which applies the busy, debug-build
            // and Play Services checks.
            setOnClickListener { backupToDrive() }
        }

        // Local backup
        findViewById<TextView>(R.id.tv_backup_sd).setOnClickListener { startStorageAction(ACTION_EXPORT) }
        // Export and import both go through startStorageAction, which requests the storage
        // permission first when it is missing.
        findViewById<TextView>(R.id.tv_restore_sd).setOnClickListener { startStorageAction(ACTION_IMPORT) }
        findViewById<TextView>(R.id.tv_fix_encryption_error).setOnClickListener { showFixEncryptionDialog() }

        // Account and synchronization
        updateAccountViews()

        containerLayout = findViewById(R.id.layout_container)
        driveProgressBar = findViewById(R.id.pb_google_drive)
        // Stretches the bar 1.6 times vertically. After this only showProgress and hideProgress
        // change its visibility.
        driveProgressBar?.scaleY = 1.6f
    }

    /**
     * Shows exactly one of the signed-in and signed-out layouts. It runs again after sign-in,
     * sign-out, deletion and account activity results, so the screen follows accountHelper's
     * current state.
     */
    private fun updateAccountViews() {
        val layoutSigned: ViewGroup = findViewById(R.id.layout_account_signed)
        val layoutUnsigned: ViewGroup = findViewById(R.id.layout_account_unsigned)

        if (accountHelper.isSignedIn()) {
            layoutSigned.visibility = View.VISIBLE
            layoutUnsigned.visibility = View.GONE
            showSignedInAccount()
        } else {
            layoutSigned.visibility = View.GONE
            layoutUnsigned.visibility = View.VISIBLE
            showSignInButton()
        }
    }

    private fun showSignInButton() {
        val buttonSignIn: Button = findViewById(R.id.btn_sign_in)
        // With SIGN_IN_REQUEST_CODE, onActivityResult rebuilds these views when the login screen
        // returns, whatever its result code.
        buttonSignIn.setOnClickListener { startActivityForResult(LoginEmailActivity.createIntent(this), SIGN_IN_REQUEST_CODE) }
    }

    /**
     * Fills the signed-in layout and wires its click handlers. It runs each time
     * updateAccountViews sees a signed-in user; setOnClickListener replaces any earlier listener
     * instead of adding another.
     */
    private fun showSignedInAccount() {
        val ivAvatar: ImageView = findViewById(R.id.iv_avatar)
        val email = accountHelper.getUserEmail()
        val avatarUri = accountHelper.getAvatarUri()

        // A remote avatar is loaded with Picasso. Otherwise a drawable is generated from the
        // email, and a NullPointerException from that factory leaves the image unchanged.
        if (avatarUri != null) {
            Picasso.get()
                .load(avatarUri)
                .into(ivAvatar)
        } else {
            try {
                ivAvatar.setImageDrawable(AvatarDrawableFactory.create(email, false))
            } catch (e: NullPointerException) {
            }
        }

        val tvEmail: TextView = findViewById(R.id.tv_email)
        tvEmail.text = email

        val layoutUserData: ViewGroup = findViewById(R.id.layout_user_data)
        val tvSyncStatus: TextView = findViewById(R.id.tv_sync_status)

        // An unverified email turns the status red and makes the user row open the verification
        // dialog. A verified one clears that listener, so one set earlier does not linger.
        if (accountHelper.isEmailVerified()) {
            tvSyncStatus.text = getString(R.string.pref_email_sync_enabled)
            tvSyncStatus.setTextColor(resources.getColor(R.color.green))
            layoutUserData.setOnClickListener(null)
        } else {
            tvSyncStatus.text = getString(R.string.pref_email_sync_disabled_warning)
            tvSyncStatus.setTextColor(resources.getColor(R.color.red))
            layoutUserData.setOnClickListener {
                EmailVerificationDialog.newInstance()
                    .show(supportFragmentManager, "email_verification_dialog")
            }
        }

        syncDevicesLayout = findViewById(R.id.layout_sync_devices)
        // Tapping the row flips the switch, which fires the switch listener just as a direct tap
        // would. The lambda reads syncDevicesSwitch at click time, so the assignment on the next
        // line is in place by then.
        syncDevicesLayout?.setOnClickListener { syncDevicesSwitch?.let { it.isChecked = !it.isChecked }}
        syncDevicesSwitch = findViewById(R.id.sw_sync_devices)
        updateSyncDevicesSwitch()

        val tvSignOut: View = findViewById(R.id.tv_sign_out)
        tvSignOut.setOnClickListener {
            // Sign-out is ignored while other work runs. It needs a network connection before the
            // confirmation dialog is offered.
            if (busy) return@setOnClickListener

            if (appUtil.isNetworkAvailable()) {
                showSignOutDialog()
            } else {
                showSnackbar(getString(R.string.error_no_internet))
            }
        }

        val tvDeleteAccount: View = findViewById(R.id.tv_delete_account)
        tvDeleteAccount.setOnClickListener {
            if (busy) return@setOnClickListener

            // Deletion starts with reauthentication. The confirmation dialog follows only when
            // onReauthenticationResult receives ACCOUNT_REQUEST_CODE.
            showReauthenticateDialog()
        }
    }

    // ------------------------ ReauthenticateListener -----------------------

    override fun onReauthenticationResult(requestCode: Int) {
        // Other request codes are ignored, so only the code this screen passes in continues the
        // deletion chain.
        when (requestCode) {
            ACCOUNT_REQUEST_CODE -> showDeleteAccountDialog()
        }
    }

    override fun onAccountDeleteConfirmed() {
        deleteAccount()
    }

    override fun showErrorToast(errorMessage: String?) {
        // A null message falls back to the generic error string.
        showSnackbar(errorMessage ?: getString(R.string.toast_some_error))
    }

    /**
     * The map step clears the local cache and refreshes notes only when accountHelper emits true.
     * On success the session is cleared as well; on failure the resolved error is shown instead.
     * Both callbacks skip UI work once the activity is destroyed, and both rebuild the account
     * views.
     */
    private fun signOut() {
        showProgress()
        accountHelper.signOut()
            .map { shouldClearCache -> if (shouldClearCache) {
                localCache.clear()
                refreshNotes()
            }}
            .subscribe( {
                if (!isDestroyed) {
                    hideProgress()
                    sessionStore.clearSession()
                    updateAccountViews()
                }
            }, { error ->
                if (!isDestroyed) {
                    hideProgress()
                    showSnackbar(errorMessageResolver.resolve(error))
                    updateAccountViews()
                }
            })
    }

    private fun showSignOutDialog() {
        alertBuilder()
            .setTitle(R.string.dialog_sign_out_title)
            .setMessage(R.string.dialog_sign_out_message)
            .setPositiveButton(R.string.btn_yes) { _, _ -> signOut() }
            .setNegativeButton(R.string.btn_no) { _, _ -> }
            .create()
            .show()
    }

    private fun showReauthenticateDialog() {
        ReauthenticateDialog.newInstance(ACCOUNT_REQUEST_CODE)
            .show(supportFragmentManager, "re_authenticate_dialog_tag")
    }

    private fun showDeleteAccountDialog() {
        DeleteAccountDialog.newInstance()
            .show(supportFragmentManager, "delete_account_dialog_tag")
    }

    /**
     * Sync is switched off in preferences before the request is sent, and it stays off whether
     * deletion succeeds or fails. On success the stored account is cleared before the views are
     * rebuilt; both callbacks skip UI work after destruction.
     */
    private fun deleteAccount() {
        showProgress()
        prefManager.setSyncDevicesEnabled(false)
        accountHelper.deleteAccount()
            .subscribe({
                if (!isDestroyed) {
                    sessionStore.clearAccount()
                    hideProgress()
                    updateAccountViews()
                }
            }, { error ->
                if (!isDestroyed) {
                    hideProgress()
                    showSnackbar(errorMessageResolver.resolve(error))
                    updateAccountViews()
                }
            })
    }

    // =============================================================================================

    private fun updateFileSizeInfo() {
        // The label and the bar both use 30 as the maximum. With a file size of 12, the text is
        // formatted with 12 and 30 and the bar fills to 12 of 30. A size above 30 fills the bar
        // completely, because ProgressBar clamps progress to max.
        val fileSize = localCache.getFileSize()

        val tvFileSize: TextView = findViewById(R.id.tv_file_size)
        tvFileSize.text = getString(R.string.pref_file_size, fileSize, 30)

        val pbFileSize: ProgressBar = findViewById(R.id.pb_file_size)
        pbFileSize.max = 30
        pbFileSize.progress = fileSize

        // The red styling and the click that opens the limit dialog are added only when localCache
        // reports the limit as exceeded.
        if (localCache.isLimitExceeded()) {
            pbFileSize.progressTintList = ColorStateList.valueOf(Color.RED)
            tvFileSize.setTextColor(Color.RED)

            fileSizeLayout?.setOnClickListener { showStorageLimitDialog() }
        }

        // Premium users never see the size row, whatever the limit state.
        updateFileSizeVisibility()
    }

    private fun showStorageLimitDialog() {
        // The message is formatted with the same limit of 30 that the label and bar use.
        val dialog = PremiumDialogs.storageLimitDialogFactory.create(
            R.drawable.image_storage_full,
            getString(R.string.title_storage_limit_exceeded),
            getString(R.string.message_free_storage_limit_exceeded, 30),
            "image_storage_full_pref"
        )
        dialog.show(supportFragmentManager, "file_size_limit_dialog")
    }

    /**
     * Chooses the dialog for the missing requirement. A signed-out user gets ImageButtonDialog, a
     * signed-in but unverified user gets the verification dialog, and a verified user gets
     * nothing.
     */
    private fun showAccountRequiredDialog() {
        if (!accountHelper.isSignedIn()) {
            ImageButtonDialog.newInstance().show(supportFragmentManager, "image_button_dialog")
            return
        }

        if (accountHelper.isSignedIn() && !accountHelper.isEmailVerified()) {
            EmailVerificationDialog.newInstance().show(supportFragmentManager, "email_verification_dialog")
            return
        }
    }

    /**
     * Turning sync on needs canUseSync and then premium. Afterwards updateSyncDevicesSwitch resets
     * the switch to the stored preference, so a refused request leaves it off. Turning sync off
     * writes the preference at once and refreshes the sync state.
     */
    private fun onSyncDevicesToggled(enabled: Boolean) {
        if (enabled) {
            if (canUseSync()) enableSyncDevices() else showAccountRequiredDialog()
            updateSyncDevicesSwitch()
        } else {
            prefManager.setSyncDevicesEnabled(false)
            refreshSyncState()
        }
    }

    private fun enableSyncDevices() {
        if (isPremium()) {
            prefManager.setSyncDevicesEnabled(true)
            refreshSyncState()
        } else {
            showPremiumDialog("sync_devices")
        }
    }

    // Sets the switch state from the preferences without triggering the listener
    private fun updateSyncDevicesSwitch() {
        // Removing the listener first keeps the programmatic isChecked change from calling
        // onSyncDevicesToggled again.
        syncDevicesSwitch?.setOnCheckedChangeListener(null)
        syncDevicesSwitch?.isChecked = prefManager.isSyncDevicesEnabled()
        syncDevicesSwitch?.setOnCheckedChangeListener {_, isChecked -> onSyncDevicesToggled(isChecked)}
    }

    /**
     * Re-reads the stored sync preference every time the screen starts, not only when the account
     * views are built. The safe calls handle the case where the switch was never looked up because
     * the user is signed out.
     */
    override fun onStart() {
        updateSyncDevicesSwitch()
        super.onStart()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_STORAGE_ACTION, pendingStorageAction)
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        if (busy) return  // While the progress is showing, disable device Back key
        super.onBackPressed()
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back_white)
        // The up arrow is ignored while busy, matching onBackPressed.
        toolbar.setNavigationOnClickListener { if (!busy) finish() }
    }

    private fun showExportConfirmationDialog() {
        alertBuilder()
            .setTitle(R.string.dialog_export_confirmation_sd_title)
            .setMessage(R.string.dialog_export_confirmation_sd_message)
            .setPositiveButton(R.string.btn_continue) { _, _ -> createLocalBackup() }
            .setNegativeButton(R.string.btn_cancel) {di, _ -> di.dismiss() }
            .create()
            .show()
    }

    /**
     * The emitted value is the saved file's path. It fills the message and is used for the
     * optional open action. Progress is hidden in both outcomes.
     */
    private fun createLocalBackup() {
        if (busy) return

        showProgress()
        backupLocalInteractor.createBackup()
            .subscribe( { filePath ->
                val message = getString(R.string.pref_dialog_backup_message, filePath)
                showBackupSavedMessage(message, filePath)
                hideProgress()
            },
                {
                    hideProgress()
                    showPersistentMessage(getString(R.string.toast_some_error))
                }
            )
    }

    /**
     * Extensions are compared exactly, so a name ending in uppercase letters matches neither
     * branch.
     */
    private val EXTENSION_PNB = "pnb"
    private val EXTENSION_DB = "db"

    // Show file picker
    private fun pickBackupFile() {
        // Ignored while busy.
        if (busy) return

        // The callback imports the chosen file when it is non-null and shows the generic error
        // toast when it is null.
        com.a.a.a.a.a()
            .a(this)
            .a(Environment.getExternalStorageDirectory().absolutePath)
            .a(com.a.a.a.a.a.d { _, file ->
                if (file != null) importBackupFile(file)
                else showToast(getString(R.string.toast_some_error))
            })
            .a()
            .b()
    }

    /**
     * Dispatches by extension. A pnb file is read as a backup container. A db file must first pass
     * a warning dialog before restoreDatabaseFile runs. Anything else, including a name with no
     * dot, shows only the incorrect-extension message.
     */
    private fun importBackupFile(file: File) {
        val extension = getFileExtension(file)
        when (extension) {
            EXTENSION_PNB -> importPnbFile(file)
            EXTENSION_DB -> showImportWarningDialog(file)
            else -> showSnackbar(getString(R.string.message_backup_file_incorrect_extension))
        }
    }

    private fun showImportWarningDialog(file: File) {
        alertBuilder()
            .setTitle(R.string.dialog_import_sd_warning_title)
            .setMessage(R.string.dialog_import_sd_warning_message)
            .setPositiveButton(R.string.btn_continue) { _, _ -> restoreDatabaseFile(file) }
            .setNegativeButton(R.string.btn_cancel) { _, _ -> }
            .create()
            .show()
    }

    /**
     * The restore runs on the io scheduler and its result comes back on the main thread. On
     * success the local-restore flag is written before restartApp schedules the splash screen.
     */
    private fun restoreDatabaseFile(file: File) {
        showProgress()
        backupLocalInteractor.restoreFromFile(file)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                hideProgress()
                prefManager.setLocalRestoreDone(true)
                restartApp()
            },
                {
                    hideProgress()
                    showSnackbar(getString(R.string.toast_some_error))
                })
    }

    /**
     * On success progress stays visible, and handleImportData decides when to hide it. If the
     * activity is already destroyed, the data is dropped and nothing else happens.
     */
    private fun importPnbFile(file: File) {
        showProgress()
        backupLocalInteractor.readBackup(file, null)
            .subscribe({ data ->
                   if (!isDestroyed) {
                       handleImportData(data, file, false)
                   }
            },
               {
                   hideProgress()
                   showPersistentMessage(getString(R.string.message_import_file_error))
               })
    }

    /**
     * Shared by local and Drive imports. A decrypted backup is restored here, with progress
     * visible until that finishes. An encrypted one hides progress and passes its key, version,
     * file path and origin to ImportEncryptedBackupActivity, whose result returns under
     * ENCRYPTED_IMPORT_REQUEST_CODE. Data that is neither is reported as an import error.
     */
    private fun handleImportData(backupData: BackupData, file: File, fromDrive: Boolean) {
        if (backupData.isDecrypted()) {
            backupLocalInteractor.restoreBackup(backupData)
                .subscribe({ hideProgress(); onImportSuccess() },
                    { hideProgress(); showPersistentMessage(getString(R.string.toast_some_error)) }
                )
        } else if (backupData.isEncrypted()) {
            hideProgress()

            val startIntent: Intent = ImportEncryptedBackupActivity.Factory.createIntent(
                this,
                backupData.getKey(),
                backupData.getVersion(),
                file.absolutePath,
                fromDrive
            )
            startActivityForResult(startIntent, ENCRYPTED_IMPORT_REQUEST_CODE)
        } else {
            hideProgress()
            showPersistentMessage(getString(R.string.message_import_file_error))
        }
    }

    private fun getFileExtension(file: File): String? {
        val fileName = file.name
        // The extension is everything after the last dot, so "notes.backup.pnb" gives "pnb". A
        // name with no dot gives null and falls through to the incorrect-extension message.
        val dot = fileName.lastIndexOf(".")
        return if (dot == -1) null else fileName.substring(dot+1, fileName.length)
    }

    /**
     * Called through BackupRestoreView. The user must confirm before googleDriveHelper.restore
     * runs.
     */
    override fun onDriveImportRequested() {
        showDriveImportDialog()
    }

    // Show warning dialog
    private fun showDriveImportDialog() {
        // Skipped while finishing, so no dialog is built for a closing window.
        if (isFinishing) return

        alertBuilder()
            .setMessage(R.string.dialog_import_confirmation_drive_message)
            .setPositiveButton(R.string.btn_yes) { _, _ -> googleDriveHelper.restore() }
            .setNegativeButton(R.string.btn_no) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    /**
     * Drive restores join the local import path here. fromDrive is set to true, and that flag is
     * passed on to the encrypted-import screen.
     */
    override fun onBackupDataReady(backupData: BackupData, cacheFile: File) {
        handleImportData(backupData, cacheFile, true)
    }

    override fun showMessage(message: String) {
        // runOnUiThread lets these view methods be called from a background thread; on the main
        // thread the block runs immediately.
        runOnUiThread { showMessageDialog(message) }
    }

    override fun showHelpDialog(message: String) {
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            alertBuilder()
                .setMessage(message)
                .setPositiveButton(R.string.btn_open_help) { _, _ -> openHelp() }
                .create()
                .show()
        }
    }

    override fun showProgress() {
        runOnUiThread {
            // busy changes only here and in hideProgress. Both run on the UI thread and both are
            // skipped once the activity is finishing.
            if (isFinishing) return@runOnUiThread

            driveProgressBar?.visibility = View.VISIBLE
            busy = true
        }
    }

    override fun hideProgress() {
        runOnUiThread {
            if (isFinishing) return@runOnUiThread

            // INVISIBLE, unlike GONE, keeps the bar's space in the layout.
            driveProgressBar?.visibility = View.INVISIBLE
            busy = false
        }
    }

    override fun onStop() {
        // Disconnects the drive helper at every stop, before the base class stops.
        googleDriveHelper.disconnect()
        super.onStop()
    }

    // Handles results of the Google account request, the encrypted import and the account screens
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle Google account request result
        if (requestCode == 43) {
            onGoogleAccountResult(resultCode)
            return
        }

        // These checks do not return early, but their request codes are distinct, so at most one
        // of them matches.
        if (requestCode == ENCRYPTED_IMPORT_REQUEST_CODE) { onImportResult(resultCode) }

        if (requestCode == ACCOUNT_REQUEST_CODE || requestCode == SIGN_IN_REQUEST_CODE) {
            updateAccountViews()
        }
    }

    private fun onGoogleAccountResult(resultCode: Int) {
        // Only RESULT_OK connects the account. Any other result hides progress and reports that no
        // account was set.
        if (resultCode == Activity.RESULT_OK) {
            googleDriveHelper.connectAccount()
        } else {
            hideProgress()
            showSnackbar(getString(R.string.unable_set_google_account))
        }
    }

    private fun onImportResult(resultCode: Int) {
        when (resultCode) {
            // Result 0 leads to onImportSuccess and 2 to the file-error message; any other code is
            // ignored.
            0 -> onImportSuccess()
            2 -> showPersistentMessage(getString(R.string.message_import_file_error))
        }
    }

    private fun onImportSuccess() {
        // Both pending markers are cleared before the user is told and the notes are reloaded.
        prefManager.clearBackupPending()
        prefManager.clearRestorePending()
        showSnackbar(getString(R.string.message_import_file_success), Snackbar.LENGTH_LONG)
        refreshNotes()
    }

    // ---------------------------------- Google Drive -------------------------------------------

    private fun backupToDrive() {
        // Guarded by busy. Debug builds stop with a toast, and devices without usable Play
        // Services stop inside checkGooglePlayServices, which shows its own message.
        if (busy) return
        if (AppUtil.isDebugBuild()) {
            showToast("DEBUG version, Google Drive doesnt work (keyhash)")
            return
        }

        if (!checkGooglePlayServices()) return

        googleDriveHelper.backup()
    }

    // -------------------------- Permission request for Storage operations ----------------------

    private fun startStorageAction(action: Int) {
        // A tap while busy is only logged.
        if (busy) {
            Log.i(TAG, "Buttons are locked while the progress is shown")
            return
        }

        // Without the permission, the action is remembered and the request is made;
        // onRequestPermissionsResult runs it later. With the permission, the action runs at once.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            pendingStorageAction = action
            ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, PERMISSION_REQUEST_CODE)
        } else {
            dispatchStorageAction(action)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only PERMISSION_REQUEST_CODE is handled here. A grant dispatches the remembered action,
        // a denial shows a snackbar, and other codes go to the base class.
        setInputLocked(false)
        when (requestCode) {
            PERMISSION_REQUEST_CODE ->
                if (PermissionUtils.isGranted(grantResults)) {
                    dispatchStorageAction(pendingStorageAction)
                } else {
                    showSnackbar(getString(R.string.snackbar_permission_not_granted))
                }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun dispatchStorageAction(action: Int) {
        // ACTION_NONE matches neither branch, so dispatching it does nothing. The pending action
        // is reset afterwards in every case.
        when (action) {
            ACTION_EXPORT -> showExportConfirmationDialog()
            ACTION_IMPORT -> pickBackupFile()
        }
        pendingStorageAction = ACTION_NONE
    }

    /**
     * Both inputs are read when OK is tapped. The PIN is trimmed and compared with a fixed value,
     * and a mismatch shows the PIN error. The emptiness check looks at the untrimmed password,
     * while the trimmed password is what gets passed on.
     */
    private fun showFixEncryptionDialog() {
        // Inflate layout for the dialog input
        val dialogView = layoutInflater.inflate(R.layout.dialog_input_decryption_data, null)
        val etPassword: EditText = dialogView.findViewById(R.id.et_pwd)
        val etSecurityPin: EditText = dialogView.findViewById(R.id.et_security_pin)

        val dialog = alertBuilder()
            .setTitle(R.string.pref_fix_encryption_error)
            .setPositiveButton(getString(R.string.btn_ok)) { _, _ ->
                val securityPin = etSecurityPin.text.toString()
                if ("4237" == securityPin.trim()) {
                    val password = etPassword.text.toString()
                    if (password.isNotEmpty()) {
                        decryptAndReencryptNotes(password.trim())
                    } else {
                        showSnackbar(getString(R.string.error_no_password))
                    }
                } else {
                    showSnackbar(getString(R.string.error_security_pin))
                }
            }
            .setNegativeButton(getString(R.string.btn_cancel)) { _, _ -> }
        // The view is set on the builder before create, so the inflated fields become part of the
        // dialog.
        dialog.setView(dialogView)
        dialog.create().show()
    }

    /**
     * Reads all notes on the calling thread. On the io scheduler it then passes each note's title
     * and content through encryptor.encrypt with the given password and saves the note. Notes
     * handled before a failing one stay saved; success and error both end in onDecryptionFinished,
     * and the error path also writes a log entry.
     */
    private fun decryptAndReencryptNotes(password: String) {
        showProgress()
        val notes = localCache.getNotes()
        Observable.just(notes)
            .map { noteList ->
                for (note in noteList) {
                    note.setTitle(encryptor.encrypt(password, note.getTitle()))
                    note.setContent(encryptor.encrypt(password, note.getContent()))
                    localCache.saveNote(note)
                }
            }
            .subscribeOn(rxSchedulers.io())
            .observeOn(rxSchedulers.mainThread())
            .subscribe({ onDecryptionFinished() },
                { error -> Log.e(TAG, "Error while decryption", error)
                    onDecryptionFinished()
                })
    }

    /**
     * Runs for both outcomes of the loop, so the finished toast and the note refresh happen either
     * way.
     */
    private fun onDecryptionFinished() {
        hideProgress()
        showToast(getString(R.string.message_decryption_finished))
        refreshNotes()
    }

    // -------------------------------- Helper methods -------------------------------------------

    private fun checkGooglePlayServices(): Boolean {
        // Returns true only for ConnectionResult.SUCCESS. A resolvable problem shows the library's
        // error dialog with 9000 as its request code; any other problem shows the
        // unsupported-device snackbar.
        val apiInstance = GoogleApiAvailability.getInstance()
        val statusPlayService = apiInstance.isGooglePlayServicesAvailable(this)

        if (statusPlayService != ConnectionResult.SUCCESS) {
            if (apiInstance.isUserResolvableError(statusPlayService)) {
                apiInstance.getErrorDialog(this, statusPlayService, 9000).show()
            } else {
                showSnackbar(getString(R.string.toast_device_not_supported),
                        Snackbar.LENGTH_LONG)
            }
            return false
        }
        return true
    }

    /**
     * All three snackbar helpers wrap the text in a white font tag and parse it as HTML, so markup
     * inside the message is interpreted. This one stays until dismissed, and its OK action only
     * closes it.
     */
    private fun showPersistentMessage(message: String) {
        val layout = containerLayout ?: return
        Snackbar.make(layout, Html.fromHtml("<font color=\"#ffffff\">$message</font>"), Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.btn_ok) { _ -> }
            .show()
    }

    private fun showBackupSavedMessage(message: String, filePath: String) {
        val layout = containerLayout ?: return
        val snackbar = Snackbar.make(layout, Html.fromHtml("<font color=\"#ffffff\">$message</font>"), Snackbar.LENGTH_INDEFINITE)
        // The action opens the saved file only when fileIntentFactory reports it can; otherwise
        // the action is a plain OK.
        if (fileIntentFactory.canOpen(filePath)) {
            snackbar.setAction(R.string.btn_open) { _ -> startActivity(fileIntentFactory.createViewIntent(filePath)) }
        } else {
            snackbar.setAction(R.string.btn_ok) { _ -> }
        }
        snackbar.show()
    }

    private fun showSnackbar(message: String, duration: Int = Snackbar.LENGTH_SHORT) {
        val layout = containerLayout ?: return
        Snackbar.make(layout, Html.fromHtml("<font color=\"#ffffff\">$message</font>"), duration).show()
    }

    private fun showMessageDialog(message: String) {
        if (isFinishing) return
        alertBuilder()
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok) { dialogInterface, _ -> dialogInterface.dismiss() }
                .create()
                .show()
    }

    private fun openHelp() {
        HelpActivity.start(this)
    }

    /**
     * Lets the view contract re-run the premium check that decides whether the size row shows.
     */
    override fun refreshFileSizeVisibility() {
        updateFileSizeVisibility()
    }

    private fun updateFileSizeVisibility() {
        fileSizeLayout?.visibility = if (isPremium()) View.GONE else View.VISIBLE
    }

    override val isBackNavigationEnabled: Boolean get() = true

    // Restarts the app from the splash screen after the import operation
    fun restartApp() {
        // Schedules SplashActivity with an exact RTC_WAKEUP alarm 150 ms from now, then sends the
        // CLOSE_ALL broadcast immediately, so the launch comes after the broadcast.
        val intent = Intent(this, SplashActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 42, intent, Intent.FLAG_ACTIVITY_NEW_TASK)
        val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 150, pendingIntent)
        sendBroadcast(Intent("CLOSE_ALL"))
    }

    private fun injectDependencies() {
        (application as NotepadApp).appComponent()
                .plus(BackupRestoreModule(this))
                .inject(this)
    }

    companion object {

        private val TAG = "TAGGG : " + BackupRestoreActivity::class.java.simpleName
        private val PERMISSION_REQUEST_CODE = 1

        // To start encrypted backup decryption activity and receive a result
        private val ENCRYPTED_IMPORT_REQUEST_CODE = 42

        private val STORAGE_PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        /**
         * Bundle key under which pendingStorageAction survives recreation.
         */
        private val KEY_STORAGE_ACTION = "storage_permission_type"

        /**
         * Returns a plain explicit intent for this screen, with no extras.
         */
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, BackupRestoreActivity::class.java)
        }
    }
}
