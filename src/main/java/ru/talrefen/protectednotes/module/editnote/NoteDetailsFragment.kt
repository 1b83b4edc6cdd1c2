/*
 * Shows a bottom sheet of read-only facts about one note: its title, word and character counts,
 * attachment size, folder name, and creation and change dates. The note and a theme value arrive
 * in the arguments bundle built by newInstance. onCreate injects the repositories that supply the
 * folder lookup and the attachment sizes. setupContent then fills each view once from that note
 * through the counting and formatting helpers below.
 */
package ru.talrefen.protectednotes.module.editnote

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.analytics.NoteRepository
import app.di2.FragmentModule
import app.host.BaseBottomSheetDialogFragment
import app.model2.Note
import app.util.AudioHelper
import app.util.DateTimeUtils
import app.util.EncryptedImageRepository
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import javax.inject.Inject

class NoteDetailsFragment : BaseBottomSheetDialogFragment() {

    companion object Factory {
        /**
         * The keys written here are the ones read back by getBackgroundMode and setupContent, so
         * they must stay in step.
         */
        fun newInstance(currentAppTheme: Int, note: Note) = NoteDetailsFragment().apply {
            arguments = Bundle().apply {
                putInt("current_app_theme", currentAppTheme)
                putParcelable("note", note)
            }
        }
    }

    @Inject lateinit var localCache: NoteRepository
    @Inject lateinit var imageHelper: EncryptedImageRepository
    @Inject lateinit var audioHelper: AudioHelper

    override fun getLayoutResId() = R.layout.bottom_sheet_note_details

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity ?: return
        (activity.application as NotepadApp).appComponent.editNoteFragmentInjector(FragmentModule()).inject(this)
    }

    /**
     * Falls back to 0 when the sheet was created without arguments.
     */
    override fun getBackgroundMode() = arguments?.getInt("current_app_theme") ?: 0

    override fun setupContent(rootView: View) {
        val bundle = arguments ?: return
        // With no bundle, or no Note under "note", every view keeps its layout default.
        val note = bundle.getParcelable<Parcelable>("note") as? Note ?: return

        rootView.findViewById<TextView>(R.id.txt_note_details_title).text = note.title
        rootView.findViewById<TextView>(R.id.txt_note_details_counts).text =
            buildCountsText(note.title, note.content, note.isChecklist)
        rootView.findViewById<TextView>(R.id.txt_note_details_attachments).text =
            buildAttachmentsSummary(note)

        val blockAttachments = rootView.findViewById<ViewGroup>(R.id.block_note_details_attachments)
        // Non-short-circuit or; both checks have no side effects, so the result matches ||.
        blockAttachments.visibility =
            if (note.hasImages() or note.hasRecordings()) View.VISIBLE else View.GONE

        rootView.findViewById<TextView>(R.id.txt_note_details_folder).text =
            getNoteTitleById(note.folderId)

        val blockFolder = rootView.findViewById<ViewGroup>(R.id.block_note_details_folder)
        blockFolder.visibility = if (note.isInFolder) View.VISIBLE else View.GONE

        rootView.findViewById<TextView>(R.id.txt_note_details_created).text =
            formatDateOrDash(note.createdAt)
        rootView.findViewById<TextView>(R.id.txt_note_details_modified).text =
            formatDateOrDash(note.lastModified)
    }

    private fun buildCountsText(title: String, content: String, isChecklist: Boolean): String {
        // Title and content are counted separately and summed, and the title is never treated as a
        // checklist.
        val wordsTotal = countWords(content, isChecklist) + countWords(title, false)
        val charsTotal = countCharacters(content, isChecklist) + countCharacters(title, false)
        return getString(R.string.content_count, wordsTotal, charsTotal)
    }

    private fun countWords(source: String, isChecklist: Boolean): Int {
        if (source.isEmpty()) return 0
        var text = source
        // Checklist markers become spaces so the words on either side stay apart: "[ ] milk [ ]
        // eggs" trims to "milk  eggs", and splitting on runs of whitespace gives 2.
        if (isChecklist) text = text.replace("[ ] ", " ")
        text = text.trim()
        // Splitting an empty string still yields one element, so without this check blank text
        // would count as one word.
        if (text.isEmpty()) return 0
        return text.split(Regex("\\s+")).size
    }

    private fun countCharacters(source: String, isChecklist: Boolean): Int {
        var text = source
        // Markers are removed outright here, so "[ ] milk [ ] eggs" becomes "milk eggs", 9
        // characters; inner spaces and line breaks are counted.
        if (isChecklist) text = text.replace("[ ] ", "")
        text = text.trim()
        return text.length
    }

    private fun buildAttachmentsSummary(note: Note): String {
        val imagesSize = imageHelper.calculateImagesSizeMb(note.imageIds)
        val audioSize = audioHelper.getTotalSizeMb(note.recordingIds)
        // Image and audio sizes are added into one megabyte figure for the single summary string.
        return getString(R.string.note_attachments_count, imagesSize + audioSize)
    }

    private fun getNoteTitleById(noteId: Long): String {
        return localCache.getFolderById(noteId)?.name ?: ""
    }

    private fun formatDateOrDash(timestamp: Long): String {
        // A zero or negative timestamp means the date was never set, and the dash string is shown
        // instead.
        return if (timestamp <= 0L) {
            getString(R.string.dash_time)
        } else {
            DateTimeUtils.formatDateTime(timestamp, resources)
        }
    }
}
