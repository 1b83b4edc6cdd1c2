/*
 * Removes and restores notes in a NoteRepository and mirrors each change to a BackendInteractor.
 * The list methods return an RxJava Observable that does its work on subscription, emits one value
 * and completes, sending an IllegalStateException to onError. The single-note methods start a new
 * Thread per call and return at once, with no result or error for the caller.
 */
package notes.sync

import io.reactivex.ObservableEmitter as Emitter
import io.reactivex.Observable
import app.account.BackendInteractor
import app.analytics.NoteRepository
import app.model2.Note

/**
 * Deletes and saves notes in the local cache and on the backend.
 */

class NoteCleaner (
    private val localCache: NoteRepository,
    private val backendInteractor: BackendInteractor
) {

    /**
     * Emits how many notes deleteExpiredNotes removed, after asking the backend to delete each of
     * them with its attachments; for example, three removed notes emit 3.
     */
    fun deleteAllNotes(): Observable<Int> {
        return Observable.create { e: Emitter<Int> ->
            try {
                val deletedNotes = localCache.deleteExpiredNotes() as List<Note>
                for (note in deletedNotes) deleteNoteAttachments(note)
                e.onNext(deletedNotes.size)
                e.onComplete()
            } catch (ex: IllegalStateException) {
                e.onError(ex)
            }
        }
    }

    /**
     * Emits the repository's result for deleting the given notes; backend deletion runs for every
     * note in the list whatever that result is.
     */
    fun removeNotes(notesToRemove: List<Note>): Observable<Boolean> {
        return Observable.create { e: Emitter<Boolean> ->
            try {
                val isRemoved = localCache.deleteNotes(notesToRemove)
                for (note in notesToRemove) deleteNoteAttachments(note)
                e.onNext(isRemoved)
                e.onComplete()
            } catch (ex: IllegalStateException) {
                e.onError(ex)
            }
        }
    }

    /**
     * Emits the list of trashed notes itself, not its size.
     */
    fun countNotes(): Observable<List<Note>> {
        return Observable.create { e: Emitter<List<Note>> ->
            try {
                e.onNext(localCache.trashedNotes as List<Note>)
                e.onComplete()
            } catch (ex: IllegalStateException) {
                e.onError(ex)
            }
        }
    }

    // CRUD
    fun updateNote(note: Note) {
        // Moves the note back to the trash and uploads it, on a new thread.
        Thread {
            val noteWithId = localCache.overrideNote(note)
            backendInteractor.uploadNote(noteWithId)
        }.start()
    }

    /**
     * Local cleanup runs on the new thread, while the backend note deletion below runs on the
     * calling thread without waiting for it.
     */
    fun deleteNote(note: Note) {
        Thread {

            if (note.hasImages()) {
                for (imageId in note.imageIds) {
                    // A file is removed locally and on the backend only when onItemDeleted returns
                    // true; the second argument is true for images and false for recordings.
                    if (localCache.onItemDeleted(imageId, true)) {
                        localCache.deleteNoteFiles(imageId)
                        backendInteractor.deleteImage(imageId)
                    }
                }
            }

            if (note.hasRecordings()) {
                for (recordingId in note.recordingIds) {
                    if (localCache.onItemDeleted(recordingId, false)) {
                        localCache.deleteAttachmentFile(recordingId)
                        backendInteractor.deleteRecording(recordingId)
                    }
                }
            }
            localCache.deleteNote(note)

        }.start()
        backendInteractor.deleteNote(note)
    }

    // Restores the note from the trash, unpinned
    fun insertNote(note: Note) {
        Thread {
            val noteWithId = localCache.onRestore(note, true)
            backendInteractor.uploadNote(noteWithId)
        }.start()
    }

    // Delete images and recordings and note on the backend
    private fun deleteNoteAttachments(note: Note) {
        // delete images on the backend
        for (imageId in note.imageIds) backendInteractor.deleteImage(imageId)

        // delete recordings on the backend
        for (recordingId in note.recordingIds) backendInteractor.deleteRecording(recordingId)

        // delete note record
        backendInteractor.deleteNote(note)
    }
}
