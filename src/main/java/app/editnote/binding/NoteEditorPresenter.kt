/*
 * Runs a note editor screen. It holds the Note being edited, shows its fields on an attached view,
 * and turns edits, attachments, pin, colour, label and reminder changes into local saves, cloud
 * uploads and router list refreshes. Title and content edits are debounced on the Handler: one
 * runnable writes the note to the local database after a pause, and another records an undo
 * snapshot. Image and recording file work runs on the io scheduler and reports back on the main
 * thread. Image additions and removals made before a note finishes loading are remembered and
 * replayed by applyLoadedNote. attach must come before the view-facing calls, and
 * saveInstanceState pairs with the constructor's Bundle to restore the id, upload time and undo
 * history.
 */
package app.editnote.binding

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import app.account.BackendInteractor
import app.account.ErrorMessageResolver
import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.analytics.NoteRepository
import app.attrs.SchedulersFactory
import app.model2.Category
import app.model2.ItemRecord
import app.model2.Note
import app.model2.TimedItem
import io.reactivex.Emitter
import io.reactivex.Observable
import io.reactivex.observers.DisposableObserver
import app.reminder.ReminderHelper
import app.util.AudioHelper
import app.util.DateTimeUtils
import app.util.DeviceInfo
import app.util.EncryptedImageRepository
import com.google.firebase.storage.StorageException
import editor.NoteView
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.custom.UndoHistory

/**
 * A null savedInstanceState means a fresh start that uses startEditWithId. A Bundle means a
 * restore that ignores startEditWithId. isPreview stops the first onResume from touching the
 * keyboard. compressImages and imageSize set the image grid's column count and cell size.
 * isPremium picks the account image cap of 10000 or 40.
 */
class NoteEditorPresenter(
    private val interactor: NoteEditorInteractor,
    private val backendInteractor: BackendInteractor,
    private val localCache: NoteRepository,
    private val imageHelper: EncryptedImageRepository,
    private val audioHelper: AudioHelper,
    private val errorConverter: ErrorMessageResolver,
    private val schedulersFactory: SchedulersFactory,
    private val prefManager: AppPreferences,
    private val reminderHelper: ReminderHelper,
    private val context: Context,
    private val handler: Handler,
    private val appUtil: DeviceInfo,
    private val analytics: EventTracker,
    savedInstanceState: Bundle?,
    startEditWithId: Long,
    fromLabelId: Int,
    fromReminderItem: TimedItem?,
    private val isPreview: Boolean,
    private val compressImages: Boolean,
    private val isPremium: Boolean,
    private val imageSize: Int
) {

    // Undo/Redo operations
    fun undoEdit() {
        // undoHistory is null after a restore whose Bundle lacked the undo entry, so undo, redo
        // and pushUndoState then do nothing.
        val oldState = undoHistory?.undo() ?: return
        // Setting the flag makes the next refreshRunnable run skip its snapshot. Showing the
        // undone text can lead back through setNoteTitle or setNoteContent, and that skip keeps
        // the restored state from being pushed as a new entry.
        isFirstLoad = false
        view?.showTitle(oldState.title)
        view?.showContent(oldState.content, oldState.selection)
        analytics.logUndoClicked()
    }

    fun redoEdit() {
        // Mirrors undoEdit, except that no analytics event is logged.
        val newState = undoHistory?.redo() ?: return
        isFirstLoad = false
        view?.showTitle(newState.title)
        view?.showContent(newState.content, newState.selection)
    }

    /**
     * Holds the last image id removed through updateImagesInDb. applyLoadedNote passes it to
     * deleteImage and then clears it.
     */
    private var pendingDeleteFileName: String? = null

    /**
     * view is cleared by detach, so every call on it goes through a null check. router is left
     * set.
     */
    private var view: EditNoteView? = null
    private var router: NoteView? = null

    /**
     * This is true from the loadNote subscription until its first onNext, onError or onComplete.
     * While it is true, scheduleReminder and saveNoteToDatabase return at once, so the placeholder
     * note is not written in place of the stored one.
     */
    private var isLoadingNote = false

    /**
     * Constant true, so every debug log guarded by it always runs.
     */
    private val isDebug: Boolean = true

    private val logTag = "TAGG : " + NoteEditorPresenter::class.java.simpleName

    /**
     * True in normal editing. False means the next refreshRunnable run must skip its undo
     * snapshot, and that run sets it back to true.
     */
    private var isFirstLoad = true
    /**
     * Limits onResume's keyboard handling to the first resume of this presenter.
     */
    private var isFirstStart = true

    /**
     * -1 means not yet counted. getRecordingSize and getNoteSize fill these once from localCache
     * and then reuse the value for the presenter's lifetime.
     */
    private var recordingSize = -1
    private var noteSize = -1

    /**
     * Snapshot of the image ids added while the note had no images. applyLoadedNote feeds it back
     * into updateImagesInDb and then empties it.
     */
    private val pendingImageFiles: MutableList<String> = ArrayList()

    /**
     * The label colour and opened folder passed in apply only to a new note; a loaded note replaces
     * this object entirely.
     */
    private var note: Note = Note().apply {
        color = fromLabelId
        // Without fromReminderItem, folderId keeps Note's default. hasReminder compares it with
        // -1.
        fromReminderItem?.let { folderId = it.id }
    }

    private var undoHistory: UndoHistory? = null
    private var lastSavedTime: Long = 0

    init {
        // Fresh start: the caller's id is used and a new UndoHistory is built with the argument
        // 20.
        if (savedInstanceState == null) {
            note.id = startEditWithId
            undoHistory = UndoHistory(20)
        } else {
            // A missing key gives -1. The undo entry can be absent because saveInstanceState skips
            // it for long content, and then undoHistory becomes null.
            note.id = savedInstanceState.getLong(NOTE_ID_KEY, -1L)
            undoHistory = savedInstanceState.getParcelable<UndoHistory>(UNDO_STATE_KEY)
            lastSavedTime = savedInstanceState.getLong(LAST_UPLOADED_KEY)
        }
    }

    /**
     * Posted by scheduleAutoSave. onPause removes it and saves immediately instead.
     */
    private val autoSaveRunnable: Runnable = Runnable { saveNoteToDatabase() }

    // Skips one undo snapshot after an undo/redo has set the editor text
    private val refreshRunnable: Runnable = Runnable {
        if (!isFirstLoad) {
            isFirstLoad = true
            return@Runnable
        }
        // pushUndoState stores a Note built from the current one, so each snapshot reflects the
        // text as it stood after the pause.
        pushUndoState()
    }

    private fun scheduleAutoSave() {
        // Removing before posting turns this into a debounce. For example, changes at 0, 1000 and
        // 2000 ms produce a single save at 3500 ms, because each change pushes the 1500 ms delay
        // back.
        handler.removeCallbacks(autoSaveRunnable)
        handler.postDelayed(autoSaveRunnable, SAVE_DELAY_MS)
    }

    private fun scheduleRefresh() {
        // Same debounce with 500 ms, so a burst of typing yields one undo snapshot once it pauses.
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, REFRESH_DELAY_MS)
    }

    fun deleteImage(fileName: String) {
        // File deletion runs on the io scheduler and onImageRemoved runs on the main thread. On an
        // error only a log line is written, and the id stays in the note.
        Observable.create<Unit> { emitter -> deleteImageFile(fileName, emitter) }
            .subscribeOn(schedulersFactory.io())
            .observeOn(schedulersFactory.mainThread())
            .subscribe({ onImageRemoved(fileName) }, { this.logFileDeleteError(fileName, it) })
    }

    private fun deleteImageFile(fileName: String, emitter: Emitter<Unit>) {
        // Local files and the backend copy are removed only when onItemDeleted returns true. The
        // emitter fires either way, so onImageRemoved still drops the id from the note.
        if (localCache.onItemDeleted(fileName, true)) {
            localCache.deleteNoteFiles(fileName)
            backendInteractor.deleteImage(fileName)
            if (isDebug) Log.d(logTag, "Deleted image file: $fileName")
        }

        emitter.onNext(Unit)
        emitter.onComplete()
    }

    private fun onImageRemoved(fileName: String) {
        // Removes the id from the note through updateImagesInDb, redraws the grid from the
        // remaining ids, updates the attachments area and uploads the note.
        updateImagesInDb(listOf(fileName), false)
        showImages(note.imageIds)
        updateEmptyState()
        saveNote()
    }

    private fun logFileDeleteError(fileName: String, throwable: Throwable) {
        Log.e(logTag, "Error deleting file $fileName", throwable)
    }

    /**
     * True when either list holds an entry. It drives showAttachmentsArea through
     * updateEmptyState.
     */
    val hasAttachments: Boolean
        get() = note.imageIds.isNotEmpty() || note.recordingIds.isNotEmpty()

    fun getNote(): Note = note

    private fun isContentShortEnough(): Boolean {
        // Content of 1499 characters passes. Content of 1500 or more does not, and
        // saveInstanceState then leaves out the undo history.
        return note.content.length < MAX_CONTENT_LENGTH
    }

    fun removeTempFile(id: String) {
        imageHelper.deleteTempFile(id)
    }

    fun canAddImage(): Boolean {
        // With 7 images this gives true and with 8 it gives false. limitImageList enforces the
        // same cap of 8 for gallery picks.
        return note.imageIds.size < MAX_ATTACHMENTS
    }

    /**
     * Add mode appends ids not already present. Remove mode uses only the first element of fileId
     * and also records it in pendingDeleteFileName.
     */
    private fun updateImagesInDb(fileId: List<String>, add: Boolean) {
        if (isDebug) Log.d(logTag, "updateImagesInDatabase()")
        if (add) {
            // Kept so the images can be applied again once the note has been loaded
            if (note.imageIds.isEmpty()) {
                pendingImageFiles.clear()
                pendingImageFiles.addAll(fileId)
            }

            // Duplicates are skipped. For example, existing [a] plus incoming [a, b] gives [a, b].
            for (id in fileId) {
                if (!note.imageIds.contains(id)) {
                    note.imageIds.add(id)
                }
            }
        } else {
            val removedId = fileId[0]
            pendingDeleteFileName = removedId
            note.imageIds.remove(removedId)
        }

        note.addTimestamp()

        // With no arguments this persists the note through observeNoteSave, and it does nothing
        // while a note is loading.
        scheduleReminder()
        router?.showNotes()
    }

    /**
     * Order matters: the view is bound first, the background uses the colour known so far, and
     * then a new note is shown at once while an existing one is loaded asynchronously. Hints are
     * chosen after that.
     */
    fun attach(view: EditNoteView, router: NoteView) {
        this.view = view
        this.router = router
        view.showContentError()
        view.setBackgroundColor(adjustColorForTheme(note.color))

        // A new note is never read from the database. The constructor-built object is shown
        // directly.
        if (note.isNew) {
            applyLoadedNote()
        } else {
            loadNote()
        }

        showHints()
    }

    private fun showHints() {
        // The chain stops at the first enabled preference whose condition holds, so attach shows
        // at most one hint.
        if (prefManager.isShowHintExploreBottomPanel() && !note.isNew) {
            view?.showEditHint()
        } else if (prefManager.isShowHintAddLabel() && getRecordingSize() > 0) {
            view?.showLabelsHint()
        } else if (prefManager.isShowHintMoveToFolder() && getNoteSize() > 0) {
            view?.showFoldersHint()
        } else if (prefManager.isShowCustomizeSettingsBanner() && !note.isNew) {
            view?.showReminderHint()
        }
    }

    fun duplicateNoteAsync() {
        // duplicateNote runs entirely on this new thread, including its router call.
        Thread { duplicateNote() }.start()
    }

    private fun duplicateNote() {
        // The copy gets fresh timestamps, no id, no reminder and no pin. interactor.addNote
        // receives it without the source id, and the id it returns is used to read the stored copy
        // back from localCache before uploading it.
        val copy: Note = Note(note).apply {
            addTimestamp()
            createdAt = System.currentTimeMillis()
            clearId()
            clearReminder()
            isPinned = false
        }

        val id: Long = interactor.addNote(copy)
        backendInteractor.uploadNote(localCache.getNoteById(id))

        router?.showNotes()
    }

    /**
     * Same flow as deleteImage, but with the recording flag set to false in onItemDeleted and
     * deleteAttachmentFile for the local files.
     */
    fun deleteRecording(fileName: String) {
        Observable.create<Unit> { emitter -> this.deleteRecordingFile(fileName, emitter) }
            .subscribeOn(schedulersFactory.io())
            .observeOn(schedulersFactory.mainThread())
            .subscribe({ onRecordingDeleted(fileName) },
                { this.logRecordingDeleteError(fileName, it) })
    }

    private fun deleteRecordingFile(fileName: String, emitter: Emitter<Unit>) {
        if (localCache.onItemDeleted(fileName, false)) {
            localCache.deleteAttachmentFile(fileName)
            backendInteractor.deleteRecording(fileName)
            if (isDebug) Log.d(logTag, "Deleted recording file: $fileName")
        }

        emitter.onNext(Unit)
        emitter.onComplete()
    }

    private fun onRecordingDeleted(fileName: String) {
        // Unlike image removal, this saves to the local database directly and then uploads,
        // instead of going through scheduleReminder.
        note.recordingIds.remove(fileName)

        note.addTimestamp()

        saveNoteToDatabase()
        saveNote()

        showRecordingList()
        updateEmptyState()
        router?.showNotes()
    }

    private fun logRecordingDeleteError(fileName: String, throwable: Throwable) {
        Log.e(logTag, "Error deleting file $fileName", throwable)
    }

    /**
     * updateLayout runs on every resume. The keyboard is set only on the first resume, and never
     * in preview mode.
     */
    fun onResume() {
        view?.updateLayout()

        if (!isFirstStart) return

        if (!isPreview) {
            updateEditMode()
        }
        isFirstStart = false
    }

    private fun updateEditMode() {
        if (view == null) return
        // New notes open with the keyboard up. Existing notes open with it hidden.
        if (note.isNew) {
            view?.showKeyboard()
        } else {
            view?.hideKeyboard()
        }
    }

    private fun hasReminder(): Boolean {
        // True whenever folderId is anything other than -1. handleNoteTimestamp uses it to decide
        // whether to refresh the folder.
        return note.folderId != -1L
    }

    fun showReminderPicker() {
        view?.showReminderPicker(note.reminder)
    }

    fun setNoteReminderTime(time: Long) {
        val oldTime = note.folderId
        // The time is stored in folderId. Both the previous and the new value go to
        // scheduleReminder, which hands them to observeNoteSave.
        note.folderId = time
        scheduleReminder(oldTime, time)

        saveNote()
        router?.showNotes()
    }

    fun renameNote(name: String) {
        // A null result from createFolder throws NullPointerException at the upload call.
        val folderEntity = localCache.createFolder(name)
        backendInteractor.uploadFolder(folderEntity!!)
    }

    /**
     * Uses the same keys that init reads on restore.
     */
    fun saveInstanceState(): Bundle {
        val outState = Bundle()

        outState.putLong(NOTE_ID_KEY, note.id)
        outState.putLong(LAST_UPLOADED_KEY, lastSavedTime)

        // Long content makes the undo history too large for the saved state
        if (isContentShortEnough()) {
            outState.putParcelable(UNDO_STATE_KEY, undoHistory)
        }

        return outState
    }

    fun clearEditFlag() {
        // This only changes the in-memory flag and the protected-note-open preference. Nothing is
        // saved here.
        note.isSelectiveProtection = false
        clearSyncDate()
        router?.showNotes()
    }

    fun setAutoSave() {
        note.isSelectiveProtection = true
        syncReminderPreference()
        // Each protection type from 1 to 3 shows its own message, and type 3 fills the auto-lock
        // delay into the body text. Any other value shows nothing.
        when (prefManager.getProtectionType()) {
            1 -> view?.showError(context.getString(2131821162))
            2 -> view?.showError(context.getString(2131821161))
            3 -> {
                val delay = prefManager.getAutoLockScreen()
                view?.showSaveLimitMessage(
                    context.getString(2131821160),
                    context.getString(2131821159, delay)
                )
            }
        }
        router?.showNotes()
    }

    private fun syncReminderPreference() {
        // All three conditions must hold before the protected note is marked open.
        if (prefManager.isSelectiveProtectionMode && prefManager.isProtectionEnabled() && note.isSelectiveProtection) {
            prefManager.setProtectedNoteOpen(true)
        }
    }

    private fun clearSyncDate() {
        prefManager.setProtectedNoteOpen(false)
    }

    fun setNoteLocked(locked: Boolean) {
        note.isPinned = locked

        // scheduleReminder persists the pin change, and saveNote uploads it. The analytics event
        // fires only when pinning.
        scheduleReminder()

        saveNote()

        router?.showNotes()

        if (locked) analytics.logNotePinnedToTop()
    }

    fun setNoteFlagged(flagged: Boolean, isManual: Boolean) {
        note.isChecklist = flagged

        // With isManual false only the in-memory flag changes. There is no timestamp, save or list
        // refresh.
        if (isManual) {
            note.addTimestamp()

            scheduleReminder()
            router?.showNotes()
        }
    }

    private fun getRecordingSize(): Int {
        if (recordingSize == -1) recordingSize = localCache.countLabels()
        return recordingSize
    }

    private fun getNoteSize(): Int {
        if (noteSize == -1) noteSize = localCache.countFolders()
        return noteSize
    }

    fun hasLabels(): Boolean {
        return localCache.isStorageFull()
    }

    fun hasFolders(): Boolean {
        return localCache.isStorageNearlyFull()
    }

    fun imageFile(id: String): Intent? {
        return imageHelper.createShareIntent(id)
    }

    fun canAddRecording(): Boolean {
        return note.recordingIds.size < MAX_ATTACHMENTS
    }

    fun attachRecording(fileName: String, duration: Int) {
        // A fileName already attached is ignored entirely, analytics included. The note is saved
        // synchronously before uploadRecording starts, so the id is stored before the upload's
        // success handler calls uploadIfChanged.
        if (!note.recordingIds.contains(fileName)) {
            note.recordingIds.add(fileName)
            note.addTimestamp()
            saveNoteToDatabase()
            uploadRecording(fileName)
            showRecordingList()
            updateEmptyState()
            router?.showNotes()

            analytics.logRecordingAdded(duration)
        }
    }

    fun onPause() {
        // Removing the pending autosave before saving directly avoids a second, delayed save. The
        // note is saved before the alarm and upload steps so that they see the id set by
        // handleNoteTimestamp.
        handler.removeCallbacks(autoSaveRunnable)
        saveNoteToDatabase()
        handleReminderChange()
        uploadIfChanged()
    }

    private fun pushUndoState() {
        // Does nothing when undoHistory is null.
        undoHistory?.push(Note(note))
    }

    fun clearUndoHistory() {
        undoHistory?.clear()
    }

    fun setNoteColor(color: Int) {
        val oldColor = note.color
        note.color = color

        note.addTimestamp()

        scheduleReminder()

        // The animation runs from the stored old colour to the theme-adjusted new one over 600 ms.
        view?.animateBackgroundColor(oldColor, adjustColorForTheme(color), ANIMATION_DURATION_MS)
        router?.showNotes()
    }

    private fun adjustColorForTheme(color: Int): Int {
        // Theme value 1 passes the colour through DateTimeUtils.blendColor. Any other theme
        // returns it unchanged.
        return if (prefManager.getAppTheme() == 1) {
            DateTimeUtils.blendColor(color, context.resources)
        } else {
            color
        }
    }

    fun setNoteTitle(title: String) {
        // The incoming title is compared before trimming while the stored title is trimmed. For
        // example, stored "Shop" and incoming "Shop " differ, so the title is set to "Shop" again
        // and the timestamp is updated.
        if (note.title != title) {
            // trim with it <= ' ' strips spaces and control characters from both ends.
            note.title = title.trim { it <= ' ' }

            note.addTimestamp()

            scheduleAutoSave()
            scheduleRefresh()

            router?.showNotes()
        }
    }

    fun shareNote() {
        view?.shareNote(note.title, note.content)
    }

    fun openLink(link: String) {
        // Only the http, tel and mailto prefixes produce a dialog, and http also matches https.
        // Any other link is ignored.
        if (link.startsWith("http")) {
            view?.showLink(getLinkPath(link), link, context.getString(2131820736))
        } else if (link.startsWith("tel")) {
            view?.showLink(getLinkPath(link), link, context.getString(2131820735))
        } else if (link.startsWith("mailto")) {
            view?.showLink(getLinkPath(link), link, context.getString(2131820734))
        }
    }

    private fun getLinkPath(fullLink: String): String {
        var link = fullLink

        if (isSchemeLink(link)) link = link.split(":".toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()[1]
        return link
    }

    private fun isSchemeLink(link: String): Boolean {
        // A colon without "//" marks links such as tel: or mailto:.
        return link.contains(":") && !link.contains("://")
    }

    fun saveGalleryImages(uriList: List<Uri>) {
        view?.showProgress()

        // Trimming happens on the calling thread because it can show dialogs. Only the file saving
        // moves to io.
        val uris = limitImageList(uriList)
        Observable.create<Boolean> { emitter -> this.saveImageBatch(uris, emitter) }
            .subscribeOn(schedulersFactory.io())
            .observeOn(schedulersFactory.mainThread())
            .subscribe({ this.onGalleryImagesSaved(it) }, { this.showGalleryLoadError(it) })
    }

    // Trims the selection to the per-pick, per-note and account image limits
    private fun limitImageList(uriList: List<Uri>): List<Uri> {
        var list = uriList
        var message: String? = null
        var warning: String?
        if (list.size > 5) {
            warning = context.getString(2131821045)
            list = list.subList(0, 5)
        } else {
            warning = null
        }

        val freeSlots = MAX_ATTACHMENTS - note.imageIds.size
        if (list.size > freeSlots) {
            warning = context.getString(2131821046)
            list = list.subList(0, freeSlots)
        }

        val limit = if (isPremium) 10000 else 40
        var available = limit - localCache.countImageFiles()
        // Clamped to 0 so that subList(0, available) never receives a negative end when the stored
        // count already exceeds the limit.
        if (available < 0) available = 0

        // When the account cap cuts the list, its dialog or error replaces any earlier warning.
        // For example, a non-premium account with 39 stored images and 3 picked gets the dialog
        // and keeps 1.
        if (list.size > available) {
            if (isPremium) {
                view?.showError(context.getString(2131821378))
            } else {
                view?.showStorageLimitDialog(limit)
            }
            list = list.subList(0, available)
        } else {
            message = warning
        }

        if (message != null) {
            view?.showError(message)
        }
        return list
    }

    private fun saveImageBatch(uris: List<Uri>, emitter: Emitter<Boolean>) {
        try {
            val fileIds: MutableList<String> = ArrayList()
            var maxFileSizeExceeded = false

            // Each oversized file is skipped and sets the flag. Every other file gets a new id and
            // is saved through imageHelper.
            for (uri in uris) {
                // openImageStream casts to FileInputStream. A stream of another type throws
                // ClassCastException, which the catch below reports through onError.
                val s = openImageStream(uri)
                if (isFileTooLarge(s)) {
                    maxFileSizeExceeded = true
                    continue
                }

                val id = createImageFileName()
                fileIds.add(id)

                imageHelper.saveImage(s, id, null, uri)
            }

            // Posted so the note's image list changes and the upload start run on the Handler's
            // thread rather than the io thread.
            handler.post {
                updateImagesInDb(fileIds, true)

                uploadImages(fileIds)
            }

            // The flag tells onGalleryImagesSaved whether to show the file-size warning.
            emitter.onNext(maxFileSizeExceeded)
            emitter.onComplete()
        } catch (error: Throwable) {
            Log.e(logTag, "Error while saving gallery images", error)
            emitter.onError(error)
        }
    }

    private fun onGalleryImagesSaved(maxFileSizeExceeded: Boolean) {
        if (maxFileSizeExceeded) {
            showImageLimitWarning()
        }

        showImages(note.imageIds)
        updateEmptyState()

        analytics.logImageAdded(false)
    }

    private fun showImageLimitWarning() {
        view?.showSaveLimitMessage(
            context.getString(R.string.file_size_limit_title),
            context.getString(R.string.file_size_limit_body, MAX_FILE_SIZE_MB)
        )
    }

    private fun showGalleryLoadError(throwable: Throwable?) {
        view?.hideLoading()
        view?.showError(context.getString(R.string.error_save_note))
    }

    private fun openImageStream(uri: Uri): FileInputStream {
        return context.contentResolver.openInputStream(uri) as FileInputStream
    }

    // Files above 10 MB are rejected
    private fun isFileTooLarge(stream: FileInputStream): Boolean {
        // 10485760 is 10 × 1024 × 1024 bytes. available() on a freshly opened FileInputStream
        // reports the bytes left to read.
        return stream.available() > 10485760
    }

    fun addPhoto(srcPath: String) {
        // The size check runs on the calling thread before any progress is shown. The same stream
        // is then handed to savePhotoFromFile.
        val s = FileInputStream(srcPath)
        if (isFileTooLarge(s)) {
            view?.showError(context.getString(R.string.file_size_limit_body, MAX_FILE_SIZE_MB))
            return
        }

        view?.showProgress()

        Observable.create<Unit> { emitter -> this.savePhotoFromFile(s, srcPath, emitter) }
            .subscribeOn(schedulersFactory.io())
            .observeOn(schedulersFactory.mainThread())
            .subscribe({
                this.onCameraPhotoSaved()
            }, { this.showPhotoSaveError(it) })
    }

    private fun savePhotoFromFile(s: FileInputStream, filePath: String, emitter: Emitter<Unit>) {
        try {
            // The temp file at filePath is deleted after saving, while the note update still waits
            // in the Handler queue.
            val id = createImageFileName()

            imageHelper.saveImage(s, id, filePath, null)

            handler.post {
                updateImagesInDb(listOf(id), true)

                uploadImages(listOf(id))
            }

            // Delete temporary file
            File(filePath).delete()

            emitter.onNext(Unit)
            emitter.onComplete()
        } catch (error: Throwable) {
            Log.e(logTag, "Error while saving photo", error)
            emitter.onError(error)
        }
    }

    private fun onCameraPhotoSaved() {
        showImages(note.imageIds)
        updateEmptyState()

        analytics.logImageAdded(true)
    }

    private fun showPhotoSaveError(throwable: Throwable?) {
        view?.hideLoading()
        view?.showError(context.getString(R.string.error_save_note))
    }

    private fun loadImageAsync(fileName: String) {
        // Column count and cell size are computed the same way as in showImages, so a downloaded
        // image fits the existing grid.
        val columns: Int = imageHelper.getGridColumns(compressImages, note.imageIds.size)
        val size: Int = imageHelper.calculateGridItemSize(imageSize, columns)

        Observable.create<Bitmap?> { emitter -> emitDecodedImage(fileName, size, emitter) }
            .subscribeOn(schedulersFactory.io())
            .observeOn(schedulersFactory.mainThread())
            .subscribe({ view?.showImage(columns, fileName, it) }) {
                view?.showError(context.getString(R.string.error_save_note))
            }
    }

    private fun emitDecodedImage(
        fileName: String,
        side: Int,
        emitter: Emitter<Bitmap?>
    ) {
        try {
            // A null bitmap makes !! throw NullPointerException, which this catch does not handle.
            emitter.onNext(imageHelper.loadBitmap(fileName, side.toFloat())!!)
            emitter.onComplete()
        } catch (error: IllegalStateException) {
            emitter.onError(error)
        }
    }

    private fun showImages(ids: List<String>) {
        // The grid is cleared first, so an empty list leaves it empty. Otherwise each decoded
        // image arrives separately and is added by showLoadedImage.
        view?.clearImages()
        if (ids.isEmpty()) return

        val columns: Int = imageHelper.getGridColumns(compressImages, note.imageIds.size)
        val size: Int = imageHelper.calculateGridItemSize(imageSize, columns)

        Observable.create<ImageEntries> { emitter -> emitDecodedImages(ids, size, emitter) }
            .subscribeOn(schedulersFactory.io())
            .observeOn(schedulersFactory.mainThread())
            .subscribe({ this.showLoadedImage(columns, it) }) { this.showImageLoadError(it) }
    }

    private fun emitDecodedImages(
        ids: List<String>,
        side: Int,
        emitter: Emitter<ImageEntries>
    ) {
        // Emits one entry per file, in list order, and then completes.
        for (fileName in ids) {
            try {
                val bitmap: Bitmap? = imageHelper.loadBitmap(fileName, side.toFloat())
                emitter.onNext(ImageEntries(fileName, bitmap))
            } catch (error: IllegalStateException) {
                emitter.onError(error)
            }
        }
        emitter.onComplete()
    }

    private fun showLoadedImage(columns: Int, imageBitmap: ImageEntries) {
        view?.hideLoading()

        view?.showImage(columns, imageBitmap.fileName, imageBitmap.decodedBitmap)
    }

    private fun showImageLoadError(throwable: Throwable?) {
        view?.hideLoading()
        view?.showError(context.getString(R.string.error_save_note))
    }

    /**
     * Pairs a file id with its decoded bitmap, which may be null, as one emitted item.
     */
    private class ImageEntries(val fileName: String, val decodedBitmap: Bitmap?)

    private fun showNote(note: Note) {
        /**
         * Replaces the presenter's note before rendering, so every later step reads the newly
         * shown object.
         */
        this.note = note

        view?.showTitle(note.title)
        view?.showContent(note.content, note.selection)
        view?.showNoteMetadata(
            DateTimeUtils.formatRelativeDate(
                context.resources, prefManager.is24HoursTime(), note.lastModified
            )
        )
        view?.setBackgroundColor(adjustColorForTheme(note.color))
        showLabelsAndReminder(note)
        view?.showFlag(note.isChecklist)
        view?.updateMenu()

        if (this.note.isNew) {
            view?.enableLinks()
        }
        if (note.isDeleted) view?.showNoteSaved()

        /**
         * These check local files and download missing ones, so attachments can appear after the
         * text.
         */
        refreshImages()

        refreshRecordings()

        updateEmptyState()
    }

    private fun showRecordingList() {
        view?.clearRecordings()
        for (recordingId in note.recordingIds) {
            view?.showRecording(recordingId)
        }
    }

    /**
     * The trimmed text is what gets compared and stored. contentType is saved into note.selection.
     */
    fun setNoteContent(content: String, contentType: Int) {
        if (note.content != content.trim()) {
            note.content = content.trim()

            note.addTimestamp()
            note.selection = contentType

            scheduleAutoSave()
            scheduleRefresh()

            router?.showNotes()
        }
    }

    fun setNoteLabels(labels: ArrayList<ItemRecord>?, persistChanges: Boolean = true) {
        // A null list is ignored. With persistChanges false, only the memory copy and the display
        // change.
        if (labels == null) return

        note.labels = labels

        note.addTimestamp()
        showLabelsAndReminder(note)

        if (persistChanges) {
            Log.d(logTag, "Updated labels DB")

            scheduleReminder()
            router?.showNotes()
        }
    }

    fun editLabels() {
        // A new ArrayList is passed, so changes in the label editor do not touch note.labels until
        // setNoteLabels is called.
        router?.showLabelEditor(ArrayList(note.labels))
    }

    private fun showLabelsAndReminder(it: Note) {
        view?.showLabels(it.labels)

        if (it.hasReminder()) view?.showReminder(it.reminder)
    }

    fun setReminder(reminder: Category) {
        // scheduleReminder persists the reminder before handleReminderChange sets or cancels the
        // alarm.
        note.reminder = reminder
        scheduleReminder()
        handleReminderChange()

        showLabelsAndReminder(note)

        note.addTimestamp()

        router?.showNotes()
    }

    fun removeReminder() {
        // The alarm is cancelled explicitly here, whatever handleReminderChange would decide.
        note.clearReminder()
        scheduleReminder()
        reminderHelper.cancelReminder(note)
        showLabelsAndReminder(note)

        note.addTimestamp()

        router?.showNotes()
    }

    fun onReminderShown(noteId: Long) {
        // The reminder is cleared only when the shown reminder belongs to this note. The lock
        // screen check runs either way.
        if (note.id == noteId) {
            removeReminder()
        }
        if (note.isSelectiveProtection && (prefManager.isShowLockScreen() || prefManager.isProtectionEnabled())) {
            router?.showLockScreen()
        }
    }

    private fun updateEmptyState() {
        view?.showAttachmentsArea(hasAttachments)
    }

    private fun uploadImages(fileName: List<String>) {
        // Without a verified email, images are not uploaded and only the note itself may be
        // uploaded.
        if (!backendInteractor.isEmailVerified()) {
            uploadIfChanged()
            return
        }

        // Success uploads the note if it changed. Failures go to ignoreSaveError.
        backendInteractor.uploadImageList(fileName)
            .subscribe({ uploadIfChanged() }, { this.ignoreSaveError(it) })
    }

    private fun uploadRecording(fileName: String) {
        backendInteractor.uploadRecording(fileName)
            .subscribe({ uploadIfChanged() }, { this.ignoreSaveError(it) })
    }

    private fun ignoreSaveError(throwable: Throwable?) {
        // Upload errors are ignored here
    }

    private fun handleReminderChange() {
        // An existing, undeleted note gets an alarm only if it has a reminder, and is left alone
        // otherwise. A new or deleted note always has its reminder cancelled.
        if (!note.isNew && !note.isDeleted) {
            if (note.hasReminder()) {
                reminderHelper.setAlarm(note)
            }
        } else {
            reminderHelper.cancelReminder(note)
        }
    }

    fun getThemeColor(): Int {
        // Theme value 1 picks the dark colour resource, and any other value picks the light one.
        return if (prefManager.getAppTheme() == 1) {
            context.resources.getColor(R.color.color_dark_38)
        } else {
            context.resources.getColor(R.color.color_light_38)
        }
    }

    private fun createImageFileName(): String {
        // Builds an id such as "42_" plus a random UUID for note 42, so every saved image gets a
        // distinct name.
        return note.id.toString() + FULL_FILE_NAME_SEPARATOR + UUID.randomUUID()
    }

    /**
     * Takes the value returned by interactor.addNote or emitted by observeNoteSave.
     */
    private fun handleNoteTimestamp(receivedTime: Long) {
        // -2 means the note no longer exists
        if (receivedTime == -2L) {
            reminderHelper.cancelReminder(note)
            router?.showMessage(context.getString(2131821380))
            backendInteractor.deleteNote(note)
            // A note that was in a folder refreshes that folder; hasReminder treats folder -1 as
            // no folder.
            if (hasReminder()) interactor.updateFolderAsync(note.folderId)
        }

        // The id is overwritten with the received value in every case, including -2.
        note.id = receivedTime

        view?.showNoteMetadata(
            DateTimeUtils.formatRelativeDate(
                context.resources, prefManager.is24HoursTime(), note.lastModified
            )
        )
    }

    fun moveToTrash() {
        // Stamps the deletion time, drops the reminder time and reminder, saves in the background,
        // and then closes the editor.
        note.dateDelete = System.currentTimeMillis()
        note.reminderTime = -1L
        note.clearReminder()
        interactor.saveNoteAsync(note)
        router?.showNotes()
        router?.showMessage(context.getString(2131821059))
        router?.close()
    }

    fun onNotesUpdated(notes: List<Note>) {
        // Looks only at the entry with this note's id and stops there. A difference in title,
        // content, image ids or recording ids updates the last sync timestamp.
        for (item in notes) {
            if (item.id != note.id) {
                continue
            }
            if (item.title != note.title || item.content != note.content ||
                item.imageIds != note.imageIds || item.recordingIds != note.recordingIds
            ) {
                prefManager.updateLastSyncTimestamp()
            }
            break
        }
    }

    fun detach() {
        // Only the view is dropped. router stays set.
        clearSyncDate()
        view = null
    }

    /**
     * Both arguments default to null. Only setNoteReminderTime passes the old and new folder
     * values.
     */
    private fun scheduleReminder(old: Long? = null, current: Long? = null) {
        if (isLoadingNote) return
        interactor
            .observeNoteSave(note, old, current)
            .subscribe({ handleNoteTimestamp(it) }, { this.showSaveFailure(it) })
    }

    private fun showSaveFailure(throwable: Throwable?) {
        view?.showSaveFailure()
    }

    private fun saveNoteToDatabase() {
        if (isLoadingNote) return

        try {
            // addNote runs on the caller's thread. An IllegalStateException shows a save failure
            // and leaves the id unchanged.
            handleNoteTimestamp(interactor.addNote(note))
        } catch (ignored: IllegalStateException) {
            view?.showSaveFailure()
        }
    }

    private fun loadNote() {
        try {
            view?.showLoadingIndicator()
            isLoadingNote = true

            // onNext replaces the note and its upload baseline, and onComplete renders it. If the
            // stream completes without onNext, applyLoadedNote renders the placeholder.
            interactor.observeFolder(note.id)
                .subscribe(object : DisposableObserver<Note>() {
                    override fun onError(throwable: Throwable) {
                        isLoadingNote = false
                        view?.hideLoadingIndicator()
                        view?.showError(context.getString(R.string.error_save_note))
                        Log.e(logTag, "Error loading note", throwable)
                    }

                    override fun onNext(note: Note) {
                        isLoadingNote = false
                        view?.hideLoadingIndicator()
                        this@NoteEditorPresenter.note = note
                        // Matching lastSavedTime to lastModified means uploadIfChanged uploads
                        // nothing until lastModified moves past it.
                        lastSavedTime = note.lastModified
                    }

                    override fun onComplete() {
                        isLoadingNote = false
                        applyLoadedNote()
                    }
                })
        } catch (ignored: IllegalStateException) {
            isLoadingNote = false
            view?.hideLoadingIndicator()
            view?.showSaveFailure()
            // On a synchronous failure the id is reset to -1.
            note.id = -1L
        }
    }

    private fun applyLoadedNote() {
        // The first undo entry is the loaded state, so undo can return to it.
        pushUndoState()

        showNote(note)

        syncReminderPreference()

        pendingDeleteFileName?.let {
            deleteImage(it)
            pendingDeleteFileName = null
        }

        if (pendingImageFiles.isNotEmpty()) {
            // A copy is passed because updateImagesInDb clears and refills pendingImageFiles when
            // the note has no images. Passing the same list would empty it before it is read.
            updateImagesInDb(ArrayList(pendingImageFiles), true)
            pendingImageFiles.clear()
        }
    }

    private fun handleMissingStorageObject(error: Throwable, fileId: String) {
        // A missing storage object is treated as gone and its id is dropped from the note. Any
        // other error offers a retry of the whole image refresh.
        if (isMissingStorageObject(error)) {
            updateImagesInDb(listOf(fileId), false)
            if (isDebug) Log.d(logTag, "Deleted file $fileId from DB")
        } else {
            view?.showRetry(errorConverter.messageFor(error)) { this.refreshImages() }
        }
    }

    private fun isMissingStorageObject(throwable: Throwable): Boolean {
        val message = throwable.message
        // Only a StorageException whose message contains that text counts as missing.
        return throwable is StorageException && message != null && message.contains("Object does not exist at location")
    }

    /**
     * Local files are shown at once. Missing ones are downloaded one by one when online, and each
     * is added to the grid after its download. When offline, a retry and an error are shown.
     */
    private fun refreshImages() {
        view?.clearImages()

        val existingFiles: MutableList<String> = ArrayList()
        val missingFiles: MutableList<String> = ArrayList()
        for (fileName in note.imageIds) {
            if (imageHelper.getImageFile(fileName).exists()) {
                existingFiles.add(fileName)
            } else {
                missingFiles.add(fileName)
            }
        }

        showImages(existingFiles)

        if (missingFiles.isEmpty()) {
            return
        }
        // When offline, no download is attempted.
        if (appUtil.isOffline) {
            view?.showRetry(
                context.getString(R.string.no_network_connection)
            ) { this.refreshImages() }
            view?.showError(context.getString(R.string.no_network_connection))
        } else {
            view?.showDownloadProgress()
            for (fileName in missingFiles) {
                backendInteractor.getImage(fileName)
                    .subscribe(
                        { onImageSaved(fileName) },
                        { exception -> handleMissingStorageObject(exception, fileName) })
            }
        }
    }

    private fun onImageSaved(fileId: String) {
        loadImageAsync(fileId)

        router?.showNotes()
    }

    /**
     * Follows the same local-then-download split as refreshImages, for recordings.
     */
    private fun refreshRecordings() {
        view?.clearRecordings()

        val existingRecordings: MutableList<String> = ArrayList()
        val missingRecordings: MutableList<String> = ArrayList()
        for (recordingId in note.recordingIds) {
            if (audioHelper.getRecordingFile(recordingId).exists()) {
                existingRecordings.add(recordingId)
            } else {
                missingRecordings.add(recordingId)
            }
        }

        for (recording in existingRecordings) {
            view?.showRecording(recording)
        }

        if (missingRecordings.isEmpty()) {
            return
        }
        if (appUtil.isOffline) {
            view?.showRetry(
                context.getString(R.string.no_network_connection)
            ) { this.refreshRecordings() }
            view?.showError(context.getString(R.string.no_network_connection))
        } else {
            view?.showDownloadProgress()
            for (recordingId in missingRecordings) {
                backendInteractor.getRecording(recordingId)
                    .subscribe(
                        { onRecordingRemoved(recordingId) },
                        { exception -> handleRecordingError(exception, recordingId) })
            }
        }
    }

    private fun onRecordingRemoved(recordingId: String) {
        // Called after a successful download, and shows that recording.
        view?.showRecording(recordingId)

        router?.showNotes()
    }

    private fun handleRecordingError(e: Throwable, fileId: String) {
        if (isMissingStorageObject(e)) {
            // A recording missing from storage is removed from the note and saved locally. It is
            // not uploaded here.
            note.recordingIds.remove(fileId)

            note.addTimestamp()

            saveNoteToDatabase()
            if (isDebug) Log.d(logTag, "Deleted absent recording $fileId from DB")
        } else {
            view?.showRetry(errorConverter.messageFor(e)) { this.refreshRecordings() }
        }
    }

    // Uploads the note when it changed since the last upload
    private fun uploadIfChanged(): Boolean {
        // Requires an existing note, an edit newer than the last upload, and no device limit. For
        // example, lastSavedTime 100 with lastModified 200 uploads and sets lastSavedTime to 200,
        // so a second call returns false.
        if (!note.isNew && lastSavedTime < note.lastModified && !prefManager.isDeviceLimitExceeded()) {
            saveNote()
            return true
        }
        return false
    }

    private fun saveNote() {
        // The baseline is updated before the upload call, so uploadIfChanged treats this version
        // as uploaded.
        lastSavedTime = note.lastModified
        backendInteractor.uploadNote(note)
        analytics.logCloudSync()
    }

    companion object {
        private const val ANIMATION_DURATION_MS = 600

        private const val MAX_CONTENT_LENGTH = 1500

        /**
         * These keys are shared by saveInstanceState and init.
         */
        private const val NOTE_ID_KEY = "note_id"
        private const val LAST_UPLOADED_KEY = "last_uploaded"

        private const val UNDO_STATE_KEY = "undo_state_list"

        /**
         * These are the debounce delays for the autosave and undo snapshot runnables.
         */
        private const val SAVE_DELAY_MS = 1500L
        private const val REFRESH_DELAY_MS = 500L

        private const val FULL_FILE_NAME_SEPARATOR = "_"
        /**
         * Images and recordings each get their own cap of 8.
         */
        private const val MAX_ATTACHMENTS = 8
        private const val MAX_FILE_SIZE_MB = 10
    }
}
