/*
 * Shows a title-less promo dialog built from the image, title, description and user path that
 * newInstance stores in the arguments bundle. onCreateView fills the views from those arguments
 * and hides the upgrade block for one particular image. The upgrade button opens
 * PrefPremiumActivity with the stored user path and then dismisses the dialog.
 */
package ru.talrefen.protectednotes.module.pref_premium

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ru.talrefen.protectednotes.R

class PremiumPromoDialogFragment : DialogFragment() {

    private fun onUpgradeClick(view: View) {
        openPremiumScreen()
        dismiss()
    }

    private fun openPremiumScreen() {
        // Skipped when the fragment has no activity; onUpgradeClick still dismisses the dialog
        // afterwards.
        activity?.let { activity ->
            startActivity(PrefPremiumActivity.createIntent(activity, getUserPath()))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_premium_promo, container, false)

        // Bundle.getInt returns 0 for a missing key, so whenever arguments exist this block runs,
        // and a missing image id is passed on as 0.
        getImageResId()?.let { id ->
            root.findViewById<ImageView>(R.id.promoImage).setImageResource(id)
        }
        root.findViewById<TextView>(R.id.textTitle).text = arguments?.getString(ARG_TITLE_RES_ID)
        // Only the description is trimmed of leading and trailing whitespace; the title is shown
        // exactly as stored.
        root.findViewById<TextView>(R.id.textDescription).text =
            arguments?.getString(ARG_DESCRIPTION_RES_ID)?.trim()

        root.findViewById<View>(R.id.upgradeButton)
            .setOnClickListener { onUpgradeClick(it) }

        // The silhouette image means there is nothing to upgrade to
        if (shouldHideAction()) {
            root.findViewById<View>(R.id.layoutUpgrade).visibility = View.GONE
        }

        return root
    }

    private fun getImageResId() = arguments?.getInt(ARG_IMAGE_RES_ID)

    /**
     * Falls back to "Unknown" only when there are no arguments or no stored path.
     */
    private fun getUserPath() = arguments?.getString(ARG_USER_PATH) ?: "Unknown"

    /**
     * True only when the stored image id equals R.drawable.silhouete; with no arguments the left
     * side is null and never matches.
     */
    private fun shouldHideAction() = (arguments?.getInt(ARG_IMAGE_RES_ID)) == R.drawable.silhouete

    companion object Factory {

        /**
         * Keys shared by newInstance and the getters; the title and description are stored as
         * plain strings.
         */
        private val ARG_IMAGE_RES_ID = "image_res_id"
        private val ARG_TITLE_RES_ID = "title_res_id"
        private val ARG_DESCRIPTION_RES_ID = "description_res_id"
        private val ARG_USER_PATH = "user_path"

        fun newInstance(
            imageResId: Int,
            title: String,
            message: String,
            userPath: String
        ) = PremiumPromoDialogFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_IMAGE_RES_ID, imageResId)
                putString(ARG_TITLE_RES_ID, title)
                putString(ARG_DESCRIPTION_RES_ID, message)
                putString(ARG_USER_PATH, userPath)
            }
        }
    }
}
