/*
 * Hosts AboutFragment and serves as its AboutListener, turning back, terms and privacy taps into
 * navigation. Terms and privacy open URLs from string resources through
 * dataStore.createViewIntent. When no app can handle the intent, a toast is shown.
 */
package ru.talrefen.protectednotes.module.pref_about

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.host.BaseActivity
import ru.talrefen.protectednotes.R

class PrefAboutActivity : BaseActivity(), AboutFragment.AboutListener {

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, PrefAboutActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)

        // No back-stack entry is added, so pressing back leaves the activity rather than removing
        // the fragment.
        showFragment(AboutFragment.newInstance(), false)
    }

    override fun onBack() {
        onBackPressed()
    }

    override fun onTermsClick() {
        try {
            // ActivityNotFoundException is caught so that a device with no matching app gets a
            // message instead of a crash.
            startActivity(dataStore.createViewIntent(getString(R.string.url_terms_of_use)))
        } catch (e: ActivityNotFoundException) {
            showToast(getString(R.string.msg_browser_not_found))
        }
    }

    override fun onPrivacyPolicyClick() {
        try {
            startActivity(dataStore.createViewIntent(getString(R.string.url_privacy_policy)))
        } catch (e: ActivityNotFoundException) {
            showToast(getString(R.string.msg_browser_not_found))
        }
    }

    private fun showFragment(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        // replace removes any fragment already in the container; commit schedules the change
        // rather than running it immediately.
        transaction.replace(R.id.fragment_container_left, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }
}
