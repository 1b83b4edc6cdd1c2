/*
 * Shows a title-less subscription dialog with three buttons that touches outside the window do not
 * close. On a fresh creation it increments the stored launch number and logs a rate-app dialog
 * event. The subscribe button tries the market intent from the injected DataStore, records
 * onRateAppDialogShown and dismisses. The restore button records the same call and dismisses
 * without launching anything. The dismiss button just closes the dialog. newInstance stores the
 * isSubscribed flag in the arguments under is_subscribed.
 */
package ru.talrefen.protectednotes.module.notelist

import android.content.ActivityNotFoundException
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.attrs.DataStore
import javax.inject.Inject
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R

class SubscriptionDialog : DialogFragment() {

    private var mContainer: ViewGroup? = null

    @Inject
    lateinit var outerIntentFactory: DataStore

    @Inject
    lateinit var prefManager: AppPreferences

    @Inject
    lateinit var analytics: EventTracker

    override fun onCreate(savedInstanceState: Bundle?) {
        injectDependencies()

        super.onCreate(savedInstanceState)

        // Guarding on a null state keeps a rotation or restore from counting another launch or
        // logging the event a second time.
        if (savedInstanceState == null) {
            prefManager.incrementLaunchNumber()
            analytics.logRateAppDialogShown()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // Only outside taps are blocked. Back can still cancel the dialog, because the fragment's
        // cancelable setting is left at its default.
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_subscription, container, false)
        mContainer = view.findViewById(R.id.llMainContainer)

        view.findViewById<View>(R.id.btnSubscribe).setOnClickListener { onPositiveButtonClick(it) }
        view.findViewById<View>(R.id.btnRestore).setOnClickListener { onSecondaryButtonClick(it) }
        view.findViewById<View>(R.id.btnDismiss).setOnClickListener { onDismissButtonClick(it) }

        return view
    }

    private fun onPositiveButtonClick(view: View) {
        openAppStore()
        // Reached whichever intent openAppStore launched, because a missing market handler is
        // caught inside it.
        prefManager.onRateAppDialogShown()
        dismiss()
    }

    private fun onSecondaryButtonClick(view: View) {
        prefManager.onRateAppDialogShown()
        dismiss()
    }

    private fun onDismissButtonClick(view: View) {
        dismiss()
    }

    private fun openAppStore() {
        try {
            // logRateAppOpen runs only when this first launch returns without throwing, so opening
            // through the fallback intent is not logged.
            startActivity(outerIntentFactory.createMarketIntent())
            analytics.logRateAppOpen()
        } catch (e: ActivityNotFoundException) {
            // No app handles the first intent, use the fallback one
            startActivity(outerIntentFactory.createMarketFallbackIntent())
        }

    }

    private fun injectDependencies() {
        (activity?.application as NotepadApp).appComponent.inject(this)
    }

    companion object {

        private val subscribedKey = "is_subscribed"

        fun newInstance(isSubscribed: Boolean): SubscriptionDialog {
            val args = Bundle()
            args.putBoolean(subscribedKey, isSubscribed)

            val dialog = SubscriptionDialog()
            dialog.arguments = args
            return dialog
        }
    }
}
