/*
 * Imports an encrypted backup file. After ImportFragment, a protection screen chosen by the launch
 * intent collects a password, and the key derived from it is used to read and then restore the
 * backup. Every exit goes through one of three finish methods that set distinct result codes, and
 * two of them delete the source file when the caller asked for it.
 */
package ru.talrefen.protectednotes.module.pref_backup.import_decrypted

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.io.File
import javax.inject.Inject
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.di.modules.ImportModule
import ru.talrefen.protectednotes.core.BackupContainer
import ru.talrefen.protectednotes.core.BackupLocalInteractor
import ru.talrefen.protectednotes.core.Encryptor
import ru.talrefen.protectednotes.module.BaseActivity
import ru.talrefen.protectednotes.module.protection.ProtectionCallback
import ru.talrefen.protectednotes.module.protection.password.PasswordFragment
import ru.talrefen.protectednotes.module.protection.pattern.PatternFragment
import ru.talrefen.protectednotes.module.protection.pin.PinFragment

class ImportEncryptedBackupActivity : BaseActivity(), ImportView, ProtectionCallback {

    @Inject
    lateinit var backupLocalInteractor: BackupLocalInteractor

    @Inject
    lateinit var encryptor: Encryptor

    private var inProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (application as NotepadApp).component().plus(ImportModule()).inject(this)

        setContentView(R.layout.activity_container)
        // This runs only on first creation; after a recreation the fragment manager restores the
        // existing fragments and back stack itself.
        if (savedInstanceState == null) showFragment(ImportFragment.newInstance(), false)
    }

    private fun showFragment(fragment: Fragment, addToBackStack: Boolean = true) {
        with(fragmentManager.beginTransaction()) {
            replace(R.id.content_frame, fragment)
            if (addToBackStack) addToBackStack(null)
            commit()
        }
    }

    override fun onBackPressed() {
        // Once the progress screen is up, Back is swallowed, so the user cannot leave while the
        // backup is being read and restored.
        if (inProgress) return

        with(fragmentManager) {
            // When no fragment has been pushed, Back counts as success, so the source file may be
            // deleted even though nothing was imported.
            if (backStackEntryCount > 0) popBackStack()
            else finishWithSuccess()
        }
    }

    override fun showProtectionScreen() {
        val hash = intent.getStringExtra(IntentFactory.EXTRA_PASSWORD_HASH)
        // A missing extra reads as -1 and, like any value other than 0, 1 or 2, ends with the
        // error result; the hash is null if it was never supplied.
        when (intent.getIntExtra(IntentFactory.EXTRA_PROTECTION_TYPE, -1)) {
            0 -> showFragment(PasswordFragment.newInstance(0, hash))
            1 -> showFragment(PinFragment.newEnterPinInstance(0, hash))
            2 -> showFragment(PatternFragment.newEnterPatternInstance(0, hash))
            else -> finishWithError()
        }
    }

    override fun onProtectionPassed() = finishWithSuccess()

    override fun onProtectionReset() {}

    override fun onPasswordEntered(password: String?, faultyAttempts: Int) {
        if (password == null) {
            finishWithError()
            return
        }

        // The progress screen replaces the protection screen without a back-stack entry and turns
        // on the back-press lock.
        showProgress()
        val key = encryptor.getEncryptionKey(password)
        // readBackup gets the source file and the derived key; an error ends with result 2, and a
        // value goes on to importBackup.
        backupLocalInteractor
                .readBackup(getSourceFile(), key)
                .subscribe({ backupData -> importBackup(backupData) }, { finishWithError() })
    }

    private fun importBackup(backupData: BackupContainer.BackupData) {
        // The restored value is ignored; completion finishes through finishCancelled, which still
        // honours the delete flag.
        backupLocalInteractor
                .restoreBackup(backupData)
                .subscribe({ _ -> finishCancelled() }, { finishWithError() })
    }

    override fun onProtectionError() {}

    override fun onProtectionUnlocked() {}

    override fun onAttemptsChanged(faultyAttempts: Int) {}

    private fun deleteSourceFile() {
        // The file is removed only when the caller asked for it, and the Boolean returned by
        // delete is ignored.
        if (intent.getBooleanExtra(IntentFactory.EXTRA_DELETE_FILE, false)) {
            getSourceFile().delete()
        }
    }

    private fun finishWithSuccess() {
        deleteSourceFile()
        setResult(1)
        finish()
    }

    private fun finishWithError() {
        setResult(2)
        finish()
    }

    private fun finishCancelled() {
        deleteSourceFile()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun showProgress() {
        inProgress = true
        hideKeyboard()
        showFragment(ProgressFragment.newInstance(), false)
    }

    private fun getSourceFile() = File(intent.getStringExtra(IntentFactory.EXTRA_FILE_PATH))

    /**
     * The extra keys are private, so the launching intent has to be built through createIntent.
     */
    companion object IntentFactory {

        private const val EXTRA_FILE_PATH = "file_path"

        private const val EXTRA_PASSWORD_HASH = "password_hash"

        private const val EXTRA_PROTECTION_TYPE = "protection_type"

        private const val EXTRA_DELETE_FILE = "delete_file"

        fun createIntent(
                context: Context,
                passwordHash: String?,
                protectionType: Int,
                sourceFilePath: String,
                deleteFileAfterImport: Boolean
        ): Intent {

            return Intent(context, ImportEncryptedBackupActivity::class.java).apply {
                putExtra(EXTRA_PASSWORD_HASH, passwordHash)
                putExtra(EXTRA_PROTECTION_TYPE, protectionType)
                putExtra(EXTRA_FILE_PATH, sourceFilePath)
                putExtra(EXTRA_DELETE_FILE, deleteFileAfterImport)
            }
        }
    }
}
