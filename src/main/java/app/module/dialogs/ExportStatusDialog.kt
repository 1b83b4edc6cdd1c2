/*
 * Sends a verification email through BackendInteractor and shows one of four exclusive panels: the
 * form, a progress bar, a success panel or an error panel. Dependencies are injected in onCreate
 * before anything uses them, and the last success or error text goes into the instance-state
 * bundle so that onCreateView can restore the same panel after recreation. The form's button and
 * the error panel's retry link both call sendRequest, which shows the progress bar until the
 * callback fills in a message and switches to the matching panel.
 */
package app.module.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.account.BackendInteractor
import app.account.ErrorMessageResolver
import app.analytics.AppPreferences
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import javax.inject.Inject

class ExportStatusDialog : DialogFragment() {

    companion object {
        fun newInstance() = ExportStatusDialog()
    }

    @Inject
    lateinit var backendInteractor: BackendInteractor

    @Inject
    lateinit var prefManager: AppPreferences

    @Inject
    lateinit var networkErrorConverter: ErrorMessageResolver

    private var formContainer: ViewGroup? = null
    private var progressBar: ProgressBar? = null

    private var successContainer: ViewGroup? = null
    private var successMessageView: TextView? = null

    private var errorContainer: ViewGroup? = null
    private var errorMessageView: TextView? = null
    private var retryButton: TextView? = null

    /**
     * These hold the text of a finished request; null means no outcome yet. If both are set,
     * onCreateView shows success, because it checks success first.
     */
    private var successMessage: String? = null
    private var errorMessage: String? = null

    /**
     * These are the bundle keys for the two message fields, written in onSaveInstanceState and
     * read back in onCreate.
     */
    private val KEY_SUCCESS_MESSAGE = "success_message"
    private val KEY_ERROR_MESSAGE = "error_message"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection happens before super.onCreate so that prefManager is ready below. The cast
        // throws if there is no activity or its application is not a NotepadApp.
        injectDependencies()
        super.onCreate(savedInstanceState)

        successMessage = savedInstanceState?.getString(KEY_SUCCESS_MESSAGE)
        errorMessage = savedInstanceState?.getString(KEY_ERROR_MESSAGE)
        // This runs on every onCreate, including recreation after a configuration change, not only
        // on first display.
        prefManager.resetLastSyncTimestamp()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before content is set, so it is done here, right
        // after the dialog is built and before the view is attached.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_export_status, container, false)

        setupViews(view)

        // This picks the panel from the restored state. For example, after rotation with
        // errorMessage set and successMessage null, the error panel reappears without a new
        // request.
        when {
            successMessage != null -> showSuccessState()
            errorMessage != null -> showErrorState()
            else -> showForm()
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_SUCCESS_MESSAGE, successMessage)
        outState.putString(KEY_ERROR_MESSAGE, errorMessage)
        super.onSaveInstanceState(outState)
    }

    private fun injectDependencies() {
        (activity?.application as NotepadApp).appComponent.inject(this)
    }

    private fun setupViews(view: View) {
        formContainer = view.findViewById(R.id.export_status_form)

        view.findViewById<View>(R.id.cancel_button)?.setOnClickListener { v -> onCancelClick(v) }
        // The OK button does not confirm or close the dialog. Like the retry link, it sends the
        // request.
        view.findViewById<View>(R.id.button_ok)?.setOnClickListener { v -> onRetryClick(v) }

        progressBar = view.findViewById(R.id.progress_bar)

        successContainer = view.findViewById(R.id.success_container)
        successMessageView = view.findViewById(R.id.success_text)

        errorContainer = view.findViewById(R.id.error_container)
        errorMessageView = view.findViewById(R.id.error_text)

        retryButton = view.findViewById(R.id.account_retry_action)
        retryButton?.setOnClickListener { v -> onRetryLinkClick(v) }
    }

    private fun onRetryLinkClick(v: View) {
        sendRequest()
    }

    private fun onRetryClick(v: View) {
        sendRequest()
    }

    private fun onCancelClick(v: View?) {
        dismiss()
    }

    private fun sendRequest() {
        showLoading()

        backendInteractor.sendVerificationEmail(object : BackendInteractor.Callback {

            override fun onSuccess() {
                // The callback can arrive after the fragment has been detached, and getString
                // would then fail, so the result is dropped.
                if (!isAdded) return

                val address = backendInteractor.getEmail()
                // If no address is known, the literal "Error" is formatted into the success text
                // instead of null.
                successMessage = getString(R.string.verification_email_sent, address ?: "Error")

                showSuccessState()
            }

            override fun onError(e: Exception?) {
                if (!isAdded) return

                // The exception may be null. The resolver turns it into the text kept for the
                // error panel and for state saving.
                errorMessage = networkErrorConverter.messageFor(e)
                showErrorState()
            }
        })
    }

    /**
     * Each show method sets all four containers, so exactly one panel is visible after any call.
     */
    private fun showForm() {
        progressBar?.visibility = View.GONE
        formContainer?.visibility = View.VISIBLE
        successContainer?.visibility = View.GONE
        errorContainer?.visibility = View.GONE

    }

    private fun showLoading() {
        progressBar?.visibility = View.VISIBLE
        formContainer?.visibility = View.GONE
        successContainer?.visibility = View.GONE
        errorContainer?.visibility = View.GONE
    }

    private fun showErrorState() {
        progressBar?.visibility = View.GONE
        formContainer?.visibility = View.GONE
        successContainer?.visibility = View.GONE
        errorContainer?.visibility = View.VISIBLE
        // The message is read from the field, so it must be assigned before this method is called,
        // as onError does.
        errorMessageView?.text = errorMessage
    }

    private fun showSuccessState() {
        progressBar?.visibility = View.GONE
        formContainer?.visibility = View.GONE
        successContainer?.visibility = View.VISIBLE
        errorContainer?.visibility = View.GONE
        successMessageView?.text = successMessage
    }
}
