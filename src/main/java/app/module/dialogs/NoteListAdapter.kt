package app.module.dialogs

import android.content.Context
import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.analytics.NotesDbHelper
import app.attrs.SchedulersFactory
import app.model2.Note
import app.module.fragments.NoteListUi
import app.module.fragments.NotesAdapter
import app.util.EncryptedImageRepository
import app.util.TextHighlighter
import ru.talrefen.protectednotes.R

/**
 * Adapter of the notes list: a swiped note goes to the trash, undo brings it back, and a manual
 * reorder is stored as the new positions.
 */
class NoteListAdapter(
    context: Context, private val interactor: NoteInteractor, settings: AppPreferences,
    dbHelper: NotesDbHelper, imageRepository: EncryptedImageRepository, highlighter: TextHighlighter,
    schedulersFactory: SchedulersFactory, listener: NoteListUi, analytics: EventTracker, displayMode: Int
) : NotesAdapter(context, settings, dbHelper, imageRepository, highlighter, schedulersFactory, listener,
    analytics, displayMode) {

    /**
     * The note returned by the base class is stored through the interactor before either message
     * is shown.
     */
    override fun removeItem(position: Int, withSwipe: Boolean): Note {
        val note = super.removeItem(position, withSwipe)
        interactor.saveNote(note)
        // The first swipe explains undo and the swipe setting in a dialog; later ones show the
        // undo message only.
        if (settings.isNotesSwipedFirstTime) {
            // The flag is set before the listener is called, so only this first swipe takes the
            // dialog branch.
            settings.markNotesSwiped()
            listener.onNoteOpened(note)
        } else {
            listener.showNoteDeleted(note, resources.getString(R.string.message_moved_to_trash))
        }
        return note
    }

    override fun restoreNote(note: Note) {
        // The base class runs first, then the restored note is stored through the interactor.
        super.restoreNote(note)
        interactor.updateNote(note)
    }

    override fun setNotesInternal(newNotes: List<Note>) {
        // A reorder is stored only through the interactor; the base implementation is not called
        // here.
        interactor.saveNotes(newNotes)
    }
}
