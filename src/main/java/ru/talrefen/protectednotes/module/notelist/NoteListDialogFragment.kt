/*
 * Shows a dialog without a title bar, inflated from the password layout. Its got-it button reveals
 * the forgot-password label, and its close button dismisses the dialog.
 */
package ru.talrefen.protectednotes.module.notelist

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import ru.talrefen.protectednotes.R

class NoteListDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(): NoteListDialogFragment {
            return NoteListDialogFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature has to be removed before the window receives content, and
        // DialogFragment attaches the view only after this method returns.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_fragment_password, container, false)

        // Tapping reveals the label but does not close the dialog; further taps change nothing.
        view.findViewById<View>(R.id.btn_got_it).setOnClickListener {
            val mLabelForgotPassword = view.findViewById<View>(R.id.label_forgot_password)
            mLabelForgotPassword.visibility = View.VISIBLE
        }

        view.findViewById<View>(R.id.btn_close).setOnClickListener{
            dismiss()
        }

        return view
    }
}
