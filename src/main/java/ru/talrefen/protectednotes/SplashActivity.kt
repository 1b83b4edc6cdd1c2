/*
 * Launcher screen that injects its dependencies, runs version migration once per stored version
 * code, enables engagement tips and starts the reminder check service. It then opens onboarding,
 * the protection lock or the notes list and finishes itself. Routing passes the launching intent's
 * note_id and tip_id extras on to the next screen.
 */
package ru.talrefen.protectednotes

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import app.analytics.AppPreferences
import app.analytics.NotesDbHelper
import app.reminder.CheckRemindersIntents
import app.reminder.ReminderHelper
import javax.inject.Inject
import ru.talrefen.protectednotes.module.login.OnboardingActivity
import ru.talrefen.protectednotes.module.notelist.NotesActivity
import ru.talrefen.protectednotes.module.protection.ProtectionActivity

class SplashActivity : AppCompatActivity() {

    private val loggingEnabled = true
    private val logTag = "TAGG : " + SplashActivity::class.java.simpleName

    @Inject
    lateinit var prefManager: AppPreferences

    @Inject
    lateinit var dbHelper: NotesDbHelper

    @Inject
    lateinit var reminderHelper: ReminderHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs first because every step below reads the injected preferences, database
        // helper or reminder helper.
        injectDependencies()

        super.onCreate(savedInstanceState)

        migrateIfNeeded()
        reminderHelper.enableEngagementTips()
        startService(CheckRemindersIntents.createIntent(this))
        if (prefManager.isShowAppTutorial()) {
            openOnboarding()
        } else {
            routeAfterSplash()
        }

        // Finishing right after starting the next screen keeps the splash out of the back stack.
        finish()
    }

    private fun injectDependencies() {
        (application as NotepadApp).getAppComponent().inject(this)
    }


    private fun migrateIfNeeded() {
        // Example: a stored code of 110 is below 114, so onVersionUpdated(110, 114) runs and then
        // 114 is stored; with 114 stored nothing runs. The code is written after the update and a
        // failed key migration is only logged, so the migration is not retried on the next launch.
        val newVersion = 114
        if (newVersion > prefManager.getVersionCode()) {
            onVersionUpdated(prefManager.getVersionCode(), newVersion)
            prefManager.setVersionCode(newVersion)
        }
    }

    private fun onVersionUpdated(oldVersion: Int, newVersion: Int) {
        if (loggingEnabled) {
            Log.d(logTag, "Version updated: oldVersion = $oldVersion, newVersion = $newVersion")
        }

        // The what's-new flag is set true only for users coming from 111 or earlier who can use
        // biometrics, and explicitly false otherwise.
        val userIsEligibleForWhatsNewDialog = oldVersion <= 111 && canUseBiometric()
        if (userIsEligibleForWhatsNewDialog) {
            prefManager.setShowWhatsNewDialog(true)
        } else {
            prefManager.setShowWhatsNewDialog(false)
        }

        if (oldVersion <= 111) {
            try {
                dbHelper.runKeyMigration()
            } catch (e: Exception) {
                Log.e(logTag, "Error while trying to migrate DEK", e)
            }
        }
    }

    private fun canUseBiometric(): Boolean {
        val biometricManager = BiometricManager.from(this)
        // True only when strong biometrics are available and both fingerprint and protection are
        // enabled in preferences.
        val oldAndroidVersionDevice = biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS &&
                prefManager.isFingerprintEnabled() &&
                prefManager.isProtectionEnabled()

        return oldAndroidVersionDevice
    }

    private fun openOnboarding() {
        startActivity(OnboardingActivity.createIntent(this))
    }

    private fun routeAfterSplash() {
        if (prefManager.isProtectionEnabled()) {
            // Selective protection skips the lock screen and goes to the notes list, as disabled
            // protection does.
            if (prefManager.isSelectiveProtectionMode()) openNotes() else openProtection()
        } else {
            openNotes()
        }
    }

    private fun openProtection() {
        val intent = ProtectionActivity.createLockIntent(this)
        // Absent extras are still forwarded, as -100 for note_id and -1 for tip_id.
        val noteId = this.intent.getLongExtra("note_id", -100L)
        val tipId = this.intent.getIntExtra("tip_id", -1)
        val intentWithExtra = intent.putExtra("note_id", noteId).putExtra("tip_id", tipId)
        startActivity(intentWithExtra)
    }

    private fun openNotes() {
        val intent = Intent(this, NotesActivity::class.java)
        val noteId = this.intent.getLongExtra("note_id", -100L)
        val tipId = this.intent.getIntExtra("tip_id", -1)
        val intentWithExtra = intent.putExtra("note_id", noteId).putExtra("tip_id", tipId)
        startActivity(intentWithExtra)
    }
}
