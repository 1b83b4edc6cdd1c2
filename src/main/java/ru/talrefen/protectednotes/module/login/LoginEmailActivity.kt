package ru.talrefen.protectednotes.module.login

import android.content.Context
import android.content.Intent
import app.host.BaseActivity

/** Sign in, sign up and password reset by email; finishes with RESULT_OK once signed in. */
class LoginEmailActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context) = Intent(context, LoginEmailActivity::class.java)

        @JvmStatic
        fun newInstance(context: Context) = createIntent(context)
    }
}
