/*
 * Shows the user's current premium subscription state. On each onStart, and again whenever
 * onInitReady fires, it asks the inherited events object for purchases. The result is handled on
 * the UI thread: an empty list finishes the screen, otherwise the first purchase is bound. Binding
 * wires the manage, renew and cancel buttons and picks one of three display states from the sku
 * and the auto-renew flag. Renew and cancel both open the store's subscription page for that sku,
 * while manage opens PremiumDetailsActivity.
 */
package ru.talrefen.protectednotes.module.premium_status

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import app.host.BaseActivity
import app.analytics.BillingManager
import app.util.DateTimeUtils
import com.android.billingclient.api.Purchase
import ru.talrefen.protectednotes.R
import java.util.Calendar
import java.util.Date

class PremiumStatusActivity : BaseActivity() {
    companion object {
        fun createIntent(context: Context) = Intent(context, PremiumStatusActivity::class.java)
    }

    private var statusText: TextView? = null
    private var cancelButton: TextView? = null
    private var renewButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_status)

        val header = findViewById<View>(R.id.header)
        // themeColorIndex is used directly as a background resource id.
        header.setBackgroundResource(themeColorIndex)

        val backButton = findViewById<View>(R.id.backButton)
        backButton?.setOnClickListener { onBackClick(this) }
        statusText = findViewById(R.id.statusText)
        cancelButton = findViewById(R.id.cancelSubscription)
        renewButton = findViewById(R.id.renewSubscription)
        // This pairs with clearEventState in onDestroy.
        initializeEvents()
    }

    override fun onDestroy() {
        clearEventState()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // This runs on every return to the screen, so changes made on the store's subscription
        // page appear when the user comes back.
        loadPurchases()
    }

    private fun loadPurchases() {
        events.checkSubscribed(object : BillingManager.PurchasesListener {
            override fun onPurchasesResult(purchases: List<Purchase>) {
                // runOnUiThread runs the handler at once if the callback is already on the UI
                // thread, and otherwise posts it there, so the view updates always happen on that
                // thread.
                runOnUiThread { handlePurchases(purchases, this@PremiumStatusActivity) }
            }
        })
    }

    private fun handlePurchases(purchases: List<Purchase>, it: PremiumStatusActivity) {
        if (purchases.isEmpty()) {
            Log.w("TAGG", "No purchases")
            it.finish()
        } else {
            // Only the first purchase in the list is shown.
            it.bindPurchase(purchases[0])
        }
    }

    private fun bindPurchase(purchase: Purchase) {
        findViewById<View>(R.id.buttonManage).setOnClickListener { onManageClick(this) }

        // The first sku drives both the store links and the choice of state.
        val sku = purchase.skus[0]
        renewButton?.setOnClickListener { onRenewClick(this, sku) }
        cancelButton?.setOnClickListener { onCancelClick(this, sku) }

        when {
            // The unlimited sku takes precedence over the auto-renew flag. Otherwise an
            // auto-renewing purchase shows only the renew button and a lapsing one shows only the
            // cancel button.
            sku == "sub_premium_unlimited" -> showUnlimitedState()
            purchase.isAutoRenewing -> showActiveState(purchase)
            else -> showInactiveState(purchase)
        }
    }

    private fun onManageClick(it: PremiumStatusActivity) {
        it.openDetails()
        analyticsLogger.logSubDetailsClicked()
    }

    private fun onRenewClick(it: PremiumStatusActivity, sku: String) {
        it.openSubscriptionSettings(sku)
        analyticsLogger.logSubCancelClicked()
    }

    private fun onCancelClick(it: PremiumStatusActivity, sku: String) {
        it.openSubscriptionSettings(sku)
        analyticsLogger.logSubRestoreClicked()
    }

    private fun showUnlimitedState() {
        statusText?.text = ""
        cancelButton?.visibility = View.GONE
        renewButton?.visibility = View.GONE
    }

    private fun showActiveState(purchase: Purchase) {
        statusText?.text = getString(R.string.subscription_active_expires, formatExpiry(purchase.purchaseTime))
        cancelButton?.visibility = View.GONE
        renewButton?.visibility = View.VISIBLE
    }

    private fun showInactiveState(purchase: Purchase) {
        statusText?.text = getString(R.string.subscription_active_not_renewable, formatExpiry(purchase.purchaseTime))
        cancelButton?.visibility = View.VISIBLE
        renewButton?.visibility = View.GONE
    }

    /**
     * Adds one calendar month to the purchase time in the default time zone and formats the
     * result. Calendar clamps the day of the month, so day 31 followed by a 30-day month becomes
     * day 30.
     */
    private fun formatExpiry(time: Long): String {
        val calendar = Calendar.getInstance()
        calendar.time = Date(time)
        calendar.add(Calendar.MONTH, 1)

        return DateTimeUtils.formatDate(this, calendar.time.time)
    }

    private fun onBackClick(it: PremiumStatusActivity) {
        it.finish()
    }

    private fun openSubscriptionSettings(sku: String) {
        // If no installed app handles the view intent, startActivity throws
        // ActivityNotFoundException and a toast is shown instead.
        try {
            val link = "https://play.google.com/store/account/subscriptions?sku=$sku" +
                    "&package=$packageName"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            showToast(getString(R.string.subscription_no_app_to_open_link))
            e.printStackTrace()
        }
    }

    private fun openDetails() {
        startActivity(PremiumDetailsActivity.createIntent(this))
    }

    /**
     * This is a second trigger for loading purchases besides onStart. The listener can therefore
     * run more than once per visit, and each run rebinds the click listeners and the displayed
     * state.
     */
    override fun onInitReady() {
        loadPurchases()
    }
}
