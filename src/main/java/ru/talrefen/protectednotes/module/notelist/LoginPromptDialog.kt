/*
 * Shows a title-less dialog that invites the user to sign in by email. On a fresh creation it logs
 * that the sign-in offer was shown and calls hideSignInOffer on the preferences. The confirm
 * button launches the email login activity for a result, using a request code taken from
 * NotesActivity, and then dismisses. The cancel button just dismisses.
 */
package ru.talrefen.protectednotes.module.notelist

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.attrs.DataStore
import javax.inject.Inject
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.login.LoginEmailActivity

class LoginPromptDialog : DialogFragment() {

    @Inject
    lateinit var outerIntentFactory: DataStore

    @Inject
    lateinit var prefManager: AppPreferences

    @Inject
    lateinit var analytics: EventTracker

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so that analytics and prefManager are set before the
        // fresh-creation block below reads them.
        injectDependencies()

        super.onCreate(savedInstanceState)

        // Skipped when the dialog is restored from saved state, so the event is logged and the
        // offer is hidden once per shown dialog rather than on each recreation.
        if (savedInstanceState == null) {
            analytics.logSignInOfferShown()
            prefManager.hideSignInOffer()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_sign_in, container, false)

        view.findViewById<Button>(R.id.btnDialogConfirm).setOnClickListener { onConfirmButtonClick(it) }
        view.findViewById<TextView>(R.id.btnSignInCancel).setOnClickListener { onCancelButtonClick(it) }

        return view
    }

    private fun onConfirmButtonClick(view: View) {
        openLoginEmail()
        dismiss()
    }

    private fun onCancelButtonClick(view: View) {
        dismiss()
    }

    private fun openLoginEmail() {
        // Started from the hosting activity, which receives the result
        activity?.let {
            // The request code comes from NotesActivity so that its result handling can recognise
            // the login result. The dialog dismisses right after the launch and takes no part in
            // that result.
            it.startActivityForResult(LoginEmailActivity.createIntent(it), NotesActivity.loginRequestCode())
        }
    }

    private fun injectDependencies() {
        (activity?.application as NotepadApp).appComponent.inject(this)
    }

    companion object {

        fun newInstance(): LoginPromptDialog {
            return LoginPromptDialog()
        }
    }
}
