/*
 * Drives a PatternView either to unlock or to set up a pattern, and reports outcomes to the host
 * activity as a PinHost. onCreate reads the arguments written by create, has its helpers injected,
 * then builds a ThemeProvider and a BaseBiometricAuthenticator. onCreateView wires drawings to
 * onPatternDrawn. Entry checks a drawing through ThemeProvider.isAccepted. Setup either stores a
 * fake pattern at once or holds the first drawing in firstPattern until a second drawing matches
 * it. Accepted patterns go to the host as protection type 2.
 */
package app.pattern

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.analytics.AppPreferences
import app.analytics.CryptoHelper
import app.analytics.NotesDbHelper
import app.biometric.BaseBiometricAuthenticator
import app.biometric.BasePinView
import app.biometric.PinHost
import app.di2.BackupModule
import app.protection.ThemeProvider
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R

/**
 * Pattern entry (lock screen, backup import) and pattern setup (settings). Setup asks for the
 * pattern twice, or once for a fake password (mode 2); the result goes to the PinHost as
 * protection type 2.
 */
class PatternSetupFragment : Fragment(), BasePinView {

    /**
     * These three are filled by backupInjector in onCreate and only used to build the
     * ThemeProvider and the authenticator; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefManager: AppPreferences
    lateinit var cryptoHelper: CryptoHelper
    lateinit var dbHelper: NotesDbHelper

    private lateinit var presenter: ThemeProvider
    /**
     * Set in onAttach and cleared in onDetach, so results arriving while detached are dropped by
     * the safe calls.
     */
    private var host: PinHost? = null
    private var authenticator: BaseBiometricAuthenticator? = null

    private var setNewPattern = false
    private var mode = 0
    private var token: String? = null
    /**
     * First drawing of a two-step setup; it lives only in this object and is not written to any
     * saved state bundle.
     */
    private var firstPattern: String? = null

    private var titleView: TextView? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The hosting activity must implement PinHost, or this cast throws ClassCastException.
        host = activity as PinHost
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // Missing keys read as false, 0 and null. newEnterPatternInstance stores mode 0 and hash
        // may be null.
        setNewPattern = args.getBoolean("set_new_pattern")
        mode = args.getInt("additional_protection_mode")
        token = args.getString("decrypt_imported_notes_hash")
        (requireActivity().application as NotepadApp).appComponent.backupInjector(BackupModule()).inject(this)
        presenter = ThemeProvider(resources, cryptoHelper, dbHelper, prefManager, mode)
        authenticator = BaseBiometricAuthenticator(prefManager, requireContext(), setNewPattern,
                args.getInt("activity_lock_mode"), token)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_pattern, container, false)
        titleView = root.findViewById(R.id.tv_pattern_title)
        // Example: entry shows pattern_title_enter; setup with mode 2 shows pattern_title_fake;
        // any other setup shows pattern_title_create.
        titleView?.setText(when {
            !setNewPattern -> R.string.pattern_title_enter
            mode == 2 -> R.string.pattern_title_fake
            else -> R.string.pattern_title_create
        })
        // PatternView calls back only on release, with a non-empty string of dot digits.
        root.findViewById<PatternView>(R.id.pattern_view).listener = PatternView.Listener { onPatternDrawn(it) }
        // setCallback here and clearCallback in onDestroyView bracket the lifetime of the view.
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
     * Called from checkPattern and, through setCallback, by the authenticator. Type 2 is the
     * pattern type in ActivityCallbacks.
     */
    override fun onPinAccepted(encryptedPassword: String?) {
        host?.onPasswordEntered(encryptedPassword, 2)
    }

    private fun onPatternDrawn(pattern: String) {
        // Branch order matters. Entry is tested before length, so a short drawing on the lock
        // screen is still checked. Length is tested before mode 2, so a fake pattern also needs
        // MIN_DOTS dots. Example setup: "012" shows too-short. "0125" is stored as firstPattern. A
        // second "0125" sends "0125" to the host, while "0126" clears firstPattern.
        when {
            !setNewPattern -> checkPattern(pattern)
            pattern.length < MIN_DOTS -> titleView?.setText(R.string.pattern_title_too_short)
            mode == 2 -> saveFakePattern(pattern)
            firstPattern == null -> {
                firstPattern = pattern
                titleView?.setText(R.string.pattern_title_repeat)
            }
            // The host receives the drawn digit string itself, with type 2.
            firstPattern == pattern -> host?.onPasswordEntered(pattern, 2)
            else -> {
                // A different second pattern starts the setup again.
                firstPattern = null
                titleView?.setText(R.string.password_type_not_match_toast)
            }
        }
    }

    private fun checkPattern(pattern: String) {
        // token is the hash from the arguments. When it is null, ThemeProvider compares against
        // the real and fake password hashes and sets fake password mode accordingly.
        if (presenter.isAccepted(pattern, token)) {
            onPinAccepted(pattern)
        } else {
            // The saved hint, when prefs allow it, replaces the wrong-pattern title. The host is
            // told of the failure either way.
            if (prefManager.shouldShowPasswordHint()) titleView?.text = prefManager.getPasswordHint()
            else titleView?.setText(R.string.pattern_title_wrong)
            host?.onWrongPin()
        }
    }

    private fun saveFakePattern(pattern: String) {
        // ThemeProvider returns false, storing nothing, when the pattern hashes to the real
        // password's hash. In that case only the title changes and the host is not told.
        if (presenter.saveFakePassword(pattern)) host?.onProtectionModeSet(mode)
        else titleView?.setText(R.string.pin_title_not_match)
    }

    companion object {

        /**
         * PatternView never repeats a dot and each dot is one digit, so the string length equals
         * the dot count.
         */
        private const val MIN_DOTS = 4

        /**
         * Pattern setup; sdId is the additional protection mode (2 sets the fake password).
         */
        @JvmStatic
        fun newSetPatternInstance(sdId: Int, activityLockMode: Int) = create(true, sdId, activityLockMode, null)

        /**
         * Pattern entry checked against hash, or against the saved passwords when hash is null.
         */
        @JvmStatic
        fun newEnterPatternInstance(activityLockMode: Int, hash: String?) = create(false, 0, activityLockMode, hash)

        /**
         * The keys written here are the ones onCreate reads back. Fragment arguments are restored
         * with the fragment, so the mode survives recreation.
         */
        private fun create(setNew: Boolean, mode: Int, activityLockMode: Int, hash: String?) =
                PatternSetupFragment().apply {
                    arguments = Bundle().apply {
                        putBoolean("set_new_pattern", setNew)
                        putInt("additional_protection_mode", mode)
                        putInt("activity_lock_mode", activityLockMode)
                        putString("decrypt_imported_notes_hash", hash)
                    }
                }
    }
}
