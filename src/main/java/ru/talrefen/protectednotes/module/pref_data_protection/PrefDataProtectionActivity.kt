/*
 * Hosts the data-protection settings screen. A root PrefDataProtectionFragment sits in one
 * container, and setup screens (protection list, new PIN, new pattern) replace it on the back
 * stack. requestProtectionType picks the setup screen by type. When setup ends, onPasswordEntered
 * or onProtectionModeSet stores the result, pops back to the root and may queue a dialog. Queued
 * dialogs and the result flag are one-shot: takePendingDialog and consumeResultPending each clear
 * what they return, so the root fragment sees each one at most once. Camera permission requests
 * use code 1 and are answered through the fragment's ActionCallback.
 */
package ru.talrefen.protectednotes.module.pref_data_protection

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import app.biometric.PinHost
import common.ActivityCallbacks
import common.PendingDialog
import app.host.ActionCallback
import app.host.BaseActivity
import app.pattern.PatternSetupFragment
import app.pin.PinFragment
import app.protection.ProtectionFragment
import ru.talrefen.protectednotes.R
import app.util.ArrayUtils

class PrefDataProtectionActivity : BaseActivity(), ActivityCallbacks, PinHost {

    /**
     * Dialog waiting for a takePendingDialog call. A newer setPendingDialog call overwrites one
     * that has not been taken yet.
     */
    private var pendingDialog: PendingDialog? = null
    private var resultPending = false

    /**
     * Null whenever the container holds a setup screen rather than the root fragment. In that case
     * onInitReady does nothing and the permission result is not passed on.
     */
    private val currentFragment: PrefDataProtectionFragment?
        get() = supportFragmentManager.findFragmentById(R.id.fl_pref_data_protection_fragment)
                as? PrefDataProtectionFragment

    fun replaceFragment(fragment: androidx.fragment.app.Fragment, addToBackStack: Boolean = true) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fl_pref_data_protection_fragment, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onBackPressed() = navigateBack()
    override fun navigateBack() {
        // The root fragment is added without a back-stack entry, so an empty stack means the root
        // is showing and back closes the activity.
        if (supportFragmentManager.backStackEntryCount == 0) {
            finish()
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pref_data_protection)

        // After recreation the fragment manager restores the fragments itself, so adding the root
        // again would stack a second copy.
        if (savedInstanceState == null) {
            replaceFragment(PrefDataProtectionFragment.newInstance(), addToBackStack = false)
        }
        initializeEvents()
    }

    override fun onDestroy() {
        clearEventState()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        setLockState(false)
        // Only code 1, the one requestCameraPermission uses, is handled, and only while the root
        // fragment implements ActionCallback. The fragment then either proceeds or gets the
        // camera-denied message.
        if (requestCode == 1 && currentFragment is ActionCallback) {
            if (ArrayUtils.isAllZero(grantResults))
                (currentFragment as ActionCallback).onAction()
            else (currentFragment as ActionCallback).onMessage(getString(R.string.camera_permission_denied))
        }
    }

    private fun setPendingDialog(icon: Int?, title: String?, message: String) {
        pendingDialog = PendingDialog(icon, title, message)
    }

    fun clearPendingDialog() {
        pendingDialog = null
    }

    /**
     * Hands out a copy and clears the field, so a dialog queued once is returned once. Later calls
     * give null until something new is queued.
     */
    fun takePendingDialog(): PendingDialog? {
        val pendingDialog = pendingDialog ?: return null
        return PendingDialog(pendingDialog.icon, pendingDialog.title, pendingDialog.message).also {
            this.pendingDialog = null
        }
    }

    /**
     * Read-and-reset flag: true only on the first call after onPasswordEntered.
     */
    fun consumeResultPending(): Boolean {
        val result = resultPending
        resultPending = false
        return result
    }

    /**
     * The password may be null, and type -1 always passes null. The type is stored either way, so
     * -1 is written too. Analytics are logged only for a non-null password with a type other than
     * -1.
     */
    private fun handleResult(password: String?, type: Int) {
        router.saveMasterPassword(password)
        prefs.setProtectionType(type)

        // Runs after the new type is saved and may queue the default-error dialog.
        showErrorIfNeeded()

        if (password != null && type != -1) {
            analyticsLogger.logPasswordProtectionEnabled(type)
        }
    }

    override fun onPasswordEntered(password: String?, type: Int) {
        handleResult(password, type)
        // Set after handleResult and before the pop, so the fragment uncovered by the pop can read
        // it through consumeResultPending.
        resultPending = true
        supportFragmentManager.popBackStack()
    }

    override fun onWrongPin() {

    }

    override fun requestProtectionType(type: Int, sdId: Int) {
        showSelectionFragment(type, sdId)
    }

    override fun onInitReady() {
        currentFragment?.showBannerIfNeeded()
    }

    override fun onProtectionModeSet(type: Int) {
        supportFragmentManager.popBackStack()
        broadcastDataUpdate()
        // Only type 2 queues the progress-and-plans dialog. Other types just pop, broadcast and
        // log.
        if (type == 2) setPendingDialog(icon = R.drawable.ic_about_dialog,
                title = getString(R.string.dialog_title_progress_and_plans),
                message = getString(R.string.dialog_message_progress_and_plans))
        analyticsLogger.logAdditionalProtectionEnabled(type)
    }

    override fun onActionTextClicked() {}
    override fun onActionTextClickedWithPassword() {}

    /**
     * With protection off nothing is left to lock, so a lock pending from before is dropped.
     */
    fun onProtectionDisabled() {
        setLockState(false)
    }

    private fun showSelectionFragment(type: Int, sdId: Int) {
        // Types 0, 1 and 2 open a setup screen on the back stack. Type -1 stores a null password
        // and type -1 directly, with no screen. Any other value does nothing.
        when (type) {
            0 -> replaceFragment(ProtectionFragment.newInstance(sdId))

            1 -> replaceFragment(PinFragment.newInstanceForNewPin(sdId, 2))

            2 -> replaceFragment(PatternSetupFragment.newSetPatternInstance(sdId, 2))
            -1 -> handleResult(null, type)
        }

    }

    private fun showErrorIfNeeded() {
        // A nonzero additional-protection mode is reset to 0, its fake password hash is cleared
        // and the default-error message is queued.
        if (prefs.getAdditionalProtectionMode() != 0) showDefaultMessage()
    }

    private fun showDefaultMessage() {
        prefs.clearFakePasswordHash()
        prefs.setAdditionalProtectionMode(0)
        val errorMessage = getString(R.string.error_prefs_encryption_default)
        setPendingDialog(null, null, errorMessage)
    }

    /**
     * Returns true when the permission is already held. Otherwise it starts the request and
     * returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    fun requestCameraPermission(): Boolean {
        if (isCameraPermissionMissing()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
            return false
        }
        return true
    }

    companion object {
        private val TAG = "TAGG : " + PrefDataProtectionActivity::class.java.simpleName

        @JvmStatic
        fun createIntent(context: Context?): Intent {
            return Intent(context, PrefDataProtectionActivity::class.java)
        }
    }
}
