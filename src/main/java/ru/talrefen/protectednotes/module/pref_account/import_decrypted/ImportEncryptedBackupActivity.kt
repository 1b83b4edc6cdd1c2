/*
 * Hosts the import of an encrypted backup file, swapping screens in R.id.container and returning a
 * result code to the caller: 0 on success, 1 when cancelled and 2 on error. It starts on
 * ImportOptionsFragment, and choosing the password option opens a PIN, pattern or protection entry
 * screen picked by the protection_type extra. When a password arrives through onPasswordEntered,
 * the progress screen replaces the current one. A key from CryptoHelper is then passed with the
 * file URI to AttachmentWriter.saveAttachment, and the resulting BackupData goes to saveRecord
 * before the activity finishes. While this runs, isLoading makes Back do nothing and the
 * orientation stays locked.
 */
package ru.talrefen.protectednotes.module.pref_account.import_decrypted

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import app.analytics.AttachmentWriter
import app.analytics.BackupManager.BackupData
import app.analytics.CryptoHelper
import app.biometric.PinHost
import app.di2.ServiceModule
import app.host.BaseActivity
import javax.inject.Inject
import listeners.ImportEncryptedBackupListener
import app.protection.ProtectionFragment
import app.pattern.PatternSetupFragment
import app.pin.PinFragment
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R

class ImportEncryptedBackupActivity : BaseActivity(),
    ImportEncryptedBackupListener, PinHost {

    @Inject
    lateinit var backupLocalInteractor: AttachmentWriter

    @Inject
    lateinit var encryptor: CryptoHelper

    /**
     * Set once the import starts and never cleared here, because the activity finishes from that
     * state.
     */
    private var isLoading = false

    override fun onWrongPin() {
    }

    override fun onProtectionModeSet(step: Int) {
    }

    /**
     * Back first steps through the entry screens on the back stack, and only from the first screen
     * does it cancel the activity.
     */
    override fun onBackPressed() {
        if (isLoading) return

        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else finishCancelled()
    }

    override fun onCanceled() {
        finishCancelled()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (application as NotepadApp).appComponent.importEncryptedBackupInjector(ServiceModule()).inject(this)

        setContentView(R.layout.activity_import_encrypted_backup)
        // The first screen is not added to the back stack, so Back from it ends the activity as
        // cancelled. On recreation the fragment manager restores the current screen itself.
        if (savedInstanceState == null) replaceFragment(ImportOptionsFragment.newInstance(), false)
    }

    /**
     * A missing password or file URI ends with the error result instead of starting the import.
     * Saving the attachment and saving the record run one after the other, and a failure in either
     * one finishes with the error result.
     */
    override fun onPasswordEntered(password: String?, userFlag: Int) {
        val fileUri = getFileUri()
        if (password != null && fileUri != null) {
            showImportProgress()
            val key = encryptor.deriveMd5Key(password)
            backupLocalInteractor.saveAttachment(fileUri, key)
                .subscribe({ handleBackupResult(it as BackupData) }, ::onImportError)
        } else finishWithError()
    }

    /**
     * Both extras come from createIntent. The value 1 opens PIN entry, 2 opens pattern entry and 0
     * opens the protection screen, each given passwordHash. Any other value, including the -1
     * default for a missing extra, ends with the error result.
     */
    override fun onPasswordOptionSelected() {
        val passwordHash = intent.getStringExtra("password_hash")
        val protectionType = intent.getIntExtra("protection_type", -1)

        when (protectionType) {
            1 ->
                replaceFragment(PinFragment.newInstanceForImport(0, passwordHash))

            2 ->
                replaceFragment(PatternSetupFragment.newEnterPatternInstance(0, passwordHash))

            0 ->
                replaceFragment(ProtectionFragment.newEnterInstance(0, passwordHash))

            else -> finishWithError()
        }
    }

    override fun onActionTextClicked() {
    }

    override fun onActionTextClickedWithPassword() {
    }

    /**
     * Each replacement goes on the back stack by default, so Back returns to the previous screen.
     */
    private fun replaceFragment(
        fragment: androidx.fragment.app.Fragment,
        addToBackStack: Boolean = true,
    ) {
        val tx = supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
        if (addToBackStack) tx.addToBackStack(null)
        tx.commit()
    }

    private fun finishCancelled() {
        setResult(1)
        finish()
    }

    private fun finishWithError() {
        setResult(2)
        finish()
    }

    private fun finishWithSuccess() {
        setResult(0)
        finish()
    }

    private fun getFileUri(): Uri? = intent.getParcelableExtra("file_uri")

    // Used when showing progress to disable rotation
    private fun lockOrientation() {
        val currentOrientation = resources.configuration.orientation
        // Any orientation other than portrait, including an undefined one, locks to landscape.
        requestedOrientation = if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    private fun handleBackupResult(backupData: BackupData) {
        backupLocalInteractor.saveRecord(backupData)
            .subscribe({ onBackupDone(it as String) }, ::onFetchError)
    }

    private fun onBackupDone(s: String) {
        finishWithSuccess()
    }

    private fun onFetchError(e: Throwable) {
        finishWithError()
    }

    private fun onImportError(e: Throwable) {
        finishWithError()
    }

    private fun showImportProgress() {
        isLoading = true
        lockOrientation()
        // Added without a back stack entry, so Back never pops it.
        replaceFragment(ImportProgressFragment.newInstance(), false)
    }

    companion object {

        /**
         * The extra keys must match those read in onPasswordOptionSelected and getFileUri.
         */
        fun createIntent(
            context: Context,
            passwordHash: String?,
            protectionType: Int,
            fileUri: Uri,
        ): Intent = Intent(context, ImportEncryptedBackupActivity::class.java).apply {
            putExtra("password_hash", passwordHash)
            putExtra("protection_type", protectionType)
            putExtra("file_uri", fileUri)

        }
    }
}
