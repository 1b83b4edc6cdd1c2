package app.module.dialogs

import app.account.BackendInteractor
import app.analytics.AppPreferences
import app.analytics.NoteRepository
import app.model2.ItemRecord
import app.model2.Note
import app.model2.TimedItem
import app.reminder.ReminderHelper
import b4.a_2
import b4.e_2

/**
 * Reads notes from the local cache as streams, and does saves on fresh background threads that
 * also push changes to the backend.
 */
class NoteInteractor constructor(
    private val localCache: NoteRepository,
    private val prefManager: AppPreferences, private val backendInteractor: BackendInteractor,
    private val reminderHelper: ReminderHelper
) {

    private val tag = "TAGG : " + NoteInteractor::class.java.simpleName

    fun observeFolderNotes(folder: TimedItem, orderType: Int): a_2<List<Note>> {
        return a_2.c { emitter -> emitFolderNotes(folder, orderType, emitter) }
    }

    fun observeLabelNotes(label: ItemRecord?, orderType: Int): a_2<List<Note>> {
        return a_2.c { emitter -> emitLabelNotes(label, orderType, emitter) }
    }

    fun observeAllNotes(): a_2<List<Note>> {
        return a_2.c { emitter -> emitAllNotes(emitter) }
    }

    private fun emitLabelNotes(label: ItemRecord?, orderType: Int, emitter: e_2<List<Note>>) {
        try {
            val notes = localCache.getLabelNotes(label, orderType)
            // With this preference off, notes that are inside a folder are dropped from label
            // lists. For example, 5 notes with 2 in folders emit 3.
            if (prefManager.isShowFolderedNotesInList) {
                emitter.onNext(notes)
            } else {
                val unfoldered = ArrayList<Note>()
                for (n in notes) {
                    if (!n.isInFolder) unfoldered.add(n)
                }
                emitter.onNext(unfoldered)
            }
            // completes the stream
            emitter.a()
        } catch (e: IllegalStateException) {
            emitter.onError(e)
        }

    }

    private fun emitFolderNotes(folder: TimedItem, orderType: Int, emitter: e_2<List<Note>>) {
        try {
            val notes = localCache.getFolderNotes(folder, orderType)
            emitter.onNext(notes)
            // completes the stream
            emitter.a()
        } catch (e: IllegalStateException) {
            emitter.onError(e)
        }

    }

    private fun emitAllNotes(emitter: e_2<List<Note>>) {
        try {
            // The "all notes" stream actually emits notesWithReminders, which feeds reminders
            // mode.
            emitter.onNext(localCache.notesWithReminders)
            // completes the stream
            emitter.a()
        } catch (e: IllegalStateException) {
            emitter.onError(e)
        }

    }

    fun saveNote(note: Note) {
        // Every call starts its own thread, with no ordering between calls. Two quick saves of the
        // same note can finish in either order.
        Thread { this.saveNoteTask(note) }.start()
    }

    fun saveNotes(notes: List<Note>) {
        Thread { this.saveNotesTask(notes) }.start()
    }

    fun updateNote(note: Note) {
        Thread { this.updateNoteTask(note) }.start()
    }

    private fun saveNoteTask(note: Note) {
        val savedNote = localCache.saveNote(note)
        // The reminder and the upload use the note returned by the cache, not the argument.
        reminderHelper.updateReminder(savedNote)
        backendInteractor.uploadNote(savedNote)
        // a note inside a folder also refreshes that folder
        if (note.isInFolder) {
            val folder = localCache.getFolder(note.folderId)
                ?: return
            folder.updateTimestamp()
            localCache.updateFolder(folder)
            backendInteractor.uploadFolder(folder)
        }
    }


    private fun saveNotesTask(notes: List<Note>) {
        // A batch save updates no reminders and uploads nothing to the backend.
        localCache.saveNotes(notes)
    }

    private fun updateNoteTask(note: Note) {
        val newNote = localCache.updateNote(note, false)
        // The upload uses the note returned by the cache update.
        backendInteractor.uploadNote(newNote)
    }

}
