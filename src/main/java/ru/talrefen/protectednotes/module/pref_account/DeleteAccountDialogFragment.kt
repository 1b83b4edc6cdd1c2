package ru.talrefen.protectednotes.module.pref_account

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ru.talrefen.protectednotes.R

/**
 * Asks to confirm deleting the account; on confirmation the host asks for the password again
 * (ReauthDialogFragment) before the account is deleted.
 */
class DeleteAccountDialogFragment : DialogFragment() {

    interface Listener {
        fun onReauthenticateRequested()
    }

    /**
     * The positive button reaches the host only if the activity implements Listener; any other
     * host gets no callback, and the dialog closes on either button.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.delete_account_title)
            .setMessage(R.string.delete_account_message)
            .setPositiveButton(R.string.dialog_delete) { _, _ -> (activity as? Listener)?.onReauthenticateRequested() }
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> }
            .create()

    companion object {
        fun newInstance() = DeleteAccountDialogFragment()
    }
}
