package app.protection

import android.content.res.Resources
import app.analytics.AppPreferences
import app.analytics.CryptoHelper
import app.analytics.NotesDbHelper

/**
 * Checks and stores the secret of the password and pattern screens the way PinPresenter does for
 * the PIN: a token (an imported backup's hash) is matched alone, otherwise the real password opens
 * the app and the fake one opens it in fake password mode. mode is the additional protection mode
 * a new fake password switches on (2).
 */
class ThemeProvider(
        resources: Resources,
        private val cryptoHelper: CryptoHelper,
        dbHelper: NotesDbHelper,
        private val prefs: AppPreferences,
        private val mode: Int
) {

    fun isAccepted(secret: String, token: String?): Boolean {
        // A secret that yields no hash is never accepted.
        val hash = cryptoHelper.sha1Base64(secret) ?: return false
        // A token match does not change the fake password mode.
        if (token != null) return hash == token
        return when {
            // The real password is checked first and switches fake password mode off.
            // saveFakePassword keeps the two hashes different.
            hash == prefs.getPasswordHash() -> {
                prefs.setInFakePasswordMode(false)
                true
            }
            // A stored fake hash only counts while hasFakePassword is true.
            hash == prefs.getFakePasswordHash() && prefs.hasFakePassword() -> {
                prefs.setInFakePasswordMode(true)
                true
            }
            else -> false
        }
    }

    /**
     * Returns false, storing nothing, when the fake password equals the real one.
     */
    fun saveFakePassword(secret: String): Boolean {
        val hash = cryptoHelper.sha1Base64(secret)
        if (hash == prefs.getPasswordHash()) return false
        // The mode is set before the hash is stored.
        prefs.setAdditionalProtectionMode(mode)
        prefs.setFakePasswordHash(hash)
        return true
    }
}
