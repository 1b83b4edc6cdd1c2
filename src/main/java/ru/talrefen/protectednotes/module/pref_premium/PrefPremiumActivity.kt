/*
 * Hosts PrefPremiumFragment and receives BillingManager's purchase callbacks for the time it
 * exists. It registers with events in onCreate and clears the registration in onDestroy. A
 * verified purchase closes the screen with RESULT_OK. An already-owned item or an error is shown
 * as a snackbar through the hosted fragment.
 */
package ru.talrefen.protectednotes.module.pref_premium

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.analytics.BillingManager
import app.analytics.EventTracker
import app.host.BaseActivity
import ru.talrefen.protectednotes.R

/** The premium plans screen; promoId / path tell where the user came from. */
class PrefPremiumActivity : BaseActivity(), BillingManager.PurchaseFlowListener {

    val analytics: EventTracker
        get() = analyticsLogger

    /**
     * The fragment is looked up again on each read, so this is null until the transaction commits
     * or if the container holds another fragment type.
     */
    private val premiumFragment: PrefPremiumFragment?
        get() = supportFragmentManager.findFragmentById(R.id.pref_premium_container) as? PrefPremiumFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pref_premium)
        // After recreation the fragment manager restores the fragment itself, and the screen-shown
        // event is not logged a second time.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.pref_premium_container, PrefPremiumFragment.create())
                    .commit()
            // The promo id may be null when the intent was built with no promo.
            analytics.logPremiumScreenShown(intent.getStringExtra(EXTRA_PROMO_ID))
        }
        // The listener is registered on every creation, recreation included, because onDestroy
        // clears it.
        events.setPurchaseFlowListener(this)
    }

    override fun onDestroy() {
        events.clearPurchaseFlowListener()
        super.onDestroy()
    }

    /** Leaving goes through the full-screen close dialog, whose cancel and back finish this activity. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        ExitDialogFragment.newInstance().show(supportFragmentManager, ExitDialogFragment::class.java.simpleName)
    }

    /** Only a purchase whose signature verified and that is PURCHASED arrives here. */
    override fun onPurchaseVerified(sku: String) {
        setLocked(true)
        // A caller that started this screen for a result sees RESULT_OK only after a verified
        // purchase.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onItemAlreadyOwned() {
        // The safe call means no message appears if the fragment is not attached.
        premiumFragment?.showSnackbar(getString(R.string.premium_item_already_owned))
    }

    override fun onError(message: String) {
        premiumFragment?.showSnackbar(message)
    }

    companion object {
        private const val EXTRA_PROMO_ID = "promo_id"

        @JvmStatic
        fun newIntent(context: Context, promoId: String?): Intent =
                Intent(context, PrefPremiumActivity::class.java).putExtra(EXTRA_PROMO_ID, promoId)

        @JvmStatic
        fun createIntent(activity: Activity, path: String?): Intent = newIntent(activity, path)
    }
}
