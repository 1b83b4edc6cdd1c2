/*
 * Shows the about screen with a version label, terms, privacy and licenses links, and a button for
 * the consent form of Google's User Messaging Platform. Dependencies are injected in onCreate
 * before the view is built. The host activity must implement AboutListener, which receives the
 * back, terms and privacy taps. The consent button starts hidden in onCreateView.
 * requestConsentInfo then asks the platform for the consent status and shows the button only when
 * a form can be displayed, and a tap on it loads and shows that form.
 */
package ru.talrefen.protectednotes.module.pref_about

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.attrs.DataStore
import app.util.DeviceInfo
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import javax.inject.Inject
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R

class AboutFragment : Fragment() {

    companion object {
        fun newInstance(): AboutFragment = AboutFragment()
    }

    private val tag: String = "TAGG : " + AboutFragment::class.java.simpleName

    /**
     * Filled by injectDependencies in onCreate; reading any of these lateinit fields earlier
     * throws UninitializedPropertyAccessException.
     */
    @Inject lateinit var appUtil: DeviceInfo
    @Inject lateinit var outerIntentFactory: DataStore
    @Inject lateinit var analytics: EventTracker
    @Inject lateinit var prefManager: AppPreferences

    private var rootView: View? = null
    /**
     * Set in onAttach from the host activity; every call goes through ?. so a tap does nothing
     * while it is null.
     */
    private var listener: AboutListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate and so before onCreateView, where buildVersionText
        // first reads appUtil; requireActivity already works here because onAttach has run.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView must be assigned first, because updateConsentButton and the later consent
        // callback find the button through it.
        rootView = inflater.inflate(R.layout.fragment_about, container, false)

        rootView?.findViewById<Toolbar>(R.id.toolbar)?.apply {
            setNavigationIcon(R.drawable.ic_back_arrow_24dp)
            setNavigationOnClickListener { listener?.onBack() }
        }

        rootView?.findViewById<TextView>(R.id.tv_version)?.text = buildVersionText()
        // A listener that does nothing still makes the layout clickable, so taps on its empty area
        // are handled here rather than passed on.
        rootView?.findViewById<ViewGroup>(R.id.layout_about)?.setOnClickListener { }
        rootView?.findViewById<TextView>(R.id.tv_terms)?.setOnClickListener {
            listener?.onTermsClick()
        }
        rootView?.findViewById<TextView>(R.id.tv_privacy)?.setOnClickListener {
            listener?.onPrivacyPolicyClick()
        }
        rootView?.findViewById<TextView>(R.id.tv_licenses)?.setOnClickListener {
            openLicenses()
        }
        rootView?.findViewById<TextView>(R.id.tv_ad_privacy)?.setOnClickListener {
            openAdPreferences()
        }

        // The button stays hidden until the asynchronous callback in requestConsentInfo decides;
        // if the request fails, it stays hidden.
        updateConsentButton(false)
        requestConsentInfo()

        return rootView
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        try {
            // A failed cast is rethrown as ClassCastException naming the activity, so attaching to
            // a host without AboutListener fails at once.
            listener = activity as AboutListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement Listener")
        }
    }

    private fun injectDependencies() {
        val injectableActivity = (requireActivity().application as NotepadApp)
        injectableActivity.getAppComponent().inject(this)
    }

    private fun buildVersionText(): String {
        // A null version yields an empty string, which leaves the version label blank instead of
        // formatting a missing value.
        val appVersion = appUtil.getAppVersion()?: return ""

        return resources.getString(R.string.about_version, appVersion)
    }

    private fun openAdPreferences() {
        // The fallback intent is tried first, and the analytics event and preference update run
        // only when that start succeeds; if no activity handles it, the plain market intent is
        // started instead.
        try {
            startActivity(outerIntentFactory.createMarketFallbackIntent())
            analytics.logRateAppOpen()
            prefManager.onRateAppDialogShown()
        } catch (e: ActivityNotFoundException) {
            startActivity(outerIntentFactory.createMarketIntent())
        }
    }

    private fun openLicenses() {
        startActivity(Intent(activity, OssLicensesMenuActivity::class.java))
    }

    private fun showConsentForm() {
        // Load errors are only logged; the button stays visible and can be tapped again.
        UserMessagingPlatform.loadConsentForm(
            requireActivity(),
            { consentForm: ConsentForm -> onConsentFormLoaded(consentForm) },
            { formError: FormError ->
                Log.e(
                    tag,
                    "Error loading consent form: code = " + formError.errorCode + ", message = " + formError.message
                )
            }
        )
    }

    private fun onConsentFormLoaded(consentForm: ConsentForm) {
        // The dismissal callback gets a null error on a normal close, so only a non-null error is
        // logged.
        consentForm.show(requireActivity()) { formError: FormError? ->
            if (formError != null) Log.e(
                tag,
                "Consent form dismissed error: ${formError.message}"
            )
        }
    }

    private fun updateConsentButton(isVisible: Boolean) {
        val btnPrivacyOptions =
            rootView?.findViewById<TextView>(R.id.btn_change_consent_)
        btnPrivacyOptions?.visibility = if (isVisible) View.VISIBLE else View.GONE
        // Each call registers the same listener again, so repeated calls change only the
        // visibility.
        btnPrivacyOptions?.setOnClickListener { showConsentForm() }
    }

    private fun requestConsentInfo() {
        val paramsBuilder = ConsentRequestParameters.Builder()
        paramsBuilder.setTagForUnderAgeOfConsent(false)

        val params = paramsBuilder.build()
        val consentInformation = UserMessagingPlatform.getConsentInformation(requireActivity())
        consentInformation.requestConsentInfoUpdate(requireActivity(), params,
            {
                Log.d(tag, "Consent status code = ${consentInformation.consentStatus}")
                // Example: status OBTAINED with a form available gives true and shows the button;
                // NOT_REQUIRED, or REQUIRED with no form available, gives false and keeps it
                // hidden.
                val isPreferencesRequired =
                    (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
                            || consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED)
                            && consentInformation.isConsentFormAvailable
                // Show or hide the consent button.
                updateConsentButton(isPreferencesRequired)
            },
            { requestConsentError: FormError ->
                // Consent gathering failed.
                Log.e(
                    tag,
                    "Error requesting consent info update: code = " + requestConsentError.errorCode + ", message = " + requestConsentError.message
                )
            }
        )
    }

    /**
     * The host activity implements this; each method matches one tap on the toolbar navigation,
     * terms or privacy view.
     */
    interface AboutListener {

        fun onBack()

        fun onTermsClick()

        fun onPrivacyPolicyClick()
    }

}
