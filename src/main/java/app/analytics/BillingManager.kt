/*
 * Wraps the Play Billing client to connect to the billing service, load product prices, check what
 * the user owns and run the purchase flow. startConnection creates the client and reports a
 * successful setup to the given StateListener. The other calls use billingClient, which stays null
 * until then and is cleared again by endConnection. Prices come from observePremiumStatus, where
 * the subscription details query builds an AccountDetails and then hands it to an in-app query
 * that adds the unlimited product's price. Purchases finished in the billing UI arrive through the
 * client's listener in onPurchasesUpdated, which verifies, reports and acknowledges them, while
 * the premium checks reduce the owned purchases to a yes/no answer through listener callbacks.
 */
package app.analytics

import android.app.Activity
import android.content.Context
import android.util.Log
import app.model2.AccountDetails
import app.util.PurchaseSecurity
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.QueryPurchasesParams
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.custom.ReadableMessageException
import java.text.DecimalFormat
import kotlin.math.roundToInt

class BillingManager(private val context: Context) {

    companion object

    /**
     * Gates only the Log.d calls; Log.w and Log.e output is written whatever this holds.
     */
    private var debugLogging: Boolean = false
    private val tag = "TAGG: " + BillingManager::class.java.simpleName

    // Constants
    private val monthlySubSKU = "sub_premium_monthly_v4"
    private val yearlySubSKU = "sub_premium_yearly_v3"
    private val discountSubSKU = "sub_premium_discount_v2"
    /**
     * Queried as an in-app product in buildInAppSingle, and also accepted as a premium purchase by
     * checkSubscribed.
     */
    private val unlimitedSKU = "sub_premium_unlimited"

    /**
     * One-time product IDs that hasPremiumPurchase counts as premium.
     */
    private val disableAdsSKU = "private.notepad.disable_ads"
    private val backupSKU = "private.notepad.backupdata"
    private val premiumSKU = "private.notepad.premium"

    /**
     * Passed with each purchase's original JSON and signature to PurchaseSecurity.verifyPurchase
     * before a purchase is reported.
     */
    private val licenseKey = "YOUR_BASE64_LICENSE_KEY"

    /**
     * Null until startConnection runs; endConnection resets it only if the client is ready, so a
     * client that never connected is kept.
     */
    private var billingClient: BillingClient? = null

    /**
     * Stored by the setters and startConnection, but the connection callback calls the listener
     * captured as startConnection's parameter, not this field.
     */
    private var stateListener: StateListener? = null
    private var purchaseListener: PurchaseFlowListener? = null

    interface StateListener {
        fun onConnected()
    }

    /**
     * Receives the outcome of purchases made through launchPurchaseFlow; any callback is dropped
     * while no listener is set.
     */
    interface PurchaseFlowListener {
        fun onPurchaseVerified(sku: String)
        fun onItemAlreadyOwned()
        fun onError(message: String)
    }

    interface PurchasesListener {
        fun onPurchasesResult(purchases: List<Purchase>)
    }

    interface PremiumListener {
        fun onPremiumResult(premium: Boolean)
    }

    /**
     * Turns the list from checkSubscribed into a boolean: that method passes a one-item list on a
     * match and an empty list otherwise, so non-empty means premium.
     */
    class PremiumCallbackAdapter(private val listener: PremiumListener) : PurchasesListener {
        override fun onPurchasesResult(purchases: List<Purchase>) {
            val premium = purchases.isNotEmpty()
            listener.onPremiumResult(premium)
        }
    }

    /**
     * Observable.create defers the query until something subscribes; the emitter then gets either
     * one value and completion or one error.
     */
    private fun buildInAppSingle(accountDetails: AccountDetails): Observable<AccountDetails> {
        val singleItem: MutableList<String> = ArrayList()
        singleItem.add(unlimitedSKU)
        val inApp: SkuDetailsParams.Builder = SkuDetailsParams.newBuilder().apply {
            setSkusList(singleItem)
            setType(BillingClient.SkuType.INAPP)
        }
        return Observable.create { emitter -> queryInAppDetails(inApp, accountDetails, emitter) }
    }

    private fun queryInAppDetails(
        inApp: SkuDetailsParams.Builder,
        accountDetails: AccountDetails,
        emitter: ObservableEmitter<AccountDetails>
    ) {
        billingClient?.querySkuDetailsAsync(inApp.build()) { billingResult, skuDetailsList ->
            handleInAppDetailsResponse(emitter, accountDetails, billingResult, skuDetailsList)
        }
    }

    private fun handleInAppDetailsResponse(
        emitter: ObservableEmitter<AccountDetails>,
        accountDetails: AccountDetails,
        billingResult: BillingResult,
        skuDetailsList: List<SkuDetails>?
    ) {
        // A value is emitted only when the response is OK and the list is present; any other
        // result becomes an error carrying a readable message.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            emitter.onNext(applyUnlimitedDetails(skuDetailsList, accountDetails))
            emitter.onComplete()
        } else {
            Log.e(tag, "Billing items response error = ${billingResult.responseCode}")
            emitter.onError(ReadableMessageException(getBillingErrorMessage(billingResult.responseCode)))
        }
    }

    private fun createInAppSingle(accountDetails: AccountDetails): Observable<AccountDetails> {
        return buildInAppSingle(accountDetails)
    }

    // Reports the collected purchases once both the subscription and the in-app queries have succeeded
    private fun queryActivePurchases(listener: PurchasesListener) {
        // Both queries run at once and their callbacks can finish in any order; whichever succeeds
        // second finds the other's flag set and delivers the combined list, so the listener gets
        // both kinds of purchases in one call.
        var subFound = false
        var inAppFound = false

        val activePurchases: MutableList<Purchase> = ArrayList()

        val subParams = QueryPurchasesParams.newBuilder().apply {
            setProductType(BillingClient.SkuType.SUBS)
        }.build()

        billingClient?.queryPurchasesAsync(subParams) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                activePurchases.addAll(purchases)
                subFound = true
                if (inAppFound) listener.onPurchasesResult(activePurchases)
            }
        }

        val inAppParams = QueryPurchasesParams.newBuilder().apply {
            setProductType(BillingClient.SkuType.INAPP)
        }.build()

        billingClient?.queryPurchasesAsync(inAppParams) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                activePurchases.addAll(purchases)
                inAppFound = true
                if (subFound) listener.onPurchasesResult(activePurchases)
            }
        }
    }

    /**
     * One SUBS query for all three subscription IDs; the result is matched back to each ID in
     * buildSubscriptionInfo.
     */
    private fun createSubscriptionSingle(): Observable<AccountDetails> {
        val skuList: MutableList<String> = ArrayList()
        skuList.add(monthlySubSKU)
        skuList.add(yearlySubSKU)
        skuList.add(discountSubSKU)
        val params: SkuDetailsParams.Builder = SkuDetailsParams.newBuilder().apply {
            setSkusList(skuList)
            setType(BillingClient.SkuType.SUBS)
        }
        return Observable.create { emitter -> querySubDetails(params, emitter) }
    }

    private fun querySubDetails(params: SkuDetailsParams.Builder, emitter: ObservableEmitter<AccountDetails>) {
        if (billingClient == null) {
            val errorMessage = context.getString(R.string.error_message_billing_client_exception)
            emitter.onError(ReadableMessageException(errorMessage))
        }

        billingClient?.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            handleSubDetailsResponse(emitter, billingResult, skuDetailsList)
        }
    }

    /**
     * Same contract as handleInAppDetailsResponse, but it builds a fresh AccountDetails from the
     * subscription prices.
     */
    private fun handleSubDetailsResponse(
        emitter: ObservableEmitter<AccountDetails>,
        billingResult: BillingResult,
        skuDetailsList: List<SkuDetails>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            emitter.onNext(buildSubscriptionInfo(skuDetailsList))
            emitter.onComplete()
        } else {
            Log.e(tag, "Billing items response error = ${billingResult.responseCode}")
            emitter.onError(ReadableMessageException(getBillingErrorMessage(billingResult.responseCode)))
        }
    }

    /**
     * The answer comes from the first purchase whose first product ID is one of the three one-time
     * IDs: true only if that purchase is in PURCHASED state. It is false when nothing matches,
     * including an empty list.
     */
    private fun hasPremiumPurchase(purchases: List<Purchase>): Boolean {
        if (debugLogging) Log.d(tag, "InApp list size = ${purchases.size}")
        for (purchase in purchases) {
            val sku = purchase.skus[0]
            if (sku == disableAdsSKU || sku == backupSKU || sku == premiumSKU) {
                if (debugLogging) Log.d(tag, "User is premium, purchase = $purchase")
                return purchase.purchaseState == Purchase.PurchaseState.PURCHASED
            }
        }
        if (debugLogging) Log.d(tag, "User is not premium")
        return false
    }

    /**
     * The listener is called only when the query returned OK.
     */
    private fun notifyPremiumStatus(
        listener: PremiumListener,
        billingResult: BillingResult,
        purchases: List<Purchase>
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val premium = hasPremiumPurchase(purchases)
            listener.onPremiumResult(premium)
        }
    }

    /**
     * With OK, each purchase whose signature verifies and whose state is PURCHASED is reported by
     * its first product ID and then acknowledged; pending or unverified purchases are skipped. Any
     * other code goes to handleBillingError.
     */
    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            for (purchase in purchases) {
                if (PurchaseSecurity.verifyPurchase(licenseKey, purchase.originalJson, purchase.signature)) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

                        purchaseListener?.onPurchaseVerified(purchase.skus[0])
                        acknowledgePurchase(purchase)
                    }
                }
            }
        } else {
            handleBillingError(billingResult.responseCode)
        }

        if (debugLogging) Log.d(tag, "BillingClient listener: responseCode = ${billingResult.responseCode}")
        if (debugLogging) Log.d(tag, "BillingClient listener: purchase = ${purchases[0].originalJson}")
    }

    /**
     * If the list holds the unlimited product more than once, the last entry wins. If it is
     * absent, accountDetails comes back unchanged; otherwise category gets the formatted price and
     * extra the raw JSON.
     */
    private fun applyUnlimitedDetails(skuDetails: List<SkuDetails>, accountDetails: AccountDetails): AccountDetails {
        var unlimitedSkuDetails: SkuDetails? = null
        for (detail in skuDetails) {
            if (detail.sku == unlimitedSKU) {
                unlimitedSkuDetails = detail
            }
        }
        unlimitedSkuDetails?.let {
            accountDetails.apply {
                category = formatUnlimitedPrice(it)
                extra = it.originalJson
            }
        }
        return accountDetails
    }

    private fun formatUnlimitedPrice(skuDetails: SkuDetails): String {
        val price = skuDetails.priceAmountMicros
        val currency = skuDetails.priceCurrencyCode
        return formatPriceAmount(price, currency)
    }

    /**
     * Billing prices are in micros, so the amount is divided by 1,000,000 and printed with two
     * decimals after the currency code. For example, 2,990,000 micros in USD gives "USD 2.99". The
     * decimal separator follows the default locale.
     */
    private fun formatPriceAmount(price: Long, currency: String): String {
        val formatter = DecimalFormat("#.00")
        return "$currency ${formatter.format((price.toDouble() / 1000000))}"
    }

    /**
     * All three subscription prices must be present, or the empty AccountDetails from
     * CREATOR.createEmpty() is returned. formatUnlimitedPrice and formatSubPrice build the same
     * string, so the three prices are formatted alike.
     */
    private fun buildSubscriptionInfo(skuDetails: List<SkuDetails>): AccountDetails {

        var monthlyDetails: SkuDetails? = null
        var yearlyDetails: SkuDetails? = null
        var discountDetails: SkuDetails? = null

        for (detail in skuDetails) {
            when (detail.sku) {
                monthlySubSKU -> monthlyDetails = detail
                yearlySubSKU -> yearlyDetails = detail
                discountSubSKU -> discountDetails = detail
            }
        }

        if (monthlyDetails == null || yearlyDetails == null || discountDetails == null) return AccountDetails.CREATOR.createEmpty()

        return AccountDetails(
            formatUnlimitedPrice(monthlyDetails),
            formatSubPrice(yearlyDetails),
            formatSubPrice(discountDetails),
            formatYearlySavings(monthlyDetails, yearlyDetails),
            formatDiscountPercent(yearlyDetails, discountDetails),
            monthlyDetails.originalJson,
            yearlyDetails.originalJson,
            discountDetails.originalJson,
            null,
            null
        )
    }

    /**
     * The first argument is the monthly product and the second the yearly one. For example,
     * monthly 100,000,000 and yearly 900,000,000 micros give (1,200,000,000 − 900,000,000) /
     * 1,200,000,000 = 25%, and "25%" is inserted into the string resource.
     */
    private fun formatYearlySavings(skuDetails1: SkuDetails, skuDetails2: SkuDetails): String {
        val priceYearly = skuDetails2.priceAmountMicros
        val priceMonth = skuDetails1.priceAmountMicros
        val discountPercent =
            ((priceMonth * 12 - priceYearly).toDouble() / (priceMonth * 12).toDouble() * 100).roundToInt()
        val savings = context.getString(R.string.text_discount_yearly, "$discountPercent%")
        return savings
    }

    /**
     * The first argument is the yearly product and the second the discount one. For example,
     * yearly 900,000,000 and discount 600,000,000 micros give 300/900 = 33.3, which rounds to
     * "33%".
     */
    private fun formatDiscountPercent(skuDetails1: SkuDetails, skuDetails2: SkuDetails): String {
        val priceYearly = skuDetails1.priceAmountMicros
        val priceDiscount = skuDetails2.priceAmountMicros
        val discountPercent = ((priceYearly - priceDiscount).toDouble() / priceYearly.toDouble() * 100).roundToInt()
        return "$discountPercent%"
    }

    /**
     * Logs every code it maps. Only SERVICE_UNAVAILABLE and ITEM_UNAVAILABLE get their own text;
     * every other code shares the general billing message.
     */
    private fun getBillingErrorMessage(responseCode: Int): String {
        Log.w(tag, "Response error code = $responseCode")
        return when (responseCode) {
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                context.getString(R.string.error_message_billing_response_unavailable)
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->
                context.getString(R.string.error_message_billing_response_item_unavailable)
            else -> context.getString(R.string.error_message_billing_general)
        }
    }

    /**
     * Sends results to purchaseListener: a cancel is silent, an owned item gets its own callback
     * and every other code becomes onError with a readable message.
     */
    private fun handleBillingError(responseCode: Int) {
        when (responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // don't show error, user has cancelled the purchase
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                purchaseListener?.onItemAlreadyOwned()
            }
            else -> purchaseListener?.onError(getBillingErrorMessage(responseCode))
        }
    }

    private fun formatSubPrice(skuDetails: SkuDetails): String {
        val price = skuDetails.priceAmountMicros
        val currency = skuDetails.priceCurrencyCode
        return formatPriceAmount(price, currency)
    }

    /**
     * Acknowledges only purchased items that are not yet acknowledged; the result is only logged,
     * so a failed acknowledgement is not retried here.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

                billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    onAcknowledged(billingResult)
                }
            }
        }
    }

    private fun onAcknowledged(billingResult: BillingResult) {
        if (debugLogging) Log.d(tag, "Purchase acnknowledge result = ${billingResult.responseCode}")
    }

    /**
     * Searches the combined subscription and in-app purchases for the first one in PURCHASED state
     * whose first product ID is in the fixed set below or is unlimitedSKU. That purchase is
     * acknowledged and passed on alone, otherwise an empty list is passed. If no combined list is
     * ever delivered, the listener is not called.
     */
    fun checkSubscribed(listener: PurchasesListener) {
        queryActivePurchases(object : PurchasesListener {
            override fun onPurchasesResult(purchases: List<Purchase>) {
                if (debugLogging) Log.d(tag, "Sub list size = ${purchases.size}")

                for (purchase in purchases) {
                    val sku = purchase.skus[0]
                    if ((sku == "sub_premium_monthly" || sku == "sub_premium_yearly" || sku == "sub_premium_monthly_v2"
                                || sku == "sub_premium_yearly_v2" || sku == "sub_premium_monthly_v3"
                                || sku == "sub_premium_monthly_v4" || sku == "sub_premium_yearly_v3"
                                || sku == "sub_premium_discount_v1" || sku == "sub_premium_discount_v2"
                                || sku == unlimitedSKU) && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                    ) {

                        if (debugLogging) Log.d(tag, "User is subscribed, purchase = $purchase")

                        acknowledgePurchase(purchase)

                        listener.onPurchasesResult(listOf(purchase))
                        return
                    }
                }
                if (debugLogging) Log.d(tag, "User is not subscribed")
                listener.onPurchasesResult(emptyList())
            }
        })
    }

    /**
     * The subscription query runs first and its AccountDetails feeds the in-app query. The stream
     * emits one AccountDetails with all prices, or an error from whichever query fails.
     */
    fun observePremiumStatus(): Observable<AccountDetails> {
        return createSubscriptionSingle().flatMap { accountDetails -> createInAppSingle(accountDetails) }
    }

    /**
     * Only a failure to launch is handled here, through handleBillingError. The result of a
     * launched flow arrives later through the client listener in onPurchasesUpdated. With no
     * client, nothing happens.
     */
    fun launchPurchaseFlow(
        activity: Activity,
        skuDetails: SkuDetails
    ) {
        if (debugLogging) Log.d(tag, "Initiate purchase flow... IsReady = ${isReady()}")
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        val responseCode = billingClient?.launchBillingFlow(activity, flowParams)
        responseCode?.let {
            if (debugLogging) Log.d(tag, "purchase flow response code = ${it.responseCode}")
            if (it.responseCode != BillingClient.BillingResponseCode.OK) {
                handleBillingError(it.responseCode)
            }
        }
    }

    fun isReady(): Boolean {
        return billingClient != null && billingClient!!.isReady
    }

    /**
     * Looks only at in-app purchases through hasPremiumPurchase; when the client is not ready it
     * answers false at once without querying.
     */
    fun checkInAppPremium(listener: PremiumListener) {
        if (isReady()) {

            val inAppParams = QueryPurchasesParams.newBuilder().apply {
                setProductType(BillingClient.SkuType.INAPP)
            }.build()

            billingClient?.queryPurchasesAsync(inAppParams) { billingResult, purchases ->
                notifyPremiumStatus(listener, billingResult, purchases)
            }
        } else {
            listener.onPremiumResult(false)
        }
    }

    /**
     * Unlike checkInAppPremium, this goes through checkSubscribed, so a listed subscription or the
     * unlimited product counts as premium.
     */
    fun checkPremium(listener: PremiumListener) {
        if (isReady()) {
            checkSubscribed(PremiumCallbackAdapter(listener))
        } else {
            listener.onPremiumResult(false)
        }
    }

    fun setPurchaseFlowListener(listener: PurchaseFlowListener) {
        purchaseListener = listener
    }

    fun setStateListener(stateListener: StateListener) {
        this.stateListener = stateListener
    }

    /**
     * Pending purchases are enabled, and updates that come with a null purchase list are dropped,
     * so onPurchasesUpdated, including its error handling, runs only when a list is present.
     */
    private fun createBillingClient(): BillingClient {
        return BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener { billingResult, purchases ->
                if (purchases != null) onPurchasesUpdated(billingResult, purchases)
            }
            .build()
    }

    /**
     * If a ready client already exists, the listener is told at once. Otherwise a new client
     * replaces any earlier one, and the listener is called only on an OK setup; failures and later
     * disconnects are just logged.
     */
    fun startConnection(listener: StateListener?) {
        stateListener = listener

        // Already connected
        if (billingClient != null && isReady()) {
            if (debugLogging) Log.d(tag, "Billing is already connected")
            listener?.onConnected()
            return
        }

        if (debugLogging) Log.d(tag, "Connecting to billing...")
        billingClient = createBillingClient()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Log.w(tag, "Billing service is disconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (debugLogging) Log.d(tag, "Billing is connected")
                    listener?.onConnected()
                } else {
                    Log.e(tag, "Error connecting to billing, code = ${billingResult.responseCode}")
                }
            }
        })
    }

    fun clearPurchaseFlowListener() {
        purchaseListener = null
    }

    /**
     * Clears the state listener, then closes and drops the client only if it is ready.
     */
    fun endConnection() {
        stateListener = null

        if (isReady()) {
            billingClient?.endConnection()
            billingClient = null
        }
        if (debugLogging) Log.d(tag, "Billing is disconnected")
    }
}
