package editor

import app.model2.ItemRecord

/**
 * The editor presenter's router: what it asks of the screen around the note, such as refreshing the
 * list on return, opening the labels screen, messages that outlive the editor, and closing.
 */
interface NoteView {
    fun showNotes()

    /**
     * The concrete ArrayList type is required; a plain List will not do.
     */
    fun showLabelEditor(labels: ArrayList<ItemRecord>)

    fun showMessage(message: String)

    fun close()

    fun showLockScreen()
}
