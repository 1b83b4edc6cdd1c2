/*
 * Shows a dialog with no title and OK and cancel buttons, and tells the host activity when OK is
 * pressed. The listener is taken from the activity in onAttach. Both buttons dismiss the dialog,
 * and OK first calls onConfirmed.
 */
package ru.talrefen.protectednotes.module.pref_account

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import ru.talrefen.protectednotes.R

class ConfirmDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(): ConfirmDialogFragment = ConfirmDialogFragment()

        private fun onConfirmClicked(
            dialogFragment: ConfirmDialogFragment,
            view: View?
        ) {
            // The listener is notified before dismissing; with a null listener the dialog simply
            // closes.
            dialogFragment.listener?.onConfirmed()
            dialogFragment.dismiss()
        }

        private fun onCancelClicked(
            dialogFragment: ConfirmDialogFragment,
            view: View?
        ) {
            dialogFragment.dismiss()
        }
    }


    private var listener: ConfirmListener? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // as? leaves listener null instead of throwing when the activity does not implement
        // ConfirmListener.
        listener = activity as? ConfirmListener
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestFeature must come before the dialog's content is set, which happens after
        // onCreateDialog returns.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_confirm_reset, container, false)

        // Passing this lets the companion's private handlers reach the fragment's private listener
        // field.
        view.findViewById<View>(R.id.btn_ok).setOnClickListener { v -> onConfirmClicked(this, v) }

        view.findViewById<View>(R.id.btn_cancel).setOnClickListener { v -> onCancelClicked(this, v) }

        return view
    }

    interface ConfirmListener {
        fun onConfirmed()
    }
}
