package ru.talrefen.protectednotes.module.protection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.biometric.AppLockManager
import app.biometric.BaseBiometricAuthenticator
import app.biometric.PinHost
import app.di2.UiModule
import app.host.BaseActivity
import app.pattern.PatternSetupFragment
import app.pin.PinFragment
import app.protection.ProtectionFragment
import javax.inject.Inject
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.notelist.NotesActivity

/**
 * The lock screen. Started to lock the app at launch (createLockIntent), when the app comes back
 * after the auto-lock delay (newIntent) and to confirm the user (newIntentForResult).
 */
class ProtectionActivity : BaseActivity(), PinHost {

    @Inject
    lateinit var lockManager: AppLockManager

    // This screen is the lock itself, so it must not start another one on resume.
    override fun allowsAutoLockPrompt() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as NotepadApp).appComponent.protectionInjector(UiModule(R.layout.activity_protection)).inject(this)
        // Injection above must run first, since lockManager supplies this layout.
        setContentView(lockManager.layoutId)

        // The fragment manager restores the entry screen itself after recreation.
        if (savedInstanceState == null) showEntryScreen()
    }

    /**
     * The entry screen follows the protection type (0 password, 1 PIN, 2 pattern); without one
     * (e.g. after onboarding) there is nothing to enter and the app opens at once.
     */
    private fun showEntryScreen() {
        val lockMode = BaseBiometricAuthenticator.LOCK_SCREEN_MODE
        val fragment: Fragment = when (prefs.getProtectionType()) {
            0 -> ProtectionFragment.newEnterInstance(lockMode, null)
            1 -> PinFragment.newInstanceForImport(lockMode, null)
            2 -> PatternSetupFragment.newEnterPatternInstance(lockMode, null)
            else -> {
                unlock()
                return
            }
        }
        supportFragmentManager.beginTransaction().replace(R.id.fl_protection_fragment, fragment).commit()
    }

    /**
     * Chooses PinFragment's action text: "show list" with a password, "go to app" without.
     */
    fun hasPassword() = prefs.getPasswordHash() != null

    /**
     * False when the extra is absent, as with createLockIntent and createClearTopIntent.
     */
    private fun isForResult() = intent.getBooleanExtra(EXTRA_FOR_RESULT, false)

    /**
     * unlocked: the notes open without asking again (BaseActivity reads the flag once); otherwise
     * they open under their own lock rules. note_id and tip_id go on as Splash sent them.
     */
    private fun openNotes(unlocked: Boolean) {
        // Written before startActivity so the flag is in place when NotesActivity starts.
        prefs.setNotesLaunchedFromProtectionActivity(unlocked)
        // Absent extras go on as -100 for note_id and -1 for tip_id, so NotesActivity sees the
        // same values as when nothing was sent.
        val notesIntent = Intent(this, NotesActivity::class.java)
                .putExtra("note_id", intent.getLongExtra("note_id", -100L))
                .putExtra("tip_id", intent.getIntExtra("tip_id", -1))
        startActivity(notesIntent)
        // Finishing the lock keeps back from the notes from returning to it.
        finish()
    }

    /**
     * Started for a result the caller gets RESULT_OK; started as the lock the notes open.
     */
    private fun unlock() {
        if (isForResult()) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            openNotes(true)
        }
    }

    override fun onPasswordEntered(password: String?, type: Int) {
        // The lock manager hears of the success before unlock(), which may finish this activity.
        lockManager.onPasswordAccepted()
        unlock()
    }

    override fun onWrongPin() {
        lockManager.onWrongPassword()
    }

    /**
     * The lock screen only checks a protection; it never sets a mode, so there is nothing to do.
     */
    override fun onProtectionModeSet(mode: Int) {
    }

    // Shown when no password is set: there is nothing to unlock.
    override fun onActionTextClicked() {
        unlock()
    }

    /**
     * "Show list": only in selective protection mode, where the list itself is open (Splash opens
     * it without the lock), and only as the launch lock; a new activity clears the lock state, so
     * anywhere else this would unlock the app.
     */
    override fun onActionTextClickedWithPassword() {
        if (prefs.isSelectiveProtectionMode() && !isForResult()) openNotes(false)
    }

    /**
     * Back leaves the app locked: finishing would unlock it (BaseActivity.finish), so the task
     * goes to the background instead.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    companion object {
        private const val EXTRA_FOR_RESULT = "for_result"

        @JvmStatic
        fun createLockIntent(context: Context) = Intent(context, ProtectionActivity::class.java)

        /**
         * Same intent as createLockIntent: without the for_result extra, unlocking opens the
         * notes.
         */
        @JvmStatic
        fun createIntent(context: Context) = createLockIntent(context)

        /**
         * Also asks for a result: unlocking returns RESULT_OK to the caller instead of opening the
         * notes.
         */
        @JvmStatic
        fun newIntent(context: Context) = newIntentForResult(context)

        @JvmStatic
        fun newIntentForResult(context: Context): Intent =
                createLockIntent(context).putExtra(EXTRA_FOR_RESULT, true)

        /**
         * NEW_TASK lets a caller outside a task start it; CLEAR_TOP closes the activities above an
         * instance already in the task.
         */
        @JvmStatic
        fun createClearTopIntent(activity: Activity): Intent =
                createLockIntent(activity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
