/*
 * Exports either one note or all notes of a folder to PDF or plain text, then lets the user share
 * the file. The factory methods record the mode in the arguments. onCreateView either loads the
 * notes on a worker thread and shows a two-item format list, or, if a saved file path shows an
 * export already finished, goes straight to the success panel. Choosing a format writes the file
 * on another worker thread through NoteExporter. The notes list and exportedFilePath are written
 * on worker threads and read on the UI thread, with each result handed back through runOnUiThread
 * before any view is touched.
 */
package app.module.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.WorkerThread
import androidx.fragment.app.DialogFragment
import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.analytics.NoteExporter
import app.analytics.NoteRepository
import app.attrs.DataStore
import app.editnote.binding.IconItemAdapter
import app.editnote.binding.IconTextItem
import app.model2.Note
import app.model2.TimedItem
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import java.io.File
import javax.inject.Inject

class NoteExportDialog : DialogFragment() {

    companion object {
        fun newInstanceForNote(noteId: Long): NoteExportDialog {
            val dialog = NoteExportDialog()
            dialog.arguments = Bundle().apply {
                putBoolean("is_single_note", true)
                putLong("note_id", noteId)
            }

            return dialog
        }

        /**
         * The folder may be null. It is passed unchanged to getNotesByFolder when the notes load.
         */
        fun newInstanceForFolder(folder: TimedItem?): NoteExportDialog {
            val dialog = NoteExportDialog()
            dialog.arguments = Bundle().apply {
                putBoolean("is_single_note", false)
                putParcelable("folder", folder)
            }

            return dialog
        }
    }

    @Inject
    lateinit var localCache: NoteRepository

    @Inject
    lateinit var prefManager: AppPreferences

    @Inject
    lateinit var analytics: EventTracker

    @Inject
    lateinit var outerIntentFactory: DataStore

    /**
     * This is created in onAttach from the host activity. While it is null, the export calls yield
     * a null path and the error panel is shown.
     */
    private var exporter: NoteExporter? = null

    private var listContainer: ViewGroup? = null
    private var listView: ListView? = null
    private var loadingView: View? = null

    private var successContainer: ViewGroup? = null
    private var errorContainer: ViewGroup? = null

    private var titleView: TextView? = null
    private var messageView: TextView? = null

    private var shareButton: View? = null
    private var closeButton: View? = null

    /**
     * Non-null means an export wrote a file. It is saved with the instance state so that a
     * recreated dialog skips loading and offers sharing again.
     */
    private var exportedFilePath: String? = null
    private val KEY_FILE_PATH = "exported_file_path"
    /**
     * The loader fills this list and both exporters read it. It is cleared at the start of each
     * load, so repeated loads do not duplicate notes.
     */
    private val notes = mutableListOf<Note>()

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        exporter = NoteExporter(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        injectDependencies()
        super.onCreate(savedInstanceState)
        exportedFilePath = savedInstanceState?.getString(KEY_FILE_PATH)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_note_export, container, false)

        setupList(view)
        setupButtons(view)

        loadingView = view.findViewById(R.id.loading_view)

        // A restored path goes to the success panel with a null copyType, so the export analytics
        // event is not logged a second time.
        if (exportedFilePath == null) {
            loadNotes()
        } else {
            showExportResult(exportedFilePath, null)
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_FILE_PATH, exportedFilePath)
        super.onSaveInstanceState(outState)
    }

    /**
     * Without an activity, the list is never set up and its container reference stays null.
     */
    private fun setupList(view: View) {
        (activity ?: return).also {
            listContainer = view.findViewById(R.id.list_container)

            listView = view.findViewById(R.id.export_list)
            val listArray = resources.getStringArray(R.array.export_list)

            val listItems = mutableListOf<IconTextItem>()
            // The first two entries of the string array must be the PDF and TXT labels, in that
            // order, because onListItemClick maps position 0 to PDF and position 1 to TXT.
            listItems.add(IconTextItem(listArray[0], R.drawable.ic_pdf))
            listItems.add(IconTextItem(listArray[1], R.drawable.ic_txt))

            listView?.adapter = IconItemAdapter(it, listItems)
            listView?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                onListItemClick(parent, view, position, id)
            }
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    private fun onListItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Positions other than 0 and 1 do nothing.
        when (position) {
            0 -> exportToPdf()
            1 -> exportToTxt()
        }
    }

    private fun setupButtons(view: View) {
        successContainer = view.findViewById(R.id.success_view)
        errorContainer = view.findViewById(R.id.error_view)

        titleView = view.findViewById(R.id.result_message_title)
        messageView = view.findViewById(R.id.result_message)

        shareButton = view.findViewById(R.id.share_button)
        shareButton?.setOnClickListener { onShareClick(it) }

        closeButton = view.findViewById(R.id.close_button)
        closeButton?.setOnClickListener { v -> onCloseClick(v) }
    }

    private fun onShareClick(view: View?) {
        // Before any export has produced a path, tapping share does nothing.
        exportedFilePath?.let { openFile(it) }
    }

    private fun onCloseClick(view: View?) {
        dismiss()
    }

    private fun loadNotes() {
        showLoading()

        Thread { loadNotesInBackground() }.start()
    }

    @WorkerThread
    private fun loadNotesInBackground() {
        notes.clear()

        // With no arguments the mode defaults to single note, and the id below then defaults to
        // -1.
        val isSingleNote = arguments?.getBoolean("is_single_note", true) ?: true

        if (isSingleNote) {
            val noteId = arguments?.getLong("note_id", -1L) ?: -1L
            val note = localCache.getNoteById(noteId)
            notes.add(note)
        } else {
            val folder = arguments?.getParcelable<TimedItem>("folder")
            val sortType = prefManager.getNotesSortType()
            val notesList = localCache.getNotesByFolder(folder, sortType) as List<Note>
            notes.addAll(notesList)
        }

        // If the activity is gone by now, onNotesLoaded never runs and the loading view stays
        // visible.
        activity?.runOnUiThread { onNotesLoaded() }
    }

    private fun onNotesLoaded() {
        // An empty result closes the dialog after a toast. The state-loss variant of dismiss
        // avoids the exception that dismiss throws once the host's state has been saved.
        if (notes.size > 0) {
            showList()
        } else {
            val message = getString(R.string.no_notes_to_export)
            showToast(message)
            dismissAllowingStateLoss()
        }
    }

    private fun openFile(filePath: String) {
        // When the share intent cannot be built, the dialog stays open and only a toast is shown.
        // On success it closes after starting the share activity.
        val shareIntent = outerIntentFactory.createShareFileIntent(File(filePath))

        if (shareIntent != null) {
            startActivity(shareIntent)
            dismiss()
        } else {
            val message = getString(R.string.share_failed)
            showToast(message)
        }
    }

    private fun injectDependencies() {
        (activity?.application as NotepadApp).appComponent.inject(this)
    }

    private fun showList() {
        loadingView?.visibility = View.GONE
        listContainer?.visibility = View.VISIBLE
        successContainer?.visibility = View.GONE
        errorContainer?.visibility = View.GONE
    }

    /**
     * A null path means the export failed and the error panel is shown. The copyType label is
     * logged only on success and only when it is non-null.
     */
    private fun showExportResult(filePath: String?, copyType: String?) {
        loadingView?.visibility = View.GONE
        listContainer?.visibility = View.GONE

        if (filePath != null) {
            successContainer?.visibility = View.VISIBLE
            errorContainer?.visibility = View.GONE
            copyType?.let { analytics.logExportFile(it) }
        } else {
            successContainer?.visibility = View.GONE
            errorContainer?.visibility = View.VISIBLE
        }
    }

    private fun showLoading() {
        loadingView?.visibility = View.VISIBLE
        listContainer?.visibility = View.GONE
        successContainer?.visibility = View.GONE
        errorContainer?.visibility = View.GONE
    }

    private fun exportToPdf() {
        showLoading()

        Thread { exportToPdfInBackground() }.start()
    }

    @WorkerThread
    private fun exportToPdfInBackground() {
        // A missing exporter or a null export result both give a null path, which leads to the
        // error panel.
        val filePath = exporter?.exportPdf(notes)?.absolutePath
        exportedFilePath = filePath

        activity?.runOnUiThread { onPdfExported() }
    }

    private fun onPdfExported() {
        // The string "pdf" is the label passed to the analytics export event.
        showExportResult(exportedFilePath, "pdf")
    }

    private fun exportToTxt() {
        showLoading()

        Thread { exportToTxtInBackground() }.start()
    }

    @WorkerThread
    private fun exportToTxtInBackground() {
        val filePath = exporter?.exportTxt(notes)?.absolutePath
        exportedFilePath = filePath

        activity?.runOnUiThread { onTxtExported() }
    }

    private fun onTxtExported() {
        // The string "txt" is the label passed to the analytics export event.
        showExportResult(exportedFilePath, "txt")
    }
}
