package ru.talrefen.protectednotes.module.protection

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.host.BaseActivity

/**
 * The lock screen. Started to lock the app at launch (createLockIntent), when the app comes back
 * after the auto-lock delay (newIntent) and to confirm the user (newIntentForResult).
 */
class ProtectionActivity : BaseActivity() {

    // This screen is the lock itself, so it must not start another one on resume.
    override fun allowsAutoLockPrompt() = false

    companion object {
        private const val EXTRA_FOR_RESULT = "for_result"

        @JvmStatic
        fun createLockIntent(context: Context) = Intent(context, ProtectionActivity::class.java)

        @JvmStatic
        fun createIntent(context: Context) = createLockIntent(context)

        @JvmStatic
        fun newIntent(context: Context) = newIntentForResult(context)

        @JvmStatic
        fun newIntentForResult(context: Context): Intent =
                createLockIntent(context).putExtra(EXTRA_FOR_RESULT, true)

        @JvmStatic
        fun createClearTopIntent(activity: Activity): Intent =
                createLockIntent(activity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
