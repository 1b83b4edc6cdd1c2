/*
 * Shows a premium screen that loads plan details from BillingManager and switches among four
 * mutually exclusive blocks: loading, plan options, purchased or trial, and error. refreshState
 * picks the mode. A discount end time in AppPreferences that is still in the future loads the
 * trial mode; otherwise the default mode loads, and a matching promo code loads the activated
 * mode. loadPlans fetches on the io scheduler and delivers on the main thread to
 * handlePlansResult, which routes by mode to showPlanInfo, showPurchased or showError.
 * Dependencies must be injected in onCreate before onCreateView runs initViews, because initViews
 * already starts a load.
 */
package ru.talrefen.protectednotes.module.pref_premium

import android.content.res.Configuration
import android.graphics.Paint
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.SkuDetails
import com.google.android.material.snackbar.Snackbar
import app.analytics.AppPreferences
import app.analytics.BillingManager
import app.analytics.EventTracker
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import me.relex.circleindicator.CircleIndicator
import app.model2.AccountDetails
import app.onboarding.OnboardingAdapter
import app.onboarding.OnboardingPage
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.custom.ReadableMessageException
import app.attrs.SchedulersFactory

class PrefPremiumFragment : Fragment() {

    /**
     * The mode constants travel from the load* methods through loadPlans into handlePlansResult,
     * which chooses the screen by them.
     */
    companion object {
        fun create(): PrefPremiumFragment {
            return PrefPremiumFragment()
        }

        private const val MODE_DEFAULT = 0
        private const val MODE_ACTIVATED = 1
        private const val MODE_TRIAL = 2
    }

    /**
     * Casts the host activity on every access, so it throws if the fragment is detached or hosted
     * by another activity type; callers reached asynchronously check isAdded first.
     */
    private val premiumActivity: PrefPremiumActivity
        get() = (activity as PrefPremiumActivity)


    /**
     * Filled by injectDependencies in onCreate; reading any of these before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject lateinit var billingHelper: BillingManager
    @Inject lateinit var schedulersFactory: SchedulersFactory
    @Inject lateinit var analytics: EventTracker
    @Inject lateinit var prefManager: AppPreferences

    /**
     * View references stay null until initViews runs, so the show methods use safe calls and
     * become no-ops for views not yet found.
     */
    private var progressView: View? = null
    private var resultsView: ViewGroup? = null
    private var purchasedView: ViewGroup? = null
    private var rootView: View? = null

    private var titleText: TextView? = null
    private var subtitleText: TextView? = null
    private var priceText: TextView? = null
    private var firstOptionView: ViewGroup? = null
    private var secondOptionView: ViewGroup? = null
    private var thirdOptionView: ViewGroup? = null
    private var errorView: ViewGroup? = null
    private var errorText: TextView? = null
    private var buttonText: TextView? = null

    private var viewPager: ViewPager? = null
    private var pageIndicator: CircleIndicator? = null
    private var infoButton: View? = null

    /**
     * The loading block is shown before subscribing, and mode is captured by the success lambda,
     * so each result is handled with the mode it was requested for; stream errors go to showError.
     */
    private fun loadPlans(mode: Int) {
        showLoading()
        billingHelper.observePremiumStatus()
                .subscribeOn(schedulersFactory.io())
                .observeOn(schedulersFactory.mainThread())
                .subscribe({
                    handlePlansResult(mode, it)
                }, {
                    showError(it)
                })

    }

    /**
     * With non-empty details, MODE_ACTIVATED and MODE_TRIAL both show the purchased block,
     * differing only in showTime. MODE_DEFAULT and any other value show the plan options. For
     * example, refreshState with an active trial passes 2, which reaches showPurchased(details,
     * true).
     */
    private fun handlePlansResult(mode: Int, accountDetails: AccountDetails) {
        if (!accountDetails.isEmpty()) {
            when (mode) {
                MODE_ACTIVATED -> showPurchased(accountDetails, false)
                MODE_TRIAL -> showPurchased(accountDetails, true)
                else -> {
                    showPlanInfo(accountDetails)
                }
            }

        } else {
            // Empty details count as a failure; wrapping the generic text in
            // ReadableMessageException lets showError display it unchanged.
            showError(ReadableMessageException(getString(R.string.error_something_went_wrong)))
        }
    }

    private fun loadDefaultState() {
        loadPlans(MODE_DEFAULT)
    }

    private fun showPlanInfo(details: AccountDetails) {
        // Results arrive asynchronously and may come after the fragment is detached, when
        // getString and premiumActivity would fail; the same guard opens showPurchased and
        // showError.
        if (!isAdded) return

        progressView?.visibility = View.GONE
        resultsView?.visibility = View.VISIBLE
        purchasedView?.visibility = View.GONE
        errorView?.visibility = View.GONE

        // The texts are copied from the AccountDetails fields as they are, with no formatting.
        titleText?.text = details.user
        priceText?.text = details.site
        subtitleText?.text = details.password
        buttonText?.text = details.category

        // Each option passes a different AccountDetails field as its SKU. A null field makes
        // purchaseSku do nothing, but the click is still logged.
        firstOptionView?.setOnClickListener {
            purchaseSku(details.tag)
            premiumActivity.analytics.logPremiumButtonClicked()
        }

        secondOptionView?.setOnClickListener {
            purchaseSku(details.email)
            premiumActivity.analytics.logPremiumButtonClicked()
        }

        // The info button appears only when shouldShowOffer holds, which needs both a pending lock
        // and portrait orientation.
        infoButton?.visibility = if (shouldShowOffer()) View.VISIBLE else View.GONE

        thirdOptionView?.setOnClickListener {
            purchaseSku(details.extra)
            premiumActivity.analytics.logPremiumButtonClicked()
        }
    }

    /**
     * Clamps at zero. With end 10_000 and now 4_000 it returns 6_000, and with end 3_000 it
     * returns 0. A stored 0 also yields 0.
     */
    private fun getRemainingMillis(): Long {
        val currentTimeMillis = System.currentTimeMillis()
        val endMillis = prefManager.getDiscountEndMillis()
        return if (endMillis <= currentTimeMillis) 0 else endMillis - currentTimeMillis
    }

    /**
     * A stored 0 means no trial. An expired end time is reset to 0 as a side effect, so later
     * calls return early without reading the clock.
     */
    private fun isTrialActive(): Boolean {
        val endMillis = prefManager.getDiscountEndMillis()
        if (endMillis == 0L) return false

        val currentTimeMillis = System.currentTimeMillis()
        return if (currentTimeMillis < endMillis) {
            true
        } else {
            prefManager.setDiscountEndMillis(0)
            false
        }
    }

    /**
     * showTime controls both the "active until" text and the countdown line.
     */
    private fun showPurchased(details: AccountDetails, showTime: Boolean) {
        if (!isAdded) return

        progressView?.visibility = View.GONE
        resultsView?.visibility = View.GONE
        purchasedView?.visibility = View.VISIBLE
        errorView?.visibility = View.GONE

        val textAlreadyActiveUntil = rootView?.findViewById<TextView>(R.id.pref_premium_text_active_until)
        textAlreadyActiveUntil?.visibility = if (showTime) View.VISIBLE else View.GONE
        textAlreadyActiveUntil?.text = getString(R.string.premium_your_plan_active_until, details.notes)

        // If this view is missing, the method returns here, and the price text, unlock button and
        // countdown are left unset.
        val button = rootView?.findViewById<TextView>(R.id.pref_premium_text_full_price) ?: return
        button.apply {
            text = details.user
            // The OR keeps the paint flags already set and adds strike-through.
            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        val textPrice = rootView?.findViewById<TextView>(R.id.pref_premium_text_purchased_price)
        textPrice?.text = getString(R.string.premium_price_with_currency, details.login)

        rootView?.findViewById<Button>(R.id.pref_premium_button_unlock)?.setOnClickListener {
            purchaseSku(details.pin)
            premiumActivity.analytics.logPremiumButtonClicked()
        }

        val textTimeTried = rootView?.findViewById<TextView>(R.id.pref_premium_text_time_tried)

        if (showTime) {
            textTimeTried?.visibility = View.VISIBLE
            startCountdown(textTimeTried)
        } else {
            textTimeTried?.visibility = View.GONE
        }
    }

    /**
     * Does nothing when the fragment is detached or the SKU is null; otherwise the string is
     * wrapped in SkuDetails and handed to the billing flow.
     */
    private fun purchaseSku(sku: String?) {
        val activity = activity ?: return
        sku?.let { billingHelper.launchPurchaseFlow(activity, SkuDetails(it)) }
    }

    private fun startCountdown(textTimeTried: TextView?) {
        // The remaining time is read once at start. If it is 0, CountDownTimer calls onFinish at
        // once and never ticks, so the text keeps its layout content.
        val millis = getRemainingMillis()
        PlanCountdownTimer(millis, this@PrefPremiumFragment, textTimeTried).start()
    }

    // Formats a duration as HH:MM:SS, ignoring whole days
    private fun formatTime(millis: Long): String {
        // For example, 90_061_000 ms is 1 day 1 h 1 min 1 s, so hours are 25 - 24 = 1, minutes
        // 1501 - 1500 = 1 and seconds 90061 - 90060 = 1, which gives "01:01:01".
        val unit = TimeUnit.MILLISECONDS
        return String.format("%02d:%02d:%02d",
                unit.toHours(millis) - TimeUnit.DAYS.toHours(unit.toDays(millis)),
                unit.toMinutes(millis) - TimeUnit.HOURS.toMinutes(unit.toHours(millis)),
                unit.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(unit.toMinutes(millis)))
    }

    /**
     * Only a ReadableMessageException shows its own message; any other throwable shows the generic
     * error string.
     */
    private fun showError(error: Throwable) {
        if (!isAdded) return

        progressView?.visibility = View.GONE
        resultsView?.visibility = View.GONE
        purchasedView?.visibility = View.GONE
        errorView?.visibility = View.VISIBLE

        val message = (error as? ReadableMessageException)?.humanReadableMessage
                ?: requireActivity().getString(R.string.error_something_went_wrong)
        errorText?.text = message
    }

    /**
     * The OK button has an empty handler, so it only dismisses the dialog.
     */
    private fun showMessageDialog(textResId: Int) {
        val dialogBuilder = premiumActivity.newAlertBuilder()
                .setMessage(textResId)
                .setPositiveButton(R.string.action_ok) { _, _ -> }
        dialogBuilder.create().show()
    }

    /**
     * Unlike the other show methods this has no isAdded guard; it touches only stored view
     * references.
     */
    private fun showLoading() {
        progressView?.visibility = View.VISIBLE
        resultsView?.visibility = View.GONE
        purchasedView?.visibility = View.GONE
        errorView?.visibility = View.GONE
    }

    /**
     * Titles and descriptions are paired by the same array index. The base list uses indices 0, 1,
     * 2 and 4. When unlocked, indices 3 and 5–9 are appended, so both arrays then need at least
     * ten entries.
     */
    private fun createPlanItems(): MutableList<OnboardingPage> {
        val list = mutableListOf(
                OnboardingPage(R.drawable.ic_premium_unlimited_roles, resources.getStringArray(R.array.premium_plan_title)[0], resources.getStringArray(R.array.premium_plan_description)[0]),
                OnboardingPage(R.drawable.ic_premium_unlimited_notes, resources.getStringArray(R.array.premium_plan_title)[1], resources.getStringArray(R.array.premium_plan_description)[1]),
                OnboardingPage(R.drawable.ic_premium_attachments, resources.getStringArray(R.array.premium_plan_title)[2], resources.getStringArray(R.array.premium_plan_description)[2]),
                OnboardingPage(R.drawable.ic_premium_support, resources.getStringArray(R.array.premium_plan_title)[4], resources.getStringArray(R.array.premium_plan_description)[4])
        )

        if (premiumActivity.isUnlocked()) {
            list.addAll(listOf(
                    OnboardingPage(R.drawable.ic_premium_multiple, resources.getStringArray(R.array.premium_plan_title)[3], resources.getStringArray(R.array.premium_plan_description)[3]),
                    OnboardingPage(R.drawable.ic_premium_unlimited_audio, resources.getStringArray(R.array.premium_plan_title)[5], resources.getStringArray(R.array.premium_plan_description)[5]),
                    OnboardingPage(R.drawable.ic_premium_unlimited_files, resources.getStringArray(R.array.premium_plan_title)[6], resources.getStringArray(R.array.premium_plan_description)[6]),
                    OnboardingPage(R.drawable.ic_premium_themes, resources.getStringArray(R.array.premium_plan_title)[7], resources.getStringArray(R.array.premium_plan_description)[7]),
                    OnboardingPage(R.drawable.ic_premium_lockscreen_gestures, resources.getStringArray(R.array.premium_plan_title)[8], resources.getStringArray(R.array.premium_plan_description)[8]),
                    OnboardingPage(R.drawable.ic_premium_launcher_icons, resources.getStringArray(R.array.premium_plan_title)[9], resources.getStringArray(R.array.premium_plan_description)[9])
            ))
        }
        return list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the fields are set before any later lifecycle
        // step. The cast requires an attached activity whose application is NotepadApp.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    private fun injectDependencies() {
        (activity?.application as NotepadApp).appComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.pref_premium_fragment, container, false)
        // Assigned before initViews, because initViews looks up several views through rootView
        // rather than view.
        rootView = view
        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        // When detached, this returns before any field is set, leaving all view references null
        // and no load started.
        val activity = activity ?: return

        progressView = view.findViewById(R.id.pref_premium_loading_block)
        resultsView = view.findViewById(R.id.pref_premium_results_block)
        purchasedView = view.findViewById(R.id.pref_premium_purchased_block)

        firstOptionView = view.findViewById(R.id.pref_premium_block_first_option)
        secondOptionView = view.findViewById(R.id.pref_premium_block_second_option)
        thirdOptionView = view.findViewById(R.id.pref_premium_block_third_option)

        titleText = view.findViewById(R.id.pref_premium_text_title)
        subtitleText = view.findViewById(R.id.pref_premium_text_subtitle)
        priceText = view.findViewById(R.id.pref_premium_text_price)
        buttonText = view.findViewById(R.id.pref_premium_text_button)

        errorView = view.findViewById(R.id.pref_premium_error_block)
        errorText = view.findViewById(R.id.pref_premium_text_error)

        viewPager = view.findViewById(R.id.viewpager)
        viewPager?.adapter = OnboardingAdapter(activity, createPlanItems(), premiumActivity.isNonDefaultTheme())
        // A limit of 9 keeps up to nine pages alive on each side, so with at most ten pages none
        // is recreated while swiping.
        viewPager?.offscreenPageLimit = 9

        pageIndicator = view.findViewById(R.id.pager_indicator)
        pageIndicator?.setViewPager(viewPager)

        infoButton = view.findViewById(R.id.btn_info)
        infoButton?.setOnClickListener { showMessageDialog(R.string.all_plans_half_price_message) }

        // Retry reruns refreshState, which checks the trial end time again and may pick a
        // different mode.
        rootView?.findViewById<View>(R.id.pref_premium_error_button_try_again)?.setOnClickListener {
            refreshState()
        }

        rootView?.findViewById<View>(R.id.btn_back)?.setOnClickListener {
            this@PrefPremiumFragment.activity?.onBackPressed()
        }

        rootView?.findViewById<View>(R.id.btn_overflow)?.setOnClickListener { view ->
            showMenu(view)
        }

        // LinkMovementMethod makes link spans in these texts respond to taps.
        view.findViewById<TextView>(R.id.pref_premium_text_agreement).apply {
            isClickable = true
            movementMethod = LinkMovementMethod.getInstance()
        }

        view.findViewById<TextView>(R.id.pref_premium_text_agreement_restore).apply {
            isClickable = true
            movementMethod = LinkMovementMethod.getInstance()
        }

        // Every view creation starts a fresh load, so the shown state is rebuilt after a
        // configuration change.
        refreshState()

        val root = view.findViewById<ViewGroup>(R.id.pref_premium_root)

        // The root background follows the same theme flag that was passed to the pager adapter.
        if (premiumActivity.isNonDefaultTheme()) {
            root.background = resources.getDrawable(R.drawable.grey_background_wide_round)
        } else {
            root.background = resources.getDrawable(R.drawable.purple_background_wide_round)
        }
    }

    /**
     * Public, so the host can force a reload. The trial check runs first because it also clears an
     * expired end time.
     */
    fun refreshState() {
        when {
            isTrialActive() -> loadTrialState()
            else -> loadDefaultState()
        }
    }

    private fun shouldShowOffer(): Boolean = premiumActivity.isLockPending() &&
            premiumActivity.getOrientation() == Configuration.ORIENTATION_PORTRAIT

    private fun loadActivatedState() {
        loadPlans(MODE_ACTIVATED)
    }

    /**
     * Public entry point for the trial mode, which shows the purchased block together with the
     * countdown.
     */
    fun loadTrialState() {
        loadPlans(MODE_TRIAL)
    }

    // Updates the remaining trial time once per second while the fragment is attached
    private class PlanCountdownTimer constructor(millisInFuture: Long,
                                                 private val fragment: PrefPremiumFragment,
                                                 private val textTimeTried: TextView?) :
            CountDownTimer(millisInFuture, 1000) {

        /**
         * Ticks each second. Updates are skipped once the fragment is detached, because getString
         * would fail then.
         */
        override fun onTick(millisUntilFinished: Long) {
            if (fragment.isAdded) {
                textTimeTried?.text = fragment.getString(R.string.premium_time_tried_will_end_format,
                        fragment.formatTime(millisUntilFinished))
            }
        }

        /**
         * Nothing runs on finish, so the last tick's text stays on screen.
         */
        override fun onFinish() {}
    }

    private fun showMenu(view: View) {
        val popup = PopupMenu(activity, view)
        popup.inflate(R.menu.premium_menu)

        // Only the promo item is handled. Returning false for other items leaves them to default
        // handling.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.premium_menu_promo -> {
                    showPromoDialog()
                    true
                }
                else -> false
            }
        }

        popup.show()
    }

    private fun showPromoDialog() {
        val promoCodeView = layoutInflater.inflate(R.layout.promo_code_dialog, null)
        val editText = promoCodeView.findViewById<EditText>(R.id.promo_code_dialog_edit_code)
        editText.hint = getText(R.string.pref_promo_code_hint)
        // Asks the keyboard for capital letters; the typed text itself is not changed.
        editText.inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS

        premiumActivity
                .newAlertBuilder()
                .setTitle(R.string.pref_enter_promo_code)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.action_ok)) { _, _ ->
                    val code = editText.text.toString()
                    // Empty input is ignored without any message.
                    if (code.isNotEmpty()) {
                        applyPromoCode(code)
                    }
                }
                .setNegativeButton(getString(R.string.action_cancel)) { _, _ -> }
                .setView(promoCodeView)
                .create().show()
    }

    private fun applyPromoCode(code: String) {
        // The comparison is exact and case-sensitive. A match logs the event and loads the
        // activated mode, which shows the purchased block without a timer.
        if (premiumActivity.getPromoCode() == code) {
            analytics.logPromoCodeEntered()
            loadActivatedState()
        } else {
            showSnackbar(getString(R.string.premium_code_invalid))
        }
    }

    fun showSnackbar(message: String) {
        // The message is wrapped in an HTML font tag so it renders in white on the snackbar, which
        // is anchored to the content view's root.
        val snackbar = Snackbar.make(
                requireActivity().findViewById<View>(android.R.id.content).rootView,
                Html.fromHtml("<font color=\"" + "#ffffff" + "\">" + message + "</font>"),
                Snackbar.LENGTH_SHORT
        )
        snackbar.show()
    }
}
