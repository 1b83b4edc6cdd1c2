package passwords.presenter

import androidx.annotation.StringRes

import app.model2.PasswordItem

/**
 * What PasswordEditPresenter shows on the edit screen: the loaded password or an error.
 */
interface PasswordEntry {
    fun showPassword(password: PasswordItem)

    /**
     * The error comes as a string resource id, not as text.
     */
    fun showError(@StringRes resId: Int)
}
