/*
 * Takes an email and password and sends them to premiumGate to sign in, sign up or request a
 * password reset. Each action checks the fields first, then swaps the form for a progress view
 * while the request is pending. A failure brings the form back and shows appSession's message for
 * the error in a snackbar. A successful sign-in or sign-up sets RESULT_OK and finishes, while a
 * successful reset only shows a confirmation and leaves the screen open.
 */
package ru.talrefen.protectednotes.module.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import app.account.BackendInteractor
import app.host.BaseActivity
import app.util.hideKeyboard
import com.google.android.material.snackbar.Snackbar
import ru.talrefen.protectednotes.R

/** Sign in, sign up and password reset by email; finishes with RESULT_OK once signed in. */
class LoginEmailActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context) = Intent(context, LoginEmailActivity::class.java)

        /**
         * Returns the same intent as createIntent.
         */
        @JvmStatic
        fun newInstance(context: Context) = createIntent(context)
    }

    /**
     * The views are nullable and set in onCreate, so the ?. accesses below do nothing if they are
     * unset.
     */
    private var formContainer: View? = null
    private var progressContainer: View? = null
    private var emailField: EditText? = null
    private var passwordField: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_email)

        findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_back_arrow_24dp)
            setNavigationOnClickListener { finish() }
        }
        formContainer = findViewById(R.id.layout_form)
        progressContainer = findViewById(R.id.layout_progress)
        emailField = findViewById(R.id.et_email)
        passwordField = findViewById(R.id.et_password)

        findViewById<View>(R.id.btn_sign_in).setOnClickListener { submit(false) }
        findViewById<View>(R.id.btn_sign_up).setOnClickListener { submit(true) }
        findViewById<View>(R.id.btn_forgot_password).setOnClickListener { sendPasswordReset() }

        // Logged only on first creation, not when the activity is recreated after a configuration
        // change.
        if (savedInstanceState == null) analyticsLogger.logSignInScreenOpened()
    }

    /** The same 6 to 20 characters as ChangePasswordActivity. */
    private fun isValidPasswordLength(password: String): Boolean =
        password.length >= 6 && password.length < 21

    /**
     * Returns the trimmed email. When it is empty or blank, it sets an error on the field and
     * returns null instead, and callers stop there.
     */
    private fun readEmail(): String? {
        val email = emailField?.text?.toString()?.trim()
        if (email.isNullOrEmpty()) {
            emailField?.error = getString(R.string.error_empty_field)
            return null
        }
        return email
    }

    private fun submit(isSignUp: Boolean) {
        val email = readEmail() ?: return
        // The password is not trimmed, so spaces count toward its length.
        val password = passwordField?.text?.toString() ?: ""
        if (password.isEmpty()) {
            passwordField?.error = getString(R.string.error_empty_field)
            return
        }
        // A length outside 6 to 20 shows a snackbar with those bounds rather than a field error; 5
        // or 21 characters are both rejected.
        if (!isValidPasswordLength(password)) {
            showSnackbar(getString(R.string.error_invalid_password_range, 6, 20))
            return
        }
        hideKeyboard()
        // From here until a callback runs, only the progress view shows, so the buttons cannot be
        // tapped again.
        showProgress()

        val callback = object : BackendInteractor.Callback {
            override fun onSuccess() {
                if (isSignUp) {
                    analyticsLogger.logAccountCreated()
                    // The verification email is not waited for: both of its callbacks are empty,
                    // and the activity finishes right away whatever the outcome.
                    premiumGate.sendVerificationEmail(object : BackendInteractor.Callback {
                        override fun onSuccess() {}
                        override fun onError(e: Exception?) {}
                    })
                } else {
                    analyticsLogger.logSignInCompleted()
                }
                // RESULT_OK tells the caller the user is signed in; leaving any other way keeps
                // the default RESULT_CANCELED.
                setResult(Activity.RESULT_OK)
                finish()
            }

            // The form comes back so the user can correct the entry and try again.
            override fun onError(e: Exception?) {
                showForm()
                showSnackbar(appSession.messageFor(e))
            }
        }
        // Both calls share one callback, and isSignUp decides which analytics event it logs and
        // whether a verification email follows.
        if (isSignUp) premiumGate.signUp(email, password, callback)
        else premiumGate.signIn(email, password, callback)
    }

    private fun sendPasswordReset() {
        val email = readEmail() ?: return
        hideKeyboard()
        showProgress()
        // The reset needs only the email, so the password field is not checked here.
        premiumGate.sendPasswordReset(email, object : BackendInteractor.Callback {
            override fun onSuccess() {
                showForm()
                showSnackbar(getString(R.string.password_reset_letter_send))
            }

            override fun onError(e: Exception?) {
                showForm()
                showSnackbar(appSession.messageFor(e))
            }
        })
    }

    private fun showSnackbar(text: String) {
        // The snackbar is anchored on the window's root view.
        val rootView = findViewById<View>(android.R.id.content).rootView
        // The message is wrapped in an HTML font tag so it shows white.
        val colorfulText = Html.fromHtml("<font color=\"#ffffff\">$text</font>")
        Snackbar.make(rootView, colorfulText, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Form and progress are always switched together, so exactly one of them is visible.
     */
    private fun showForm() {
        formContainer?.visibility = View.VISIBLE
        progressContainer?.visibility = View.GONE
    }

    private fun showProgress() {
        formContainer?.visibility = View.GONE
        progressContainer?.visibility = View.VISIBLE
    }
}
