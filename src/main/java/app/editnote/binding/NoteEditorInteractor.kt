/*
 * Coordinates note and folder persistence for the note editor. Notes are written to the local
 * NoteRepository, and any folder a change touches gets a new timestamp, is stored again and is
 * uploaded through BackendInteractor. The Observable methods run their work on the io scheduler,
 * deliver on the main thread and turn IllegalStateException into onError. The Async methods start
 * a plain Thread and report nothing back, and addNote runs entirely on the caller's thread.
 */
package app.editnote.binding

import app.account.BackendInteractor
import app.attrs.SchedulersFactory
import app.analytics.NoteRepository
import app.model2.Note

import android.util.Log

import io.reactivex.Emitter
import io.reactivex.Observable

import app.reminder.ReminderHelper

class NoteEditorInteractor(
        private val localCache: NoteRepository,
        private val reminderHelper: ReminderHelper,
        private val schedulersFactory: SchedulersFactory,
        private val backendInteractor: BackendInteractor
) {
    /**
     * True only for notes that are not deleted and sit in a folder; callers use it to decide
     * whether that folder is refreshed.
     */
    private fun Note.shouldScheduleReminder(): Boolean {
        return !isDeleted && isInFolder
    }

    private fun emitFolder(id: Long, emitter: Emitter<Note>) {
        try {
            val folder = localCache.getNoteById(id)
            emitter.onNext(folder)
            emitter.onComplete()
        } catch (e: IllegalStateException) {
            emitter.onError(e)
        }
    }

    private fun saveNote(note: Note) {
        // Fails with NullPointerException if overrideNote returns null; on the worker thread that
        // exception is not caught.
        val n = localCache.overrideNote(note)!!
        // The reminder is cancelled and the upload sent for the stored note n that overrideNote
        // returned, not for the argument.
        reminderHelper.cancelReminder(n)
        backendInteractor.uploadNote(n)

        if (note.isInFolder) {
            val folder = localCache.getFolderById(note.folderId) ?: return
            folder.updateTimestamp()
            localCache.updateFolder(folder)
            backendInteractor.uploadFolder(folder)
        }
    }

    /**
     * A null id, or an id with no matching folder, returns quietly, so callers may pass optional
     * folder ids.
     */
    private fun refreshFolder(id: Long?) {
        val folder = localCache.getFolderById(id) ?: return
        folder.updateTimestamp()
        localCache.updateFolder(folder)
        backendInteractor.uploadFolder(folder)
        Log.d("TAGG", "Updated folder with Id = $id")
    }

    private fun updateFolder(id: Long) {
        refreshFolder(id)
    }

    /**
     * If note.folderId is 5, prevFolderId is 3 and newFolderId is 5, folder 5 is refreshed and
     * uploaded twice and folder 3 once, all before the new note id is emitted.
     */
    private fun insertNoteAndFolders(note: Note, prevFolderId: Long?, newFolderId: Long?, emitter: Emitter<Long>) {
        try {
            val noteId = localCache.saveNote(note)
            if (note.shouldScheduleReminder()) {
                refreshFolder(note.folderId)
            }
            refreshFolder(prevFolderId)
            refreshFolder(newFolderId)
            emitter.onNext(noteId)
            emitter.onComplete()
        } catch (e: IllegalStateException) {
            emitter.onError(e)
        }
    }

    fun observeFolder(id: Long): Observable<Note> {
        return Observable.create<Note> { emitter: Emitter<Note> ->
            emitFolder(id, emitter)
        }.subscribeOn(schedulersFactory.io())
                .observeOn(schedulersFactory.mainThread())
    }

    fun saveNoteAsync(note: Note) {
        Thread {
            saveNote(note)
        }.start()
    }

    fun updateFolderAsync(id: Long) {
        Thread {
            updateFolder(id)
        }.start()
    }

    /**
     * The folder refresh happens before the note is saved, and any exception reaches the caller.
     */
    fun addNote(note: Note): Long {
        if (note.shouldScheduleReminder()) {
            refreshFolder(note.folderId)
        }
        return localCache.saveNote(note)
    }

    fun observeNoteSave(note: Note, prevFolderId: Long?, newFolderId: Long?): Observable<Long> {
        return Observable.create<Long> { emitter: Emitter<Long> ->
            insertNoteAndFolders(note, prevFolderId, newFolderId, emitter)
        }.subscribeOn(schedulersFactory.io())
                .observeOn(schedulersFactory.mainThread())
    }
}
