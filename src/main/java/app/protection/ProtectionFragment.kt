/*
 * Drives the text password screen, for entry or setup, and reports to the host activity as a
 * PinHost. onCreate reads the arguments written by create and has noteArchiveInjector fill
 * presenter and prefManager before building the biometric authenticator. onCreateView wires the OK
 * button to onOkClick. Entry checks the typed text through ThemeProvider.isAccepted. Setup saves a
 * fake password at once or compares the two fields. Accepted passwords reach the host as
 * protection type 0.
 */
package app.protection

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.analytics.AppPreferences
import app.biometric.BaseBiometricAuthenticator
import app.biometric.BasePinView
import app.biometric.PinHost
import app.di2.ThemeModule
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R

/**
 * Password entry (lock screen, backup import) and password setup (settings). Setup asks twice, or
 * once for a fake password (mode 2); the result goes to the PinHost as protection type 0.
 */
class ProtectionFragment : Fragment(), BasePinView {

    /**
     * Filled by noteArchiveInjector in onCreate. presenter comes from ThemeModuleCompat with the
     * ThemeModule built there from resources and mode.
     */
    lateinit var presenter: ThemeProvider
    lateinit var prefManager: AppPreferences

    /**
     * Set in onAttach and cleared in onDetach, so results while detached are dropped by the safe
     * calls.
     */
    private var host: PinHost? = null
    private var authenticator: BaseBiometricAuthenticator? = null

    private var setNewPassword = false
    private var mode = 0
    private var token: String? = null

    private var titleView: TextView? = null
    private var passwordView: EditText? = null
    private var repeatView: EditText? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The hosting activity must implement PinHost, or this cast throws ClassCastException.
        host = activity as PinHost
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        setNewPassword = args.getBoolean("set_new_password")
        // Missing keys read as false, 0 and null. Entry instances store mode 0.
        mode = args.getInt("additional_protection_mode")
        token = args.getString("decrypt_imported_notes_hash")
        (requireActivity().application as NotepadApp).appComponent
                .noteArchiveInjector(ThemeModule(resources, mode)).inject(this)
        // Comes after injection because it takes prefManager.
        authenticator = BaseBiometricAuthenticator(prefManager, requireContext(), setNewPassword,
                args.getInt("activity_lock_mode"), token)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_password, container, false)
        titleView = root.findViewById(R.id.tv_password_title)
        passwordView = root.findViewById(R.id.et_password)
        repeatView = root.findViewById(R.id.et_password_repeat)
        // Only a new real password is typed twice.
        repeatView?.visibility = if (setNewPassword && mode != 2) View.VISIBLE else View.GONE
        // Example: entry shows password_title_enter; setup with mode 2 shows
        // password_title_generate; any other setup shows password_title_create.
        titleView?.setText(when {
            !setNewPassword -> R.string.password_title_enter
            mode == 2 -> R.string.password_title_generate
            else -> R.string.password_title_create
        })
        root.findViewById<View>(R.id.btn_password_ok).setOnClickListener { onOkClick() }
        authenticator?.setCallback(this)
        return root
    }

    override fun onResume() {
        super.onResume()
        authenticator?.authenticateIfAvailable(this)
    }

    override fun onPause() {
        authenticator?.onStart()
        super.onPause()
    }

    override fun onDestroyView() {
        authenticator?.clearCallback()
        super.onDestroyView()
    }

    override fun onDetach() {
        host = null
        super.onDetach()
    }

    /**
     * Called from checkPassword and, through setCallback, by the authenticator.
     */
    override fun onPinAccepted(encryptedPassword: String?) {
        host?.onPasswordEntered(encryptedPassword, 0)
    }

    private fun onOkClick() {
        val password = passwordView?.text?.toString() ?: ""
        // An empty first field does nothing in every mode. The repeat field is not checked for
        // emptiness.
        if (password.isEmpty()) return
        when {
            !setNewPassword -> checkPassword(password)
            mode == 2 -> saveFakePassword(password)
            // Example: "abc" in both fields sends "abc" with type 0. "abc" and "abd" clears only
            // the repeat field and shows the mismatch title, keeping the first entry.
            password == repeatView?.text?.toString() -> host?.onPasswordEntered(password, 0)
            else -> {
                repeatView?.text = null
                titleView?.setText(R.string.password_type_not_match_toast)
            }
        }
    }

    private fun checkPassword(password: String) {
        // token null means ThemeProvider compares against the real and fake password hashes and
        // sets fake password mode to match.
        if (presenter.isAccepted(password, token)) {
            onPinAccepted(password)
        } else {
            // The wrong entry is cleared. The saved hint, when prefs allow it, replaces the
            // wrong-password title.
            passwordView?.text = null
            if (prefManager.shouldShowPasswordHint()) titleView?.text = prefManager.getPasswordHint()
            else titleView?.setText(R.string.password_title_wrong)
            host?.onWrongPin()
        }
    }

    private fun saveFakePassword(password: String) {
        // False means the fake password hashes to the real one; nothing is stored and the host is
        // not told.
        if (presenter.saveFakePassword(password)) {
            host?.onProtectionModeSet(mode)
        } else {
            passwordView?.text = null
            titleView?.setText(R.string.pin_title_not_match)
        }
    }

    companion object {

        /**
         * Password setup; sdId is the additional protection mode (2 sets the fake password).
         */
        @JvmStatic
        fun newInstance(sdId: Int) = create(true, sdId, 2, null)

        /**
         * Password entry checked against hash, or against the saved passwords when hash is null.
         */
        @JvmStatic
        fun newEnterInstance(activityLockMode: Int, hash: String?) = create(false, 0, activityLockMode, hash)

        /**
         * The keys written here are the ones onCreate reads back. newInstance always stores
         * activity lock mode 2 and no hash.
         */
        private fun create(setNew: Boolean, mode: Int, activityLockMode: Int, hash: String?) =
                ProtectionFragment().apply {
                    arguments = Bundle().apply {
                        putBoolean("set_new_password", setNew)
                        putInt("additional_protection_mode", mode)
                        putInt("activity_lock_mode", activityLockMode)
                        putString("decrypt_imported_notes_hash", hash)
                    }
                }
    }
}
