/*
 * Shows a full-screen, title-less dialog whose cancel button and back press both dismiss it and
 * finish the hosting activity. onCreateDialog builds a QuitDialog that hands back presses to
 * handleBackPress, onCreateView wires the cancel button to handleCloseClick, and both paths end in
 * dismissAndFinish.
 */
package ru.talrefen.protectednotes.module.pref_premium

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.Button
import androidx.fragment.app.DialogFragment
import ru.talrefen.protectednotes.R

class ExitDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back press on this dialog closes the hosting activity as well
        return activity?.let { activity ->
            val dialog = QuitDialog(activity, this, theme)
            dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
            // The title feature must be requested before the fragment puts its view into the
            // dialog; this return leaves onCreateDialog directly, so the fallback after the let
            // runs only when there is no activity.
            return dialog
        } ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_premium_close, container, false).apply {

            findViewById<Button>(R.id.buttonCancel)
                .setOnClickListener { handleCloseClick(this@ExitDialogFragment, it) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs after super.onStart has shown the dialog, so the full-screen size applies to the
        // window that is actually on screen.
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    private fun dismissAndFinish() {
        dismiss()
        activity?.finish()
    }

    companion object Factory {

        fun newInstance() = ExitDialogFragment()

        fun handleBackPress(fragment: ExitDialogFragment) {
            fragment.dismissAndFinish()
        }

        private fun handleCloseClick(fragment: ExitDialogFragment, view: View) {
            fragment.dismissAndFinish()
        }
    }
}
