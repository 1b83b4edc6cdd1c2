/*
 * Shows the labels help message in a dialog with a single button. newInstance takes no arguments
 * because all the content comes from string resources.
 */
package ru.talrefen.protectednotes.module.labels

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ru.talrefen.protectednotes.R

/** The labels help: a text and a close button. */
class CloseDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                    .setTitle(R.string.labels_help_title)
                    .setMessage(R.string.labels_help_text)
                    .setPositiveButton(R.string.close, null)
                    .create()

    companion object {
        fun newInstance() = CloseDialogFragment()
    }
}
