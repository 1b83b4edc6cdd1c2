/*
 * Shows a bottom sheet offering to open the general settings. OK starts PrefGeneralActivity and
 * closes the sheet; cancel only closes it. The theme passed to newInstance sets the background
 * mode, which is 0 when there are no arguments.
 */
package ru.talrefen.protectednotes.module.editnote

import android.os.Bundle
import android.view.View
import app.host.BaseBottomSheetDialogFragment
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.pref_general.PrefGeneralActivity

class PreferencesPromptDialog : BaseBottomSheetDialogFragment() {

    override fun getLayoutResId(): Int = R.layout.dialog_prompt

    override fun getBackgroundMode(): Int = arguments?.getInt(KEY_APP_THEME) ?: 0

    override fun setupContent(rootView: View) {
        rootView.findViewById<View>(R.id.button_cancel).setOnClickListener { dismiss() }

        val okButton = rootView.findViewById<View>(R.id.button_ok)
        okButton.setOnClickListener {
            openPreferences()
            dismiss()
        }
    }

    private fun openPreferences() {
        // With no attached activity nothing is started, but the sheet is still dismissed.
        activity?.let { startActivity(PrefGeneralActivity.createIntent(it)) }
    }

    companion object {
        private const val KEY_APP_THEME = "current_app_theme"

        fun newInstance(theme: Int): PreferencesPromptDialog {
            val args = Bundle()
            args.putInt(KEY_APP_THEME, theme)
            val fragment = PreferencesPromptDialog()
            fragment.arguments = args
            return fragment
        }
    }

}
