/*
 * newInstance packs the file, its type and the target folder into arguments. On confirmation,
 * importNotes parses and saves on a plain background thread, then returns to the UI thread to
 * report the result and reload the list.
 */
package app.module.dialogs

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.model2.TimedItem
import ru.talrefen.protectednotes.R

/**
 * Asks whether to import the picked PDF or TXT file, then stores its items as notes of the folder
 * through the notes list's FileImporter and reloads the list.
 */
class ImportNotesDialog : DialogFragment() {

    companion object {
        fun newInstance(uri: Uri, fileType: String, folder: TimedItem?): ImportNotesDialog {
            val dialog = ImportNotesDialog()
            dialog.arguments = Bundle().apply {
                putParcelable("file_uri", uri)
                putString("file_type", fileType)
                putParcelable("folder", folder)
            }
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val fileType = requireArguments().getString("file_type")
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.title_import_notes)
            .setMessage(getString(R.string.message_import_notes, fileType))
            .setPositiveButton(R.string.button_ok) { _, _ -> importNotes() }
            .setNegativeButton(R.string.button_cancel, null)
            .create()
    }

    private fun importNotes() {
        // The cast requires that this dialog be shown from a NotesListFragment's child fragment
        // manager.
        val fragment = parentFragment as NotesListFragment
        // The application context still works for the toast after the fragment has gone.
        val context = fragment.requireContext().applicationContext
        val uri = requireArguments().getParcelable<Uri>("file_uri")!!
        // The folder may be null and is passed to saveItems as it is.
        val folder = requireArguments().getParcelable<TimedItem>("folder")

        Thread {
            // A null result means the import failed; then nothing is saved and the error message
            // is shown.
            val result = fragment.dataStore.importFile(uri)
            result?.let { fragment.dataStore.saveItems(it.parsedItems, folder) }

            // If the fragment is no longer attached to an activity, neither the toast nor the
            // reload runs.
            fragment.activity?.runOnUiThread {
                val message = if (result != null) R.string.message_import_file_success else R.string.message_import_file_error
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                // The list reloads only while the fragment is still added, since its presenter
                // drives a live view.
                if (fragment.isAdded) fragment.presenter.loadNotes()
            }
        }.start()
    }
}
