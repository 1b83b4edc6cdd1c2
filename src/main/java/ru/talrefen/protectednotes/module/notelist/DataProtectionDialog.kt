/*
 * Shows a title-less dialog that offers to open the data-protection settings screen. The confirm
 * button starts that settings activity from the hosting activity and then dismisses the dialog.
 * The cancel button just dismisses it. newInstance builds the fragment without any arguments.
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
import ru.talrefen.protectednotes.module.pref_data_protection.PrefDataProtectionActivity

class DataProtectionDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The no-title feature has to be requested on the window before its content is added, so
        // it is set here on the superclass's dialog before the view is attached.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_data_protection, container, false)

        view.findViewById<View>(R.id.btnDataProtectionConfirm).setOnClickListener { onConfirmButtonClick(it) }
        view.findViewById<View>(R.id.btnDialogCancel).setOnClickListener { onCancelButtonClick(it) }

        return view
    }

    private fun onConfirmButtonClick(view: View) {
        openDataProtection()
        dismiss()
    }

    private fun onCancelButtonClick(view: View) {
        dismiss()
    }

    private fun openDataProtection() {
        // When the fragment is detached, activity is null and nothing is launched, but the click
        // handler still dismisses the dialog.
        activity?.let {
            it.startActivity(PrefDataProtectionActivity.createIntent(it))
        }
    }

    companion object {

        fun newInstance(): DataProtectionDialog {
            return DataProtectionDialog()
        }
    }
}
