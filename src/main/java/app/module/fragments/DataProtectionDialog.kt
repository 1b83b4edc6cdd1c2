/*
 * Shows a dialog without a title that has two controls. The settings button starts
 * PrefDataProtectionActivity and then dismisses the dialog, while the cancel text only dismisses
 * it. Dependencies are injected from NotepadApp's appComponent before super.onCreate runs.
 */
package app.module.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.pref_data_protection.PrefDataProtectionActivity

class DataProtectionDialog : DialogFragment() {

    companion object {
        fun newInstance(): DataProtectionDialog {
            return DataProtectionDialog()
        }
    }

    private fun onSettingsClick(view: View) {
        openDataProtectionSettings()
        dismiss()
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }

    private fun openDataProtectionSettings() {
        // apply binds this to the activity, so a detached fragment starts nothing.
        activity?.apply { startActivity(PrefDataProtectionActivity.createIntent(this)) }
    }

    private fun injectDependencies() {
        // Requires an attached activity whose application is NotepadApp. Otherwise this cast
        // throws.
        val application = activity?.application as NotepadApp
        application.appComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The feature must be requested before the dialog gets its content, which DialogFragment
        // sets only after onCreateDialog returns.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_protection, container, false)
        view.findViewById<Button>(R.id.but_settings).setOnClickListener { onSettingsClick(it) }
        // The cancel control is a TextView, so it is looked up by that type.
        view.findViewById<TextView>(R.id.but_cancel).setOnClickListener { onCancelClick(it) }
        return view
    }

}
