/*
 * Shows the first screen of the encrypted backup import and forwards its two buttons to the host
 * activity: sign-in goes to onPasswordOptionSelected and cancel goes to onCanceled.
 */
package ru.talrefen.protectednotes.module.pref_account.import_decrypted

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import listeners.ImportEncryptedBackupListener
import ru.talrefen.protectednotes.R

class ImportOptionsFragment : Fragment() {

    private var listener: ImportEncryptedBackupListener? = null

    override fun onAttach(activity: Activity) {
        // The host must implement ImportEncryptedBackupListener. Attaching to any other activity
        // throws, so listener is set for as long as the fragment is attached.
        listener = activity as? ImportEncryptedBackupListener
            ?: throw IllegalStateException("Add ImportEncryptedBackupListener to activity")

        super.onAttach(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_import_options, container, false)

        view.findViewById<View>(R.id.button_sign_in).setOnClickListener {
            listener?.onPasswordOptionSelected()
        }

        view.findViewById<View>(R.id.button_cancel).setOnClickListener {
            listener?.onCanceled()
        }

        return view
    }

    companion object {

        fun newInstance(): ImportOptionsFragment = ImportOptionsFragment()
    }
}
