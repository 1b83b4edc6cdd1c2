/*
 * Keeps the local note store in step with backend change streams for notes, folders, labels and
 * passwords. Each observe method wraps a caller's callback in a change listener and registers it
 * with the backend. When a batch arrives and device sync is on, the batch is applied to the local
 * cache on the io scheduler, and the callback fires on the main thread. For notes, the applied
 * list then drives a cleanup of orphaned image and recording files and a download of missing ones,
 * and each download calls the note callback again. clearDownloadState stops all four backend
 * listeners.
 */
package ru.talrefen.protectednotes.module.notelist

import android.util.Log
import app.account.BackendInteractor
import app.analytics.AppPreferences
import app.analytics.NoteRepository
import app.attrs.SchedulersFactory
import app.model2.ItemRecord
import app.model2.Note
import app.model2.PasswordItem
import app.model2.TimedItem
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

class NoteSyncManager(
        private val backendInteractor: BackendInteractor,
        private val localCache: NoteRepository,
        private val schedulersFactory: SchedulersFactory,
        private val prefManager: AppPreferences) {

    /**
     * Sync callbacks are what callers supply; they only learn that a batch was applied (notes also
     * get the affected notes), not what changed in it.
     */
    interface FolderSyncCallback {
        fun onFoldersApplied()
    }

    interface LabelSyncCallback {
        fun onLabelsApplied()
    }

    interface NoteSyncCallback {
        fun onNotesApplied(changedNotes: List<Note>)
    }

    interface PasswordSyncCallback {
        fun onPasswordsApplied()
    }

    /**
     * changeType is expected to hold one of the companion's ADDED, MODIFIED or REMOVED values,
     * which the apply methods switch on.
     */
    class FolderChange(val folder: TimedItem, val changeType: Int)

    class LabelChange(val label: ItemRecord, val changeType: Int)

    class NoteChange(val note: Note, val changeType: Int)

    class PasswordChange(val password: PasswordItem, val changeType: Int)

    /**
     * Change listeners are the side the backend calls with raw batches; the observe methods
     * implement them to forward each batch into the local apply pipeline.
     */
    interface NoteChangeListener {
        fun onNotesChanged(changes: List<NoteChange>)
    }

    interface LabelChangeListener {
        fun onLabelsChanged(changes: List<LabelChange>)
    }

    interface FolderChangeListener {
        fun onFoldersChanged(changes: List<FolderChange>)
    }

    interface PasswordChangeListener {
        fun onPasswordsChanged(changes: List<PasswordChange>)
    }

    /**
     * The constants stay private and are published only through these getters, so code that builds
     * change objects uses the same numbers the when branches here match.
     */
    companion object {
        private const val ADDED = 1
        private const val MODIFIED = 2
        private const val REMOVED = 3

        val addedType: Int
            get() = ADDED

        val modifiedType: Int
            get() = MODIFIED

        val removedType: Int
            get() = REMOVED
    }

    private val TAG = "TAGG : " + NoteSyncManager::class.java.simpleName
    /**
     * Gates every debug log in this class; error logs are written regardless of it.
     */
    private var loggingEnabled = false


    // Public functions
    // Observing backend
    fun observeNotes(notesListener: NoteSyncCallback) {
        val changeListener = object : NoteChangeListener {
            override fun onNotesChanged(changedNotes: List<NoteChange>) {
                // The sync setting is read per batch at delivery, so toggling it takes effect on
                // the next batch; batches that arrive while it is off are dropped, not queued.
                if (!prefManager.isDeviceSyncEnabled()) return
                // The subscription is not kept, so nothing in this class can cancel an apply that
                // is already running.
                buildNoteChanges(changedNotes).subscribe(
                        { notes ->
                            notesListener.onNotesApplied(notes)

                            // Attachment sync starts only after the callback has seen the applied
                            // notes, and each later download calls onNotesApplied again for its
                            // note.
                            syncNoteImages(notes, notesListener)
                            syncNoteRecordings(notes, notesListener)
                        },
                        { error -> Log.e(TAG, "Error applying changes for changed notes", error) })
            }
        }
        backendInteractor.listenForNotes(changeListener)
    }

    fun observeFolders(foldersListener: FolderSyncCallback) {
        val changeListener = object : FolderChangeListener {
            override fun onFoldersChanged(changedFolders: List<FolderChange>) {
                if (!prefManager.isDeviceSyncEnabled()) return
                // Folder, label and password callbacks carry no payload and fire only when the
                // batch changed at least one row, because the apply methods emit nothing
                // otherwise.
                buildFolderChanges(changedFolders).subscribe(
                        { foldersListener.onFoldersApplied() },
                        { error -> Log.e(TAG, "Error applying changes for changed folders", error) })
            }
        }
        backendInteractor.listenForFolders(changeListener)
    }

    fun observeLabels(labelsListener: LabelSyncCallback) {
        val changeListener = object : LabelChangeListener {
            override fun onLabelsChanged(changedLabels: List<LabelChange>) {
                if (!prefManager.isDeviceSyncEnabled()) return
                buildLabelChanges(changedLabels).subscribe(
                        { labelsListener.onLabelsApplied() },
                        { error -> Log.e(TAG, "Error applying changes for changed labels", error) })
            }
        }
        backendInteractor.listenForLabels(changeListener)
    }

    fun observePasswords(passwordsListener: PasswordSyncCallback) {
        val changeListener = object : PasswordChangeListener {
            override fun onPasswordsChanged(changedPasswords: List<PasswordChange>) {
                if (!prefManager.isDeviceSyncEnabled()) return
                buildPasswordChanges(changedPasswords).subscribe(
                        { passwordsListener.onPasswordsApplied() },
                        { error -> Log.e(TAG, "Error applying changes for changed passwords", error) })
            }
        }
        backendInteractor.listenForPasswords(changeListener)
    }

    // Cleanup
    fun clearDownloadState() {
        // Only the backend listeners are stopped; apply and download subscriptions already started
        // keep running, and the observe methods must be called again to resume.
        backendInteractor.apply {
            stopNotesListener()
            stopLabelsListener()
            stopFoldersListener()
            stopPasswordsListener()
        }
    }


    // Images
    fun syncNoteImages(notes: List<Note>, notesListener: NoteSyncCallback) {
        // Runs on the io scheduler and emits once without completing; the empty error handler
        // means a failure during the scan ends with no downloads and no log.
        Observable.create<List<Pair<Note, String>>> { emitter ->
            // 1. Delete not used images saved locally on the device
            val localImageIds = localCache.listImageFiles()
            // Built from every note in the local cache, not only the changed ones, so a file
            // survives as long as any stored note references it. Example: local files a, b, c and
            // stored notes referencing a, c, d delete only b.
            val existedImageIds = collectImageIds()
            val imageIdsToDelete = localImageIds
                    .filter { !existedImageIds.contains(it) }

            imageIdsToDelete.forEach {
                localCache.deleteNoteFiles(it)
                if (loggingEnabled) Log.d(TAG, "Image is deleted: $it")
            }

            // 2. Create pairs: note and corresponding image id, which needed to be downloaded
            val idsToDownload: MutableList<Pair<Note, String>> = mutableListOf()
            // Compared against the file list taken before deletion; continuing the example, a
            // changed note with images c and d queues only d.
            notes.forEach { note ->
                note.imageIds.forEach { imageId ->
                    if (!localImageIds.contains(imageId)) {
                        idsToDownload.add(Pair(note, imageId))
                    }
                }
            }
            emitter.onNext(idsToDownload)
        }
                .subscribeOn(schedulersFactory.io())
                .observeOn(schedulersFactory.mainThread())
                .subscribe({ downloadImages(it, notesListener) }, {})
    }

    private fun downloadImages(pairsOfNoteAndImage: List<Pair<Note, String>>, callback: NoteSyncCallback) {
        // Each image is fetched with its own subscription, so downloads run independently and one
        // failure only logs and skips that image. The downloaded value itself is not used here.
        pairsOfNoteAndImage.forEach { pair ->
            backendInteractor.getImage(pair.second).subscribe(
                { onImageDownloaded(pair, callback) },
                { Log.e(TAG, "Error downloading image", it) })
        }
    }

    private fun onImageDownloaded(pair: Pair<Note, String>, callback: NoteSyncCallback) {
        if (loggingEnabled) Log.d(TAG, "Image is downloaded: $pair")
        // Re-notifies with just the owning note so it can be refreshed once its attachment is
        // present; a note missing three images triggers three such calls.
        callback.onNotesApplied(listOf(pair.first))
    }


    // Recordings
    fun syncNoteRecordings(notes: List<Note>, notesListener: NoteSyncCallback) {
        // Same flow as syncNoteImages, but over audio files and recordingIds, with orphans removed
        // through deleteAttachmentFile.
        Observable.create<List<Pair<Note, String>>> { emitter ->
            // 1. Delete not used recordings saved locally on the device
            val localRecordingIds = localCache.listAudioFiles()
            val existedRecordingIds = collectRecordingIds()
            val recordingIdsToDelete = localRecordingIds
                    .filter { !existedRecordingIds.contains(it) }

            recordingIdsToDelete.forEach {
                localCache.deleteAttachmentFile(it)
                if (loggingEnabled) Log.d(TAG, "Recording is deleted: $it")
            }

            // 2. Create pairs: note and corresponding recording id, which needed to be downloaded
            val idsToDownload: MutableList<Pair<Note, String>> = mutableListOf()
            notes.forEach { note ->
                note.recordingIds.forEach { recordingId ->
                    if (!localRecordingIds.contains(recordingId)) {
                        idsToDownload.add(Pair(note, recordingId))
                    }
                }
            }
            emitter.onNext(idsToDownload)
        }
                .subscribeOn(schedulersFactory.io())
                .observeOn(schedulersFactory.mainThread())
                .subscribe({ downloadRecordings(it, notesListener) }, {})
    }

    private fun downloadRecordings(pairsOfNoteAndRecording: List<Pair<Note, String>>, callback: NoteSyncCallback) {
        // One subscription per missing recording; a failed download is logged and the rest
        // continue.
        pairsOfNoteAndRecording.forEach { pair ->
            backendInteractor.getRecording(pair.second).subscribe(
                { onRecordingDownloaded(pair, callback) },
                { Log.e(TAG, "Error downloading recording", it) })
        }
    }

    private fun onRecordingDownloaded(pair: Pair<Note, String>, callback: NoteSyncCallback) {
        if (loggingEnabled) Log.d(TAG, "Recording is downloaded: $pair")
        // Mirrors onImageDownloaded: one callback per downloaded recording, carrying its owning
        // note.
        callback.onNotesApplied(listOf(pair.first))
    }


    // Helpers
    private fun collectImageIds(): List<String> {
        // The list may hold the same id more than once when notes share an attachment; callers
        // only test membership.
        val imageIds = ArrayList<String>()
        localCache.getAllNotes().forEach { note -> imageIds.addAll(note.imageIds) }
        return imageIds
    }

    private fun collectRecordingIds(): List<String> {
        val recordingIds = ArrayList<String>()
        localCache.getAllNotes().forEach { note -> recordingIds.addAll(note.recordingIds) }
        return recordingIds
    }

    private fun buildNoteChanges(changes: List<NoteChange>): Observable<List<Note>> {
        // Only IllegalStateException is passed to onError explicitly here; the result is observed
        // on the main thread, so the subscriber's lambdas run there.
        return Observable.create<List<Note>> { emitter ->
            try {
                applyNoteChanges(changes, emitter)
            } catch (e: IllegalStateException) {
                emitter.onError(e)
            }
        }
                .subscribeOn(schedulersFactory.io())
                .observeOn(schedulersFactory.mainThread())
    }

    private fun buildFolderChanges(changes: List<FolderChange>): Observable<Unit> {
        // Emits Unit at most once, then completes; an empty or fully duplicate batch only
        // completes, so the subscriber's success lambda does not run.
        return Observable.create<Unit> { emitter -> applyFolderChanges(changes, emitter) }
                .subscribeOn(schedulersFactory.io())
                .observeOn(schedulersFactory.mainThread())
    }

    private fun buildLabelChanges(changes: List<LabelChange>): Observable<Unit> {
        return Observable.create<Unit> { emitter -> applyLabelChanges(changes, emitter) }
                .subscribeOn(schedulersFactory.io())
                .observeOn(schedulersFactory.mainThread())
    }

    fun buildPasswordChanges(changedPasswords: List<PasswordChange>): Observable<Unit> {
        return Observable.create<Unit> { emitter -> applyPasswordChanges(changedPasswords, emitter) }
                .subscribeOn(schedulersFactory.io())
                .observeOn(schedulersFactory.mainThread())
    }

    private fun applyFolderChanges(changes: List<FolderChange>, emitter: ObservableEmitter<Unit>) {
        var folderCount = 0
        // The argument passed to getIds differs per item type: 1 for notes, 2 for labels, 3
        // for folders and 4 for passwords. Each apply method passes its own value.
        val insertedFolderIds = localCache.getIds(3)
        for (change in changes) {
            if (applyFolderChange(change, insertedFolderIds)) folderCount++
        }

        // onNext is skipped when nothing counted, but onComplete always follows, so the stream
        // ends either way.
        if (folderCount > 0) emitter.onNext(Unit)
        emitter.onComplete()
    }

    private fun applyLabelChanges(changes: List<LabelChange>, emitter: ObservableEmitter<Unit>) {
        var labelCount = 0
        val insertedIds = localCache.getIds(2)
        for (change in changes) {
            if (applyLabelChange(change, insertedIds)) labelCount++
        }

        if (labelCount > 0) emitter.onNext(Unit)
        emitter.onComplete()
    }

    private fun applyNoteChanges(changes: List<NoteChange>, emitter: ObservableEmitter<List<Note>>) {
        val changedNotes: MutableList<Note> = mutableListOf()
        // Fetched once before the loop and not updated as rows are inserted, so ADDED changes are
        // checked only against rows present before this batch; two ADDED entries with the same new
        // id in one batch both reach insertNoteWithId.
        val insertedIds = localCache.getIds(1)
        var noteCount = 0
        for (change in changes) {
            // Only counted changes reach the callback, so an ADDED note whose id is already stored
            // is neither reinserted nor reported.
            if (applyNoteChange(insertedIds, change)) {
                changedNotes.add(change.note)
                noteCount++
            }
        }

        // noteCount always equals changedNotes.size at this point, so either could drive the
        // check.
        if (noteCount > 0) emitter.onNext(changedNotes)
        emitter.onComplete()
    }

    private fun applyPasswordChanges(changes: List<PasswordChange>, emitter: ObservableEmitter<Unit>) {
        var passwordCount = 0
        val insertedIds = localCache.getIds(4)
        for (change in changes) {
            if (applyPasswordChange(change, insertedIds)) passwordCount++
        }

        if (passwordCount > 0) emitter.onNext(Unit)
        emitter.onComplete()
    }

    private fun applyPasswordChange(passwordChange: PasswordChange, insertedIds: List<Number>): Boolean {
        when (passwordChange.changeType) {
            // Only ADDED is checked against existing ids; it returns false for an id already
            // stored, so the batch count ignores it.
            ADDED -> {
                if (!containsId(passwordChange.password.id, insertedIds)) {
                    localCache.insertPassword(passwordChange.password)
                    if (loggingEnabled) Log.d(TAG, "Password ${passwordChange.password.id} is ADDED to database")
                    return true
                }
                return false
            }
            // MODIFIED and REMOVED go straight to the cache without any id check and always count
            // as applied.
            MODIFIED -> {
                localCache.updatePassword(passwordChange.password)
                if (loggingEnabled) Log.d(TAG, "Password ${passwordChange.password.id} is MODIFIED in database")
            }
            REMOVED -> {
                localCache.deletePassword(passwordChange.password.id)
                if (loggingEnabled) Log.d(TAG, "Password ${passwordChange.password.id} is REMOVED from database")
            }
        }
        // A changeType matching none of the three branches also reaches this line and counts as
        // applied without touching the cache.
        return true
    }

    /**
     * Same rules as applyPasswordChange; in this signature the id list comes first, unlike the
     * other three apply methods.
     */
    private fun applyNoteChange(insertedIds: List<Number>, noteChange: NoteChange): Boolean {
        when (noteChange.changeType) {
            ADDED -> {
                if (!containsId(noteChange.note.id, insertedIds)) {
                    localCache.insertNoteWithId(noteChange.note)
                    if (loggingEnabled) Log.d(TAG, "Note ${noteChange.note.id} is ADDED to database")
                    return true
                }
                return false
            }
            MODIFIED -> {
                localCache.saveNote(noteChange.note)
                if (loggingEnabled) Log.d(TAG, "Note ${noteChange.note.id} is MODIFIED in database")
            }
            REMOVED -> {
                // Notes, labels and folders are deleted by object, while passwords are deleted by
                // id.
                localCache.deleteNote(noteChange.note)
                if (loggingEnabled) Log.d(TAG, "Note ${noteChange.note.id} is REMOVED from database")
            }
        }
        return true
    }

    private fun applyLabelChange(labelChange: LabelChange, insertedIds: List<Number>): Boolean {
        when (labelChange.changeType) {
            ADDED -> {
                if (!containsId(labelChange.label.id, insertedIds)) {
                    localCache.insertLabel(labelChange.label)
                    if (loggingEnabled) Log.d(TAG, "Label ${labelChange.label.id} is ADDED to database")
                    return true
                }
                return false
            }
            MODIFIED -> {
                localCache.saveLabel(labelChange.label)
                if (loggingEnabled) Log.d(TAG, "Label ${labelChange.label.id} is MODIFIED in database")
            }
            REMOVED -> {
                localCache.deleteLabel(labelChange.label)
                if (loggingEnabled) Log.d(TAG, "Label ${labelChange.label.id} is REMOVED from database")
            }
        }
        return true
    }

    /**
     * Folders follow the same ADDED check; MODIFIED goes through updateFolder, as passwords use
     * updatePassword.
     */
    private fun applyFolderChange(folderChange: FolderChange, insertedIds: List<Number>): Boolean {
        when (folderChange.changeType) {
            ADDED -> {
                if (!containsId(folderChange.folder.id, insertedIds)) {
                    localCache.insertFolder(folderChange.folder)
                    if (loggingEnabled) Log.d(TAG, "Folder ${folderChange.folder.id} is ADDED to database")
                    return true
                }
                return false
            }
            MODIFIED -> {
                localCache.updateFolder(folderChange.folder)
                if (loggingEnabled) Log.d(TAG, "Folder ${folderChange.folder.id} is MODIFIED in database")
            }
            REMOVED -> {
                localCache.deleteFolder(folderChange.folder)
                if (loggingEnabled) Log.d(TAG, "Folder ${folderChange.folder.id} is REMOVED from database")
            }
        }
        return true
    }

    private fun containsId(id: Long, insertedIds: List<Number>): Boolean {
        // Ids from the cache arrive as Number, so each is converted to Long before comparing;
        // without this a boxed Int 5 would not equal the Long 5 and a stored row would be inserted
        // again. The conversion is redone on every call, so a batch costs roughly changes times
        // stored ids.
        return insertedIds.map { it.toLong() }.contains(id)
    }
}
