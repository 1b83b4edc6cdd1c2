package notes.sync

import reactive.Emitter
import reactive.Observable
import backend.BackendInteractor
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
     * Emits the number of expired notes deleted locally; their backend copies and attachments are
     * deleted per note.
     */
    fun deleteAllNotes(): Observable<Int> {
        return Observable.create { e: Emitter<Int> ->
            try {
                val deletedNotes = localCache.deleteExpiredNotes()
                for (note in deletedNotes) deleteNoteAttachments(note)
                e.onNext(deletedNotes.size)
                e.onComplete()
            } catch (ex: IllegalStateException) {
                e.onError(ex)
            }
        }
    }

    fun removeNotes(notesToRemove: List<Note>): Observable<Boolean> {
        return Observable.create { e: Emitter<Boolean> ->
            try {
                // Deletes locally before the backend calls, and the backend deletes run whether or
                // not isRemoved is true.
                val isRemoved = localCache.deleteNotesPermanently(notesToRemove)
                for (note in notesToRemove) deleteNoteAttachments(note)
                e.onNext(isRemoved)
                e.onComplete()
            } catch (ex: IllegalStateException) {
                e.onError(ex)
            }
        }
    }

    /**
     * Emits the trashed notes themselves, not a count.
     */
    fun countNotes(): Observable<List<Note>> {
        return Observable.create { e: Emitter<List<Note>> ->
            try {
                e.onNext(localCache.trashedNotes)
                e.onComplete()
            } catch (ex: IllegalStateException) {
                e.onError(ex)
            }
        }
    }

    // CRUD
    fun updateNote(note: Note) {
        // Saves and uploads on a new thread; the upload uses the saved note, which may carry an id
        // the input lacked.
        Thread {
            val noteWithId = localCache.saveNote(note)
            backendInteractor.uploadNote(noteWithId)
        }.start()
    }

    fun deleteNote(note: Note) {
        Thread {

            // An attachment file and its backend copy are deleted only when no other note still
            // references it.
            if (note.hasImages()) {
                for (imageId in note.getImageIds()) {
                    if (localCache.isAttachmentUnreferenced(imageId, true)) {
                        localCache.deleteNoteFiles(imageId)
                        backendInteractor.deleteImage(imageId)
                    }
                }
            }

            if (note.hasRecordings()) {
                for (recordingId in note.getRecordingIds()) {
                    if (localCache.isAttachmentUnreferenced(recordingId, false)) {
                        localCache.deleteAttachmentFile(recordingId)
                        backendInteractor.deleteRecording(recordingId)
                    }
                }
            }
            localCache.deleteNoteRecord(note)

        }.start()
        // Runs on the calling thread, so the backend note delete can happen before or during the
        // local cleanup above.
        backendInteractor.deleteNote(note)
    }

    // Reset the id before saving the note
    fun insertNote(note: Note) {
        Thread {
            // Clearing the id makes the save treat the note as new; this mutates the caller's note
            // object.
            note.id = -1L
            val noteWithId = localCache.saveNote(note, true)
            backendInteractor.uploadNote(noteWithId)
        }.start()
    }

    // Delete images and recordings and note on the backend
    private fun deleteNoteAttachments(note: Note) {
        // delete images on the backend
        for (imageId in note.getImageIds()) backendInteractor.deleteImage(imageId)

        // delete recordings on the backend
        for (recordingId in note.getRecordingIds()) backendInteractor.deleteRecording(recordingId)

        // delete note record
        backendInteractor.deleteNote(note)
    }
}
