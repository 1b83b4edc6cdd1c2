/*
 * Shows a full-screen dialog listing folders from localCache, sorted by
 * prefManager.foldersSortType, with the current folder id from the arguments (-1 for none) handed
 * to the adapter. Tapping another folder reports it through the listener and closes the dialog.
 * Tapping the current folder, or the delete button, asks for confirmation before onFolderDeleted.
 * The add button prompts for a name, passes it to onFolderCreated, and then rebuilds the list from
 * the repository. Both prompts are built by NotesActivity, so they appear only when the host is a
 * NotesActivity.
 */
package ru.talrefen.protectednotes.module.editnote

import app.editnote.binding.FolderAdapter
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.analytics.AppPreferences
import app.analytics.NoteRepository
import app.model2.TimedItem
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.notelist.NotesActivity
import app.util.ColorPalette

class FolderPickerDialog : DialogFragment() {

    /**
     * Kept so refreshFolderList can find its views again after a folder is created.
     */
    private var contentView: View? = null
    private var emptyView: ViewGroup? = null

    private var listener: FolderSelectionListener? = null

    private var folderList: ListView? = null

    /**
     * localCache and prefManager are set by injectDependencies in onCreate, before onCreateView
     * reads them.
     */
    lateinit var localCache: NoteRepository

    lateinit var prefManager: AppPreferences

    private val hasCurrentFolder: Boolean
        get() = currentFolderId != -1L

    private val currentFolderId: Long
        get() = arguments?.getLong(KEY_FOLDER_ID) ?: -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        injectDependencies()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature is removed right after the dialog is created, before any content is
        // set, which requestFeature requires.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()

        val window = dialog?.window
        // Applied on each start so the window fills the screen.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        contentView = inflater.inflate(R.layout.dialog_folder_picker, container, false)

        refreshFolderList()

        val addFolderButton = contentView?.findViewById<View>(R.id.button_add_folder)
        addFolderButton?.setOnClickListener { showCreateFolderDialog() }

        val deleteFolderButton = contentView?.findViewById<View>(R.id.button_delete_folder)
        // Deleting is offered only when a current folder was given.
        deleteFolderButton?.visibility = if (hasCurrentFolder) View.VISIBLE else View.GONE
        deleteFolderButton?.setOnClickListener { showDeleteFolderDialog() }

        return contentView
    }

    /**
     * Linear search by id; returns null when no folder matches, and that null is passed on to
     * onFolderSelected.
     */
    private fun findFolder(folderId: Long, folders: List<TimedItem>): TimedItem? {
        for (folder in folders) {
            if (folder.id == folderId) {
                return folder
            }
        }
        return null
    }

    private fun refreshFolderList() {
        // Without an attached activity the list is not built.
        val activity = activity ?: return

        emptyView = contentView?.findViewById(R.id.empty_view_wrapper)
        val background = contentView?.findViewById<ImageView>(R.id.iv_background)
        background?.setImageResource(ColorPalette.getPriorityIconRes(prefManager))

        folderList = contentView?.findViewById(R.id.folder_list)
        val folderId = currentFolderId
        // The cast is unchecked, so the element type is not verified here.
        val folders = localCache.getFolders(prefManager.foldersSortType) as List<TimedItem>

        // Exactly one of the list and the empty view is visible.
        if (folders.isEmpty()) {
            folderList?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
        } else {
            folderList?.visibility = View.VISIBLE
            emptyView?.visibility = View.GONE
        }

        folderList?.adapter = FolderAdapter(
            activity, prefManager.appTheme, folders, folderId
        )

        // The adapter's row id is compared with folderId and then looked up among folder ids, so
        // rows must report folder ids as their ids.
        folderList?.setOnItemClickListener { _, _, _, id ->
            if (id == folderId) {
                showDeleteFolderDialog()
            } else {
                // The dialog closes even when no listener is set.
                listener?.onFolderSelected(findFolder(id, folders))
                dismiss()
            }
        }

        val closeButton = contentView?.findViewById<View>(R.id.button_back)
        closeButton?.setOnClickListener { dismiss() }
    }

    private fun injectDependencies() {
        (activity?.application as NotepadApp).appComponent.inject(this)
    }

    private fun showCreateFolderDialog() {
        // Returns silently when the host activity is not a NotesActivity.
        val activity = notesActivity ?: return

        // Inflated with no parent because the view goes into the alert dialog through setView.
        val dialogView = layoutInflater.inflate(R.layout.dialog_create_folder, null)

        val folderNameText = dialogView.findViewById<View>(R.id.folder_name) as EditText
        val title = getString(R.string.folder_new_title)

        activity.newAlertBuilder()
                .setCancelable(true)
                .setTitle(title)
                .setPositiveButton(getString(R.string.dialog_ok)) { _, _ ->
                    val folderName = folderNameText.text.toString()
                    // An empty name is ignored. A name made only of spaces passes this check.
                    if (folderName.isNotEmpty()) {
                        listener?.onFolderCreated(folderName)
                        // Re-reads the repository after the listener has run, so a folder saved
                        // there shows up in the list.
                        refreshFolderList()
                    }
                }
                .setNegativeButton(getString(R.string.dialog_cancel)) { _, _ -> }
                .setView(dialogView)
                .create()
                .show()
    }

    private fun showDeleteFolderDialog() {
        val activity = notesActivity ?: return

        activity.newAlertBuilder()
                .setMessage(R.string.folder_delete_question)
                .setPositiveButton(getString(R.string.dialog_delete)) { _, _ ->
                    listener?.onFolderDeleted()
                    dismiss()
                }
                .setNegativeButton(getString(R.string.dialog_no)) { _, _ -> }
                .create()
                .show()
    }

    private val notesActivity: NotesActivity?
        get() = activity as? NotesActivity

    fun setFolderSelectionListener(listener: FolderSelectionListener) {
        this.listener = listener
    }

    interface FolderSelectionListener {
        /**
         * May receive null when the tapped id was not found among the folders.
         */
        fun onFolderSelected(folder: TimedItem?)

        fun onFolderDeleted()

        fun onFolderCreated(folderName: String)
    }

    companion object {

        private val KEY_FOLDER_ID = "current_folder_id"

        /**
         * Stores the current folder id; pass -1 for none, which hides the delete button.
         */
        fun newInstance(folderId: Long): FolderPickerDialog {
            val fragment = FolderPickerDialog()
            val b = Bundle()
            b.putLong(KEY_FOLDER_ID, folderId)
            fragment.arguments = b
            return fragment
        }
    }
}
