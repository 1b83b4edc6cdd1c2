/*
 * Lets the user whose email premiumGate returns change their password. A second button asks for
 * confirmation and then requests a password reset email for that address. The new password is
 * checked locally first. premiumGate then reauthenticates with the email and the current password,
 * and only when that succeeds is changePassword called. showProgress and showForm swap the form
 * and a progress layout around each backend call, and every final callback returns to the form
 * before reporting through a snackbar or toast.
 */
package ru.talrefen.protectednotes.module.pref_account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import app.account.BackendInteractor
import app.host.BaseActivity
import app.util.applyImeInsetsPadding
import app.util.hideKeyboard
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.EmailAuthProvider
import ru.talrefen.protectednotes.R

class ChangePasswordActivity : BaseActivity() {

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, ChangePasswordActivity::class.java)
    }


    /**
     * These are assigned once in setupViews and are nullable, so the helper methods reach them
     * through ?.
     */
    private var rootContainer: ViewGroup? = null
    private var formContainer: ViewGroup? = null
    private var progressContainer: ViewGroup? = null

    private var currentPasswordField: EditText? = null
    private var newPasswordField: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_change_password)

        setupViews()

        findViewById<View>(R.id.toolbar_layout).applyImeInsetsPadding()
    }

    private fun setupViews() {
        findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_back_arrow_24dp)
            setNavigationOnClickListener { finish() }
        }

        rootContainer = findViewById(R.id.layout_root)
        formContainer = findViewById(R.id.layout_form)
        progressContainer = findViewById(R.id.layout_progress)

        currentPasswordField = findViewById(R.id.et_current_pass)
        newPasswordField = findViewById(R.id.et_new_pass)

        // This button only opens a confirmation dialog; nothing is sent until OK is pressed.
        findViewById<View>(R.id.btn_delete_account).setOnClickListener { confirmDeleteAccount() }
        findViewById<View>(R.id.btn_change_password).setOnClickListener { validateAndChangePassword() }
    }

    /**
     * Accepts 6 to 20 characters: a length of 5 or 21 fails, while 6 and 20 pass, matching the 6
     * and 20 shown in the range error.
     */
    private fun isValidPasswordLength(password: String): Boolean =
        password.length >= 6 && password.length < 21


    private fun confirmDeleteAccount() {
        hideKeyboard()

        // Without an email, no dialog is shown and the tap is ignored.
        val email = premiumGate.getEmail() ?: return

        newAlertBuilder()
            .setTitle(R.string.delete_account_title)
            .setMessage(getString(R.string.delete_account_prompt, email))
            .setPositiveButton(R.string.ok) { _, _ -> deleteAccount(email) }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create()
            .show()
    }

    private fun deleteAccount(email: String) {
        // The form is hidden while the reset request runs, and both callbacks restore it before
        // showing their message.
        showProgress()
        premiumGate.sendPasswordReset(email, object : BackendInteractor.Callback {
            override fun onSuccess() {
                showForm()
                showSnackbar(getString(R.string.password_reset_letter_send))
            }

            override fun onError(e: Exception?) {
                showForm()
                val message = appSession.messageFor(e)
                showSnackbar(message)
            }
        })
    }

    private fun validateAndChangePassword() {
        // Checks run in order and stop at the first failure: empty current, empty new, length,
        // then equality. Empty fields get an inline error; the other failures get a snackbar.
        val currentPassword = currentPasswordField?.text?.toString()
        if (currentPassword == null || currentPassword.isEmpty()) {
            currentPasswordField?.error = getString(R.string.error_empty_field)
            return
        }
        val newPassword = newPasswordField?.text?.toString()
        if (newPassword == null || newPassword.isEmpty()) {
            newPasswordField?.error = getString(R.string.error_empty_field)
            return
        }

        // and evaluates both sides, and either password outside 6–20 fails. Example: a current
        // password of 8 characters with a new one of 4 gives false, so the range message appears.
        if (!(isValidPasswordLength(newPassword) and isValidPasswordLength(currentPassword))) {
            val errorText =
                getString(
                    R.string.error_invalid_password_range,
                    6,
                    20
                )
            showSnackbar(errorText)
            return
        }
        if (newPassword == currentPassword) {
            showSnackbar(getString(R.string.error_password_matched))
            return
        }
        // A missing email returns before showProgress, so the form stays visible and no message is
        // shown.
        val email = premiumGate.getEmail() ?: return

        val credential = EmailAuthProvider.getCredential(email, currentPassword)

        showProgress()

        // Progress stays on until changePassword finishes, because the success path goes straight
        // to updatePassword without showing the form.
        premiumGate.reauthenticate(credential, object : BackendInteractor.Callback {
            override fun onSuccess() {
                updatePassword(newPassword)
            }

            override fun onError(e: Exception?) {
                handleError(e)
            }
        })
    }

    private fun handleError(e: Exception?) {
        showForm()
        val message = appSession.messageFor(e)
        showSnackbar(message)
        // Because the check compares message text, the inline error appears only when messageFor
        // returns exactly the invalid-credentials string.
        if (message == resources.getString(R.string.error_invalid_credentials)) {
            currentPasswordField?.error = message
        }
    }

    private fun showSnackbar(text: String) {
        val rootView = findViewById<View>(android.R.id.content).rootView
        // The text is wrapped in a white font tag and parsed as HTML, so characters such as < in
        // the message are read as markup.
        val colorfulText = Html.fromHtml("<font color=\"#ffffff\">$text</font>")
        Snackbar.make(rootView, colorfulText, Snackbar.LENGTH_LONG).show()
    }

    private fun showForm() {
        formContainer?.visibility = View.VISIBLE
        progressContainer?.visibility = View.GONE
    }

    private fun showProgress() {
        formContainer?.visibility = View.GONE
        progressContainer?.visibility = View.VISIBLE
    }

    private fun updatePassword(newPassword: String) {
        premiumGate.changePassword(newPassword, object : BackendInteractor.Callback {
            override fun onSuccess() {
                showForm()
                showToast(getString(R.string.password_changed))
                // The toast is shown before finish() closes this screen, so the confirmation is
                // still seen after it.
                finish()
            }

            override fun onError(e: Exception?) {
                showForm()
                val msg = appSession.messageFor(e)
                showSnackbar(msg)
            }
        })
    }
}
