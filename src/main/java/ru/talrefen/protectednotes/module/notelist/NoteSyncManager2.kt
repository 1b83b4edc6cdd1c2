package ru.talrefen.protectednotes.module.notelist

import android.util.Log
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import ru.talrefen.protectednotes.custom.ActiveDeviceException
import app.account.BackendInteractor
import app.analytics.AppPreferences
import app.analytics.BillingManager
import app.analytics.EventTracker
import app.analytics.NoteRepository
import app.attrs.SchedulersFactory
import app.model2.DeviceRecord
import app.model2.ItemRecord
import app.model2.Note
import app.model2.PasswordItem
import app.model2.TimedItem
import app.util.DeviceInfo

/**
 * Manages data synchronization between local storage and cloud backend.
 * Handles conflict resolution based on timestamps.
 */
class NoteSyncManager2(
    private val backendInteractor: BackendInteractor,
    private val localCache: NoteRepository,
    private val prefManager: AppPreferences,
    private val schedulersFactory: SchedulersFactory,
    private val billingHelper: BillingManager,
    private val appUtil: DeviceInfo,
    private val analytics: EventTracker
) {

    private companion object {
        const val THROTTLE_INTERVAL_MS = 500
    }
    private val logTag = "TAGG : " + javaClass.simpleName
    private var debugLogging = false
    private var changeListener: ChangeListener? = null
    private var lastSyncTimestamp: Long = 0

    fun setListener(listener: ChangeListener) {
        this.changeListener = listener
    }

    fun clearListener() {
        changeListener = null
    }

    fun syncAll(): Observable<Unit> {
        billingHelper.startConnection(null)
        // Steps run strictly in order: device check first, so a device-limit error stops the sync
        // before any note, label, folder, password or file is touched; each fetch waits until the
        // previous local merge has finished.
        return backendInteractor.syncAuthData()
                .flatMap { checkLimitAndLoad() }
                .flatMap { backendInteractor.fetchNotes() }                          // получаем список записей
                .subscribeOn(schedulersFactory.io())
                .map { recordingsFromServer -> processNotes(recordingsFromServer) }
                .flatMap { backendInteractor.fetchLabelsNow() }                       // получаем список категорий
                .subscribeOn(schedulersFactory.io())
                .map { categoriesFromServer -> processSettings(categoriesFromServer) }      // сверяем импортированные из облака категории с локальными и выполняем синхронизацию
                .flatMap { backendInteractor.fetchFoldersNow() }
                .subscribeOn(schedulersFactory.io())
                .map { papersFromServer -> processSecondary(papersFromServer) }             // сверяем импортированные из облака классы и локальные и выполняем синхронизацию
                .flatMap { backendInteractor.fetchPasswords() }
                .subscribeOn(schedulersFactory.io())
                .map { assignmentsFromServer -> processVideos(assignmentsFromServer) }   // сверяем задания локальные и облачные
                .flatMap { backendInteractor.listImageIds() }
                .subscribeOn(schedulersFactory.io())
                .map { iconsFromServer -> syncImages(iconsFromServer) }
                .flatMap { backendInteractor.listRecordingIds() }
                .subscribeOn(schedulersFactory.io())
                .map { photosFromServer -> syncRecordingFiles(photosFromServer) }
                .map { analytics.logCloudSync() }
    }

    private fun checkLimitAndLoad(): Observable<Unit> =
            backendInteractor.fetchDevice()
                    .flatMap { device -> createLimitCheck(device) }
                    .flatMap { shouldRegister ->
                        if (shouldRegister) backendInteractor.registerDeviceNow() else Observable.just(Unit)
                    }

    private fun createLimitCheck(device: DeviceRecord): Observable<Boolean> =
            Observable.create { emitter -> checkDeviceLimit(device, emitter) }


    private fun checkDeviceLimit(device: DeviceRecord, emitter: ObservableEmitter<Boolean>) {

        // The flag is cleared on every sync so that it stays set only while the limit is actually
        // exceeded; DeviceLimitCallback sets it again when the account is not premium.
        prefManager.setDeviceLimitExceeded(false)  // сбрасываем флаг превышения числа устройств

        when {
            // An empty cloud device record means no device has claimed the account yet, so this
            // device must be registered.
            device.isEmpty() -> {   // если облачный код пуст, придется
                emitter.onNext(true) // зарегистрировать новое устройство
                emitter.onComplete()
            }

            device.deviceId == appUtil.getAndroidId() -> { // если код устройства в облаке совпадает с
                emitter.onNext(false) // кодом устройства, ничего не делаем
                emitter.onComplete()
            }

            else -> {                       // если код устройства в облаке НЕ СОВПАДАЕТ с кодом устройства,
                // Only the non-premium path fails the chain; a premium account lets this device
                // sync without registering, even though the cloud holds another device's id.
                billingHelper.checkPremium(DeviceLimitCallback(emitter, this, device))   // проверяем, разрешен ли более одного устройства
            }
        }
    }

    /**
     * Two-way merge by id: server-only notes are saved locally, local-only notes uploaded, and
     * notes present on both sides resolved by modifiedAt. A note deleted on one side is therefore
     * restored from the other, never deleted.
     */
    private fun processNotes(recordingsFromServer: List<Note>) {
        val notesFromDB = localCache.getAllNotes()

        val recordingIds = collectNoteIds(recordingsFromServer, notesFromDB)

        for (id in recordingIds) {
            val noteFromServer = findNoteById(recordingsFromServer, id)
            val noteLocal = findNoteById(notesFromDB, id)

            when {
                noteFromServer == null && noteLocal != null -> {
                    backendInteractor.uploadNote(noteLocal)
                }

                noteFromServer != null && noteLocal == null -> {
                    localCache.saveNote(noteFromServer)
                }

                noteFromServer != null && noteLocal != null -> {
                    resolveNoteConflict(noteLocal, noteFromServer)
                }
            }
        }
    }

    private fun processSettings(categoriesFromServer: List<ItemRecord>) {
        val localCategories = localCache.getLabels()

        val categoryIds = collectSettingIds(categoriesFromServer, localCategories)

        for (id in categoryIds) {
            val categoryFromServer = findSettingById(categoriesFromServer, id)
            val categoryLocal = findSettingById(localCategories, id)

            when {
                categoryFromServer == null && categoryLocal != null -> {
                    backendInteractor.uploadLabel(categoryLocal)
                }

                categoryFromServer != null && categoryLocal == null -> {
                    localCache.saveLabel(categoryFromServer)
                }

                categoryFromServer != null && categoryLocal != null -> {
                    resolveSettingConflict(categoryLocal, categoryFromServer)
                }
            }
        }
    }

    private fun processSecondary(papersFromServer: List<TimedItem>) {
        val localPapers = localCache.getFolders(1)

        // A set is used so an id present on both sides is reconciled once rather than twice.
        val classIds = unionItemIds(papersFromServer, localPapers) // Создаем набор из ID серверных и локальных элементов

        for (id in classIds) {
            val paperFromServer = findSecondaryById(papersFromServer, id)
            val paperLocal = findSecondaryById(localPapers, id)

            when {
                paperFromServer == null && paperLocal != null -> {  // если на сервере элемента нет, но есть в локальной БД
                    backendInteractor.uploadFolder(paperLocal)  // отправляем локальный элемент на сервер
                }
                paperFromServer != null && paperLocal == null -> {  // если на сервере элемент есть, но его нет в локальной БД
                    localCache.saveFolder(paperFromServer)   // добавляем серверный элемент в локальную БД
                }
                paperFromServer != null && paperLocal != null -> {  // если элемент есть как на сервере, так и в локальной БД
                    resolveSecondaryConflict(paperLocal, paperFromServer)
                }
            }
        }
    }

    private fun findSecondaryById(papers: List<TimedItem>, id: Long): TimedItem? {
        return papers.find { it.id == id }
    }

    private fun unionItemIds(papersFromServer: List<TimedItem>, localPapersFromDB: List<TimedItem>): Set<Long> {
        val uniqueIds = HashSet<Long>()
        for (paper in papersFromServer) uniqueIds.add(paper.id) // добавляем ID элементов с сервера
        for (paper in localPapersFromDB) uniqueIds.add(paper.id) // добавляем ID элементов из локальной БД
        return uniqueIds
    }

    private fun processVideos(assignmentsFromServer: List<PasswordItem>) {
        val localAssignments = localCache.getPasswords(2)

        val recordingIds = collectRecordingIds(assignmentsFromServer, localAssignments)

        for (id in recordingIds) {

            // Создаем ссылки на серверное и локальное задание, на которое указывает id текущего элемента списка recordingIds
            val assignmentFromServer = findRecordingById(assignmentsFromServer, id)
            val assignmentLocal = findRecordingById(localAssignments, id)

            when {
                assignmentFromServer == null && assignmentLocal != null -> {    // если задания на сервере нет, но есть в локальной БД
                    backendInteractor.uploadPassword(assignmentLocal)  // отправляем на сервер локальное задание
                }
                assignmentFromServer != null && assignmentLocal == null -> {    // если на сервере задание есть, но его нет в локальной БД
                    localCache.savePassword(assignmentFromServer)
                }
                assignmentFromServer != null && assignmentLocal != null -> {    // если задание есть как на сервере, так и в локальной БД
                    resolveRecordingConflict(assignmentLocal, assignmentFromServer)
                }
            }
        }
    }

    private fun collectNoteIds(notesFromServer: List<Note>, notesFromDB: List<Note>): Set<Long> {
        val uniqueIds = HashSet<Long>()

        // Добавляем записи из локальной БД в ID-набор
        for (note in notesFromDB) uniqueIds.add(note.id)

        // Добавляем записи из списка с сервера в ID-набор
        for (note in notesFromServer) uniqueIds.add(note.id)
        return uniqueIds
    }

    private fun collectSettingIds(categoriesFromServer: List<ItemRecord>, localCategories: List<ItemRecord>): Set<Long> {
        val uniqueIds = HashSet<Long>()

        // Добавляем метки категорий из локальной БД в набор с уникальными ID
        for (category in localCategories) uniqueIds.add(category.id)

        // Добавляем метки из списка на сервере в набор с уникальными ID
        for (category in categoriesFromServer) uniqueIds.add(category.id)
        return uniqueIds
    }

    private fun collectRecordingIds(
        assignmentsFromServer: List<PasswordItem>, localAssignments: List<PasswordItem>): Set<Long> {

        val uniqueIds = HashSet<Long>() // Создаем набор, в который собираются уникальные ID элементов
        for (assignment in assignmentsFromServer) uniqueIds.add(assignment.id) // добавляем ID заданий с сервера
        for (assignment in localAssignments) uniqueIds.add(assignment.id) // добавляем ID заданий из локальной БД
        return uniqueIds
    }

    private fun findNoteById(notes: List<Note>, id: Long): Note? {
        return notes.find { it.id == id }
    }

    private fun findSettingById(categories: List<ItemRecord>, id: Long): ItemRecord? {
        return categories.find { it.id == id }
    }

    private fun findRecordingById(assignmentsList: List<PasswordItem>, id: Long): PasswordItem? {
        return assignmentsList.find { it.id == id }
    }

    /**
     * Pushes all local notes and labels to the backend.
     * Local database serves as a source of truth.
     */
    fun restoreLocalSnapshot() {
        val allLocalNotes = localCache.getAllNotes()
        val allLabels = localCache.getLabels()
        backendInteractor.updateNotes(allLocalNotes)
        backendInteractor.updateLabels(allLabels)
    }

    private fun syncImages(imageIdsWithServer: List<String>) {   // Схема решения проблемы с конфликтами на картинках
        val imageIdsWithLocalCache = localCache.listImageFiles()
        val imageIdsFromDB = getAllImageIds()

        val imageIds = unionStringIds(imageIdsWithServer, imageIdsWithLocalCache, imageIdsFromDB)
        for (imageId in imageIds) {     // for each image ID from the combined list:

            val onServer = imageIdsWithServer.contains(imageId)
            val onDevice = imageIdsWithLocalCache.contains(imageId)
            val inDB = imageIdsFromDB.contains(imageId)

            // Three sources decide the action: the note database is the authority on which images
            // should exist; the server list and the device file list only say where copies are.
            when {
                // if image is in DB and on server, but not on device, download it from server
                inDB && onServer && !onDevice -> {
                    backendInteractor.getImage(imageId).subscribe(
                            { notifyListenerAfterImages(it) },
                            { ignoreImageError(it) }
                    )
                }

                // if image exists in DB and local storage, but not on server:
                inDB && !onServer && onDevice -> {
                    backendInteractor.uploadImage(imageId)
                }

                // if image exists only in DB
                inDB && !onServer && !onDevice -> {
                    if (debugLogging) Log.d(logTag, "Delete from DB image with ID = $imageId")

                    // remove the image ID from the note that holds it and save the note
                    val allNotes = localCache.getAllNotes()
                    // Only the first note holding this id is changed; the labelled break also
                    // avoids modifying imageIds while it is still being iterated, which would
                    // otherwise throw.
                    outer@ for (note in allNotes) {  // ищем заметку по ID изображения
                        for (path in note.imageIds) {
                            if (path == imageId) {
                                note.imageIds.remove(path)
                                localCache.updateNote(note)
                                changeListener?.onChanged()
                                break@outer
                            }
                        }
                    }
                }

                // if image is not in DB, delete it from cloud and from device
                !inDB -> {
                    if (onServer) {
                        if (debugLogging) Log.d(logTag, "Delete from cloud image with ID = $imageId")
                        backendInteractor.deleteImage(imageId)
                    }
                    if (onDevice) {
                        if (debugLogging) Log.d(logTag, "Delete from local storage image with ID = $imageId")
                        localCache.deleteNoteFiles(imageId)
                    }
                }
            }
        }
    }

    /**
     * Shares lastSyncTimestamp with notifyListenerAfterRecordings, so an image and a recording
     * finishing within the same interval produce a single callback.
     */
    private fun notifyListenerAfterImages(path: Unit) {
        // notify the listener at most once per throttle interval
        if (System.currentTimeMillis() - lastSyncTimestamp > THROTTLE_INTERVAL_MS) {
            changeListener?.onChanged()
            lastSyncTimestamp = System.currentTimeMillis()
        }
    }

    private fun syncRecordingFiles(recordingIdsWithServer: List<String>) {

        val idsFromLocalCache = localCache.listAudioFiles()
        val idsFromDB = getAllRecordingIds()

        val recordingIds = unionStringIds(recordingIdsWithServer, idsFromLocalCache, idsFromDB)
        for (id in recordingIds) {

            val onServer = recordingIdsWithServer.contains(id)   // file exists on server
            val onDevice = idsFromLocalCache.contains(id)   // file exists on device
            val inDB = idsFromDB.contains(id)    // file ID exists in DB

            when {
                inDB && onServer && !onDevice -> {
                    backendInteractor.getRecording(id).subscribe(
                            {notifyListenerAfterRecordings(it)},
                            {ignoreRecordingError(it)}
                            )
                }
                // Unlike images, the recording upload returns an Observable that must be
                // subscribed for the upload to start; its errors are swallowed.
                inDB && !onServer && onDevice -> {
                    backendInteractor.uploadRecording(id).subscribe(
                            {passThrough(it)},
                            {ignoreRestoreError(it)}
                    )
                }
                inDB && !onServer && !onDevice -> {
                    if (debugLogging) Log.d(logTag, "Delete from DB recording with ID = $id")

                    // удаляем ID записи из заметки и сохраняем заметку
                    val allNotes = localCache.getAllNotes()
                    // Same single-note removal as for images; breaking out right after remove
                    // prevents iterating a list that was just modified.
                    outer@ for (note in allNotes) {  // ищем заметку по ID аудио
                        for (path in note.recordingIds) {
                            if (path == id) { // находим ID записи в заметке
                                note.recordingIds.remove(path)
                                localCache.updateNote(note)
                                changeListener?.onChanged()
                                break@outer
                            }
                        }
                    }
                }
                // Orphaned recordings are removed from the cloud and from local storage, mirroring
                // the image orphan handling.
                !inDB -> {
                    if (onServer) {
                        if (debugLogging) Log.d(logTag, "Delete from cloud recording with ID = $id")
                        backendInteractor.deleteRecording(id)
                    }
                    if (onDevice) {
                        if (debugLogging) Log.d(logTag, "Delete from local storage recording with ID = $id")
                        localCache.deleteAttachmentFile(id)
                    }
                }
            }
        }
    }

    private fun notifyListenerAfterRecordings(path: Unit?) {
        // notify the listener at most once per throttle interval
        if (System.currentTimeMillis() - lastSyncTimestamp > THROTTLE_INTERVAL_MS) {
            changeListener?.onChanged()
            lastSyncTimestamp = System.currentTimeMillis()
        }
    }

    private fun ignoreRestoreError(it: Throwable?) {}

    private fun ignoreRecordingError(it: Throwable?) {}

    private fun ignoreImageError(it: Throwable?) {}

    private fun passThrough(it: Unit?) {}

    private fun unionStringIds(idsFromServer: List<String>,
                               idsFromLocalCache: List<String>,
                               idsFromDB: List<String>): Set<String> {

        // A set merges the three sources, so an id present in several lists is processed once;
        // empty inputs give an empty set and no action.
        val uniqueIds = HashSet<String>()

        // Добавляем ID, полученные с сервера, в ID-набор
        for (id in idsFromServer) uniqueIds.add(id)

        // Добавляем ID из локального хранилища в ID-набор
        for (id in idsFromLocalCache) uniqueIds.add(id)

        // Добавляем ID из БД в ID-набор
        for (id in idsFromDB) uniqueIds.add(id)

        return uniqueIds
    }

    /**
     * The result is a list, so an id shared by two notes appears twice; membership checks via
     * contains are unaffected.
     */
    private fun getAllImageIds(): List<String> {
        val localNotes = localCache.getAllNotes() // получаем все ID изображений из заметок, хранимых в БД
        val allImagePathsList: MutableList<String> = ArrayList()
        for (note in localNotes) {
            val imagePicturesList = note.imageIds
            allImagePathsList.addAll(imagePicturesList)
        }
        return allImagePathsList
    }

    private fun getAllRecordingIds(): List<String> {
        // найдем все ID аудио в заметках из БД
        val localNotes = localCache.getAllNotes()  // помещаем все заметки из БД в локальный список
        val allAudioPathsList: MutableList<String> = ArrayList()
        for (note in localNotes) {     // проходимся по всему списку заметок
            val localAudioFiles = note.recordingIds  // получаем список ID
            allAudioPathsList.addAll(localAudioFiles)  // добавляем все полученные значения к общему списку
        }
        return allAudioPathsList
    }

    private fun resolveNoteConflict(noteFromDB: Note, noteFromServer: Note) {
        // Equal timestamps mean both copies are treated as identical and nothing is sent or saved;
        // a tie with different content is left unresolved.
        if (noteFromDB.modifiedAt > noteFromServer.modifiedAt) {
            backendInteractor.uploadNote(noteFromDB)    // отправляем локальную заметку на сервер, делая ее актуальной
        } else if (noteFromDB.modifiedAt < noteFromServer.modifiedAt) {
            localCache.updateNote(noteFromServer) // записываем в локал актуальные сведения с сервера
        }
    }

    private fun resolveSecondaryConflict(secondaryGradeLocal: TimedItem, secondaryGradeFromServer: TimedItem) {
        if (secondaryGradeLocal.updatedAt > secondaryGradeFromServer.updatedAt) {
            backendInteractor.uploadFolder(secondaryGradeLocal)
        } else if (secondaryGradeLocal.updatedAt < secondaryGradeFromServer.updatedAt) {
            localCache.updateFolder(secondaryGradeFromServer)
        }
    }

    private fun resolveSettingConflict(categoryFromDB: ItemRecord, categoryFromServer: ItemRecord) {
        // Labels are compared by createdAt rather than a modification time, so an edit that keeps
        // createdAt is never propagated in either direction.
        if (categoryFromDB.createdAt > categoryFromServer.createdAt) {
            backendInteractor.uploadLabel(categoryFromDB)
        } else if (categoryFromDB.createdAt < categoryFromServer.createdAt) {
            localCache.updateLabel(categoryFromServer)
        }
    }

    private fun resolveRecordingConflict(assignmentLocal: PasswordItem, assignmentFromServer: PasswordItem) {
        if (assignmentLocal.modifiedAt > assignmentFromServer.modifiedAt) {
            backendInteractor.uploadPassword(assignmentLocal)    // отправляем локальное задание на сервер, делая его актуальным
        } else if (assignmentLocal.modifiedAt < assignmentFromServer.modifiedAt) {
            localCache.updatePassword(assignmentFromServer) // записываем в локал актуальные сведения с сервера
        }
    }

    /**
     * Bridges the billing callback into the Rx emitter; it keeps a reference to the manager to
     * reach its preferences and log tag.
     */
    class DeviceLimitCallback(
        private val emitter: ObservableEmitter<Boolean>,
        private val manager: NoteSyncManager2,
        private val deviceInfo: DeviceRecord
    ) : BillingManager.PremiumListener {

        /**
         * Exactly one terminal event is sent per result: either false then onComplete, or an error
         * that aborts the whole syncAll chain before any data is fetched.
         */
        override fun onPremiumResult(premium: Boolean) {

            if (premium) {                                              // разрешено более одного устройства
                emitter.onNext(false)                                       // новое устройство не регистрируем
                emitter.onComplete()
            } else {
                manager.prefManager.setDeviceLimitExceeded(true)                  // флаг равен "превышено число устройств"
                Log.w(manager.logTag, "Device LIMIT EXCEEDED!")
                emitter.onError(ActiveDeviceException(deviceInfo))
            }
        }
    }

    interface ChangeListener {
        fun onChanged()
    }

}
