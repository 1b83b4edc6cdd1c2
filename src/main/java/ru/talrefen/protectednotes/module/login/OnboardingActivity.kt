/*
 * Runs the first-launch walkthrough: a ViewPager of four illustrated pages with a circle
 * indicator, Next and Skip controls, and a final-page panel offering login or getting started.
 * Each page selection cross-fades between the intro controls group and the last-page group. Both
 * the get-started tap and a successful result from LoginEmailActivity lead into
 * proceedToProtection. When the intent extra allows it, that method hides the tutorial in prefs,
 * logs completion and opens the lock screen; it then finishes the activity in every case. The
 * login round trip relies on the same requestCode being used when starting the login screen and
 * when checking the result.
 */
package ru.talrefen.protectednotes.module.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.host.BaseActivity
import app.onboarding.OnboardingAdapter
import app.onboarding.OnboardingPage
import me.relex.circleindicator.CircleIndicator
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.protection.ProtectionActivity

class OnboardingActivity : BaseActivity() {

    private var nextView: View? = null
    private var skipView: View? = null
    private var loginView: Button? = null
    private var getStartedView: View? = null
    private var pager: ViewPager? = null
    private var indicator: CircleIndicator? = null
    private var introGroup: ViewGroup? = null
    private var lastPageGroup: ViewGroup? = null
    /**
     * Incremented once per onPageSelected call and sent with the completion analytics event; it
     * only ever grows, including when the user pages backwards.
     */
    private var currentPage = 0

    private val isEnabled = true
    private val TAG3 = "TAGGG : " + OnboardingActivity::class.java.simpleName
    /**
     * Request code shared by openLoginScreen and onActivityResult; results that carry any other
     * code are ignored.
     */
    private val requestCode = 9002

    /**
     * Reached from the get-started tap and after a successful login. finish() runs even when
     * shouldProceed is false, so the activity closes without marking the tutorial hidden or
     * launching the lock screen.
     */
    private fun proceedToProtection() {
        if (shouldProceed()) {
            prefs.hideAppTutorial()
            analyticsLogger.logOnboardingCompleted(currentPage)
            startActivity(ProtectionActivity.createLockIntent(this))
        }
        finish()
    }

    /**
     * Titles and texts come from two parallel string arrays read in index order 0, 2, 1, 3, so
     * array entries 1 and 2 appear swapped on screen. Each array needs at least four entries or
     * the indexing throws.
     */
    private fun createPages(): List<OnboardingPage> = listOf(
            OnboardingPage(R.drawable.ic_nt_lock_blue_120,
                    resources.getStringArray(R.array.onboarding_titles)[0],
                    resources.getStringArray(R.array.onboarding_text)[0]),
            OnboardingPage(R.drawable.ic_nt_fingerprint_120,
                    resources.getStringArray(R.array.onboarding_titles)[2],
                    resources.getStringArray(R.array.onboarding_text)[2]),
            OnboardingPage(R.drawable.ic_nt_shield_5_120,
                    resources.getStringArray(R.array.onboarding_titles)[1],
                    resources.getStringArray(R.array.onboarding_text)[1]),
            OnboardingPage(R.drawable.ic_nt_globe_120,
                    resources.getStringArray(R.array.onboarding_titles)[3],
                    resources.getStringArray(R.array.onboarding_text)[3]))

    private fun initViews() {
        introGroup = findViewById(R.id.intro_group)
        // Intro controls start shown and the last-page group hidden, which matches page 0.
        introGroup?.visibility = View.VISIBLE
        lastPageGroup = findViewById(R.id.last_page_group)
        lastPageGroup?.visibility = View.INVISIBLE

        pager = findViewById(R.id.pager)
        indicator = findViewById(R.id.indicator)

        val pages = createPages()

        pager?.adapter = OnboardingAdapter(this, pages, true)
        // Keeps every page alive: with four pages the limit is 3, so no page is recreated while
        // swiping.
        pager?.offscreenPageLimit = pages.size - 1
        indicator?.setViewPager(pager)
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Only the final index (3 with four pages) brings up the last-page group; any
                // other selection fades back to the intro controls.
                if (position == pages.size - 1) animateToLastPage() else animateToIntroPage()
                ++currentPage
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        nextView = findViewById(R.id.next)
        // Advances one page; on the last page ViewPager clamps the index, so nothing happens.
        nextView?.setOnClickListener { pager?.let { it.currentItem = it.currentItem + 1 } }
        skipView = findViewById(R.id.skip)
        // Jumps straight to the final page, which fires onPageSelected and with it the last-page
        // fade.
        skipView?.setOnClickListener { pager?.currentItem = pages.size - 1 }

        loginView = findViewById(R.id.btn_login)
        loginView?.setOnClickListener { openLoginScreen() }
        getStartedView = findViewById(R.id.tv_start)
        getStartedView?.setOnClickListener { proceedToProtection() }

        val view3 = findViewById<TextView>(R.id.label_tap_to_skip_ad)
        view3.isClickable = true
        // LinkMovementMethod makes links inside the label text respond to taps.
        view3.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun shouldProceed(): Boolean {
        // A missing extra defaults to true, so an intent without it still proceeds; createIntent
        // also sets it to true explicitly.
        return intent.getBooleanExtra(PROCEED_TO_NOTES_KEY, true)
    }

    private fun handleLoginResult(resultCode: Int) {
        // A cancelled or failed login leaves the user on the onboarding pages.
        if (resultCode == Activity.RESULT_OK) {
            analyticsLogger.logLoginComplete()

            proceedToProtection()
        }
    }

    /**
     * Visibility is switched only when each fade ends, so during the fade-out lastPageGroup stays
     * VISIBLE and can still receive taps.
     */
    private fun animateToIntroPage() {
        lastPageGroup?.animate()
                ?.alpha(0f)
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        lastPageGroup?.visibility = View.INVISIBLE

                    }
                })
        introGroup?.animate()
                ?.alpha(1f)
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        introGroup?.visibility = View.VISIBLE
                    }
                })

    }

    private fun animateToLastPage() {
        // Made visible before the fade-in starts, because the alpha animation of an INVISIBLE view
        // would not be seen.
        lastPageGroup?.visibility = View.VISIBLE
        lastPageGroup?.animate()
                ?.alpha(1f)
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        lastPageGroup?.visibility = View.VISIBLE
                    }
                })
        introGroup?.animate()
                ?.alpha(0f)
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        introGroup?.visibility = View.INVISIBLE
                    }
                })
    }

    private fun openLoginScreen() {
        startActivityForResult(LoginEmailActivity.createIntent(this), requestCode)
    }

    override fun shouldFetchRemoteConfig(): Boolean = true

    override fun allowsAutoLockPrompt(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        initViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // this.requestCode refers to the field, not to the parameter of the same name.
            this.requestCode -> {
                handleLoginResult(resultCode)
            }
        }
    }

    companion object {

        private val PROCEED_TO_NOTES_KEY = "proceed_to_notes"
        /**
         * Public accessor that gives callers building their own intents access to the private key.
         */
        val proceedExtra: String
            get() = PROCEED_TO_NOTES_KEY

        fun createIntent(context: Context): Intent {
            return Intent(context, OnboardingActivity::class.java)
                    .putExtra(proceedExtra, true)
        }
    }
}
