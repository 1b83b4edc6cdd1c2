/*
 * Wraps NoteRepository reads in one-shot Observables and runs note writes on new background
 * threads, uploading each saved note and folder through BackendInteractor. Each observe call
 * returns a cold Observable, so nothing is queried until a subscriber arrives, and every
 * subscription reruns the query, emits one list and then completes. Writes return at once and
 * report no result to the caller.
 */
package app.module.dialogs

import app.account.BackendInteractor
import app.analytics.AppPreferences
import app.analytics.NoteRepository
import app.model2.ItemRecord
import app.model2.Note
import app.model2.TimedItem
import app.reminder.ReminderHelper
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

class NoteInteractor constructor(
    private val localCache: NoteRepository,
    private val prefManager: AppPreferences, private val backendInteractor: BackendInteractor,
    private val reminderHelper: ReminderHelper
) {

    private val tag = "TAGG : " + NoteInteractor::class.java.simpleName

    fun observeFolderNotes(folder: TimedItem, orderType: Int): Observable<List<Note>> {
        return Observable.create { emitter -> emitFolderNotes(folder, orderType, emitter) }
    }

    fun observeLabelNotes(label: ItemRecord?, orderType: Int): Observable<List<Note>> {
        return Observable.create { emitter -> emitLabelNotes(label, orderType, emitter) }
    }

    fun observeAllNotes(): Observable<List<Note>> {
        return Observable.create { emitter -> emitAllNotes(emitter) }
    }

    /**
     * When the show-foldered preference is off, notes with isInFolder set are dropped and the rest
     * keep their order. For example, [A in folder, B, C in folder] becomes [B]. Only
     * IllegalStateException is routed to onError here.
     */
    private fun emitLabelNotes(label: ItemRecord?, orderType: Int, emitter: ObservableEmitter<List<Note>>) {
        try {
            val notes = localCache.getNotesByLabel(label, orderType) as List<Note>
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
            emitter.onComplete()
        } catch (e: IllegalStateException) {
            emitter.onError(e)
        }

    }

    private fun emitFolderNotes(folder: TimedItem, orderType: Int, emitter: ObservableEmitter<List<Note>>) {
        try {
            val notes = localCache.getNotesByFolder(folder, orderType) as List<Note>
            emitter.onNext(notes)
            // completes the stream
            emitter.onComplete()
        } catch (e: IllegalStateException) {
            emitter.onError(e)
        }

    }

    /**
     * Emits the repository's notesWithReminders list as it is, with no folder filtering.
     */
    private fun emitAllNotes(emitter: ObservableEmitter<List<Note>>) {
        try {
            emitter.onNext(localCache.notesWithReminders as List<Note>)
            // completes the stream
            emitter.onComplete()
        } catch (e: IllegalStateException) {
            emitter.onError(e)
        }

    }

    /**
     * The write starts on a new thread and this method returns before it finishes.
     */
    fun saveNote(note: Note) {
        Thread { this.saveNoteTask(note) }.start()
    }

    fun saveNotes(notes: List<Note>) {
        Thread { this.saveNotesTask(notes) }.start()
    }

    fun updateNote(note: Note) {
        Thread { this.updateNoteTask(note) }.start()
    }

    /**
     * The note returned by overrideNote gets the reminder update and the upload, not the argument.
     * The folder check still reads the argument's isInFolder and folderId.
     */
    private fun saveNoteTask(note: Note) {
        // overrideNote moves the note to the trash and clears its reminder.
        val savedNote = localCache.overrideNote(note)
        reminderHelper.updateReminder(savedNote)
        backendInteractor.uploadNote(savedNote)
        // a note inside a folder also refreshes that folder
        if (note.isInFolder) {
            // If no folder has this id, the task ends here. The note has already been stored and
            // uploaded by then.
            val folder = localCache.getFolderById(note.folderId)
                ?: return
            // The timestamp is bumped before the local update and the upload, so both carry the
            // new value.
            folder.updateTimestamp()
            localCache.updateFolder(folder)
            backendInteractor.uploadFolder(folder)
        }
    }


    /**
     * saveNotes ends up here, and the whole list goes to deleteNotesBatch in one repository call.
     */
    private fun saveNotesTask(notes: List<Note>) {
        localCache.deleteNotesBatch(notes)
    }

    private fun updateNoteTask(note: Note) {
        val newNote = localCache.onRestore(note, false)
        backendInteractor.uploadNote(newNote)
    }

}
