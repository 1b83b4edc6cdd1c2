/*
 * Asks the signed-in user to re-enter their password and re-authenticates them with an email
 * credential through BackendInteractor, then reports the outcome to the host activity through
 * ReauthListener. The confirm button calls submitPassword, which switches to the progress view,
 * builds the credential and calls reauthenticate. Its callback either passes the request code from
 * the arguments to onSuccess or sends the error through handleError. A wrong password keeps the
 * dialog open for another try, while any other failure is forwarded and the dialog closes. Callers
 * create the dialog with newInstance so that the request code travels in the arguments.
 */
package ru.talrefen.protectednotes.module.pref_account

import app.account.BackendInteractor
import app.account.ErrorMessageResolver
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.util.DeviceInfo
import app.util.hideKeyboardFromFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.EmailAuthProvider
import javax.inject.Inject
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R

class ReauthDialogFragment : DialogFragment() {

    @Inject
    lateinit var networkErrorConverter: ErrorMessageResolver

    @Inject
    lateinit var helperInteractor: DeviceInfo

    @Inject
    lateinit var backendInteractor: BackendInteractor

    /**
     * These view references are set by bindViews and stay null until onCreateView runs, which is
     * why every use goes through a safe call.
     */
    private var loadingView: View? = null
    private var contentLayout: ViewGroup? = null
    private var titleView: TextView? = null
    private var messageView: TextView? = null
    private var passwordLayout: TextInputLayout? = null
    private var passwordInput: TextInputEditText? = null
    private var confirmButton: Button? = null

    /**
     * This key and value carry providerType across recreation through onSaveInstanceState and
     * onCreate.
     */
    private val providerTypeKey = "provider_type"
    private val emailTypeValue = "type_email"

    private var providerType: String? = null
    /**
     * The listener is null when the host activity does not implement ReauthListener; results are
     * then not delivered, though the dialog still closes.
     */
    private var listener: ReauthListener? = null

    /**
     * Hides the form behind the progress indicator while a request is in flight; showForm reverses
     * this.
     */
    private fun showProgress() {
        loadingView?.visibility = View.VISIBLE
        contentLayout?.visibility = View.GONE
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The safe cast leaves listener null for an activity without ReauthListener instead of
        // throwing.
        listener = activity as? ReauthListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        injectDependencies()

        // providerType is restored from saved state; a fresh instance starts with the email
        // provider, which is the only one this dialog uses.
        providerType = savedInstanceState?.getString(providerTypeKey) ?: emailTypeValue
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the platform title bar; the layout supplies its own title view.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_reauth_dialog, container, false)
        view?.let { bindViews(it) }

        // Each new view starts on the form, so a recreated dialog shows the form rather than the
        // progress indicator.
        showForm()

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Persists providerType so that onCreate restores it instead of falling back to the email
        // default.
        outState.putString(providerTypeKey, providerType)
        super.onSaveInstanceState(outState)
    }

    /**
     * The host activity implements this. onSuccess receives the request code given to newInstance,
     * and onError receives a message from ErrorMessageResolver.
     */
    interface ReauthListener {
        fun onSuccess(requestCode: Int)
        fun onError(message: String?)
    }

    private fun bindViews(view: View) {
        loadingView = view.findViewById(R.id.progressBar)
        contentLayout = view.findViewById(R.id.layout_content)
        titleView = view.findViewById(R.id.textTitle)
        messageView = view.findViewById(R.id.textMessage)
        passwordLayout = view.findViewById(R.id.inputLayoutPassword)
        passwordInput = view.findViewById(R.id.inputPassword)
        // Minimum and maximum password length
        passwordInput?.hint = getString(
            R.string.label_password_requirements, 6, 20
        )

        confirmButton = view.findViewById(R.id.buttonConfirm)

        confirmButton?.setOnClickListener { submitPassword() }
    }

    /**
     * The only retryable case is an invalid-credentials message while the email provider is in
     * use: the dialog becomes cancelable again, the form returns and a toast shows the message.
     * Every other message, including null, goes to the listener and closes the dialog. The isAdded
     * check ignores callbacks that arrive after the fragment was detached.
     */
    private fun handleError(message: String?) {
        if (isAdded) {
            if (providerType == emailTypeValue && message != null && message == getString(R.string.error_invalid_credentials)) {
                isCancelable = true
                showForm()
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            } else {
                listener?.onError(message)
                dismiss()
            }
        }
    }

    private fun reauthenticate(credential: AuthCredential) {
        backendInteractor.reauthenticate(credential, object : BackendInteractor.Callback {
            override fun onSuccess() {
                if (isAdded) {
                    // The value -1 applies only when there are no arguments at all; a Bundle
                    // without the key yields getInt's default of 0.
                    val requestCode = arguments?.getInt(ACTION_CODE_KEY) ?: -1
                    listener?.onSuccess(requestCode)
                    dismiss()
                }
            }

            override fun onError(e: Exception?) {
                handleError(networkErrorConverter.messageFor(e))
            }
        })
    }

    private fun submitPassword() {
        val password = passwordInput?.text.toString()

        // An empty field does nothing and leaves the form and cancelability unchanged.
        if (password.isEmpty()) return

        showProgress()
        // This blocks dismissal while the request runs; handleError makes the dialog cancelable
        // again for a retry.
        isCancelable = false
        hideKeyboardFromFragment()
        // No credential is built when BackendInteractor reports no email.
        val email = backendInteractor.getEmail() ?: return
        val credential = EmailAuthProvider.getCredential(email, password)
        reauthenticate(credential)
    }

    private fun injectDependencies() {
        (activity?.application as NotepadApp).appComponent.inject(this)
    }

    private fun showForm() {
        loadingView?.visibility = View.GONE
        contentLayout?.visibility = View.VISIBLE

        passwordLayout?.visibility = View.VISIBLE
        confirmButton?.visibility = View.VISIBLE
    }

    companion object {
        private const val ACTION_CODE_KEY = "action_code"

        /**
         * Stores the request code in the arguments so that it survives recreation and comes back
         * unchanged through ReauthListener.onSuccess.
         */
        fun newInstance(requestCode: Int): ReauthDialogFragment {
            val bundle = Bundle()
            bundle.putInt(ACTION_CODE_KEY, requestCode)
            val fragment = ReauthDialogFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

}
