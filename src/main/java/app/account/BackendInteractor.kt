/*
 * Connects the app to Firebase Authentication, Cloud Firestore and Firebase Storage for the
 * signed-in user. It handles account actions, per-user sync of notes, labels, folders and
 * passwords, and the upload, download and deletion of image and recording files. Auth actions
 * report through a Callback, while reads and bulk deletions wrap a Task in Observable.create,
 * emitting once and completing, or ending with the task's error. Most remote methods first read
 * the uid from the current user and check email verification, returning early otherwise. The four
 * snapshot listener registrations are the mutable shared state; observeAll chains the deletion
 * steps in a fixed order.
 */
package app.account

import android.net.Uri
import android.util.Log
import app.analytics.AppPreferences
import app.attrs.SchedulersFactory
import app.model2.DeviceInfo
import app.model2.ItemRecord
import app.model2.Note
import app.model2.PasswordItem
import app.model2.TimedItem
import app.util.AudioHelper
import app.util.EncryptedImageRepository
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.WriteBatch
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ListResult
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import ru.talrefen.protectednotes.custom.ReadableMessageException
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager.FolderChange
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager.FolderChangeListener
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager.LabelChange
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager.LabelChangeListener
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager.NoteChange
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager.NoteChangeListener
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager.PasswordChange
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager.PasswordChangeListener
import java.util.Locale

/**
 * Takes its collaborators through the constructor, while the Firebase clients come from
 * getInstance() in field initialisers. Every instance therefore talks to the default Firebase app
 * used by the rest of the process.
 */
class BackendInteractor(
        private val prefManager: AppPreferences,
        private val dataMapper: FirestoreMapper,
        private val imageHelper: EncryptedImageRepository,
        private val audioHelper: AudioHelper,
        private val appUtil: app.util.DeviceInfo,
        private val schedulersFactory: SchedulersFactory
    ) {

    /**
     * Gates most of the Log.d tracing in this class. Log.e error logging happens whatever its
     * value.
     */
    private var debugLogging: Boolean = false
    private val tag = "TAGG: BackendInteractor"

    /**
     * Segments of the Firestore layout. users/{uid} holds the notes, labels, folders and passwords
     * collections plus metadata/active_android_device and metadata/account. usersPath also
     * prefixes the Storage paths built near the end of the class.
     */
    private val usersPath = "users"
    private val notesPath = "notes"
    private val labelsPath = "labels"
    private val foldersPath = "folders"
    private val passwordsPath = "passwords"
    private val metadataPath = "metadata"
    private val activeDevicePath = "active_android_device"
    private val accountPath = "account"

    /**
     * Current snapshot listener handles, one per collection. Each listenFor method removes the
     * stored handle before saving a new one, so at most one listener per collection is tracked
     * through these fields.
     */
    private var notesListener: ListenerRegistration? = null
    private var labelsListener: ListenerRegistration? = null
    private var foldersListener: ListenerRegistration? = null
    private var passwordsListener: ListenerRegistration? = null

    /**
     * Every uid, email and verification check reads auth.currentUser at call time, so results
     * follow sign-in state as soon as it changes.
     */
    private val auth = FirebaseAuth.getInstance()


    /**
     * Sets the language FirebaseAuth uses for the emails it sends. It uses the locale chosen in
     * preferences, or the device's language when none is stored. It is called right before the
     * password reset and verification emails are requested.
     */
    private fun applyLanguageCode() {
        val languageCode = prefManager.getSelectedLocale() ?: Locale.getDefault().language
        auth.setLanguageCode(languageCode)
    }

    /**
     * Default Firestore and Storage clients; all document and file references below are built from
     * these two.
     */
    private val firestore = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()



    // Observable Branches


    private fun ensureDeviceActive(device: DeviceInfo): Observable<Any> {
        // When the stored device matches this one, it returns observeActiveDevice(), which deletes
        // the active-device document. For any other device it emits Unit without touching the
        // backend.
        return if (checkDevice(device)) observeActiveDevice() else Observable.just(Unit)
    }

    /**
     * A verified user gets Unit straight away. An unverified one gets a forced token refresh
     * through updateTokenOnBackend(). In both cases syncAuthData reloads the user afterwards.
     */
    private fun refreshTokenIfVerified(): Observable<Any> {
        return if (isEmailVerified()) Observable.just(Unit) else updateTokenOnBackend()
    }

    // True when the stored active device is this device
    private fun checkDevice(device: DeviceInfo): Boolean {
        return device.deviceId == appUtil.getAndroidId()
    }


    // Observers


    fun observeSession(): Observable<Any> {
        // Only a verified user who has synced before reaches the backend. The stored device is
        // fetched, the device record is deleted if it is this device, and then the user is signed
        // out. The final map turns the last emission into true from signOutNow(). An error while
        // fetching or deleting skips the sign-out and reaches the subscriber.
        return if (isEmailVerified() && prefManager.hasSynced()) {
            fetchDevice()
                .flatMap { device -> ensureDeviceActive(device as DeviceInfo) }
                .map<Any> { signOutNow() }
        } else {
            // In this branch the sign-out and timestamp reset run during the call itself, not on
            // subscription, and the stream emits false.
            auth.signOut()
            prefManager.resetLastSyncTimestamp()
            Observable.just(false)
        }
    }

    /**
     * Starts from a dummy Unit so both steps run only when subscribed. The token refresh happens
     * first if needed, then the user is reloaded so isEmailVerified() reflects the server's
     * current value.
     */
    fun syncAuthData(): Observable<Any> {
        return Observable.just(Unit)
                .flatMap { refreshTokenIfVerified() }
                .flatMap { reloadAuthData2() }
    }

    // Removes the active device, the stored files, all synced data and finally the account itself
    fun observeAll(): Observable<Any> {
        // Each flatMap starts only after the previous step emits, so deletion runs strictly in
        // order. Files, collections and metadata go before the user document and the auth account
        // because every step reads getUid() and needs the user still present. A step that returns
        // Observable.empty() emits nothing, so the later steps never run and the chain just
        // completes. Each fetched list is cast back to its concrete type for its delete step.
        return observeActiveDevice()
                .flatMap { listImageIds() }
                .flatMap { imageIds -> deleteAllImages(imageIds as List<String>) }
                .flatMap { fetchRecordingIds() }
                .flatMap { recordingIds -> deleteAllRecordings(recordingIds as List<String>) }
                .flatMap { fetchLabelsNow() }
                .flatMap { labels -> deleteLabels(labels as List<ItemRecord>) }
                .flatMap { fetchFoldersNow() }
                .flatMap { folders -> deleteFolders(folders as List<TimedItem>) }
                .flatMap { fetchPasswords() }
                .flatMap { passwords -> deletePasswords(passwords as List<PasswordItem>) }
                .flatMap { fetchNotes() }
                .flatMap { notes -> deleteNotes(notes as List<Note>) }
                .flatMap { deleteAccountData() }
                .flatMap { deleteUserDocumentNow() }
                .flatMap { deleteAccountNow() }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    // Sign in / up

    fun signIn(email: String, password: String, callback: Callback) {
        // Returns at once; the outcome arrives later through onSignedIn when the Task completes.
        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener { task ->
                    onSignedIn(callback, task)
                }
    }

    /**
     * On success the stored sync timestamp is reset, as signUp, signOutNow and account deletion
     * also do, before the callback hears of it. On failure the error is logged and the Task's
     * exception, which may be null, is passed on.
     */
    private fun onSignedIn(callback: Callback, task: Task<AuthResult>) {
        if (task.isSuccessful) {
            prefManager.resetLastSyncTimestamp()
            callback.onSuccess()
        } else {
            Log.e(tag, "signIn:failure", task.exception)
            callback.onError(task.exception)
        }
    }

    /**
     * Creates the account with the same completion handling as signIn. A successful creation also
     * leaves the new user signed in.
     */
    fun signUp(email: String, password: String, callback: Callback) {
        auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener { task ->
                    onSignedUp(callback, task)
                }
    }

    /**
     * Mirrors onSignedIn; only the log label differs.
     */
    private fun onSignedUp(callback: Callback, task: Task<AuthResult>) {
        if (task.isSuccessful) {
            prefManager.resetLastSyncTimestamp()
            callback.onSuccess()
        } else {
            Log.e(tag, "signUp:failure", task.exception)
            callback.onError(task.exception)
        }
    }

    // Update passwords

    fun sendPasswordReset(email: String, callback: Callback) {
        // The language is applied before the send call so the request uses the chosen locale.
        applyLanguageCode()
        auth.sendPasswordResetEmail(email)
                .addOnCompleteListener { task ->
                    onPasswordResetSent(callback, task)
                }
    }

    /**
     * Forwards the send result to the callback. No local state or preference changes here.
     */
    private fun onPasswordResetSent(callback: Callback, task: Task<Void>) {
        if (task.isSuccessful) {
            callback.onSuccess()
        } else {
            Log.e(tag, "setPasswordReset:failure", task.exception)
            callback.onError(task.exception)
        }
    }

    /**
     * Changes the password of whoever is currently signed in; the outcome arrives through
     * onPasswordUpdated.
     */
    fun changePassword(newPassword: String, callback: Callback) {
        // With nobody signed in, the callback gets a bare Exception without a message, and no
        // request is made.
        val user = auth.currentUser ?: run {
            callback.onError(Exception())
            return
        }

        // Any failure the Task reports goes to onError unchanged. reauthenticate() below is the
        // shown way to renew the user's credential before trying again.
        user.updatePassword(newPassword)
                .addOnCompleteListener { task ->
                    onPasswordUpdated(callback, task)
                }
    }

    /**
     * Passes the update result straight to the callback.
     */
    private fun onPasswordUpdated(callback: Callback, task: Task<Void>) {
        if (task.isSuccessful) {
            callback.onSuccess()
        } else {
            Log.e(tag, "sendVerificationEmail:failure", task.exception)
            callback.onError(task.exception)
        }
    }

    // Others

    fun sendVerificationEmail(callback: Callback) {
        // Same null-user handling as changePassword: a message-less Exception and no request.
        val user = auth.currentUser ?: run {
            callback.onError(Exception())
            return
        }

        // Applied first so the verification email uses the app's chosen language.
        applyLanguageCode()
        user.sendEmailVerification()
                .addOnCompleteListener { task ->
                    onVerificationEmailSent(callback, task)
                }
    }

    /**
     * Forwards the send result to the callback without touching preferences.
     */
    private fun onVerificationEmailSent(callback: Callback, task: Task<Void>) {
        if (task.isSuccessful) {
            callback.onSuccess()
        } else {
            Log.e(tag, "sendVerificationEmail:failure", task.exception)
            callback.onError(task.exception)
        }
    }

    /**
     * Reads the flag cached on the current user, which only catches up with a verification done
     * elsewhere after reloadAuthData2() reloads the user. No user means false, and false makes the
     * guarded sync methods return early.
     */
    fun isEmailVerified(): Boolean = auth.currentUser?.isEmailVerified ?: false

    /**
     * Null whenever no user is signed in, as are the uid and photo URL below.
     */
    fun getEmail(): String? = auth.currentUser?.email

    /**
     * The uid keys every Firestore and Storage path in this class. When it is null, the guarded
     * methods return before any remote call.
     */
    fun getUid(): String? = auth.currentUser?.uid
    fun getPhotoUrl(): Uri? = auth.currentUser?.photoUrl

    /**
     * Only checks that a user exists, unlike the sync methods, which also require a verified
     * email.
     */
    fun isSignedIn() = auth.currentUser != null

    /**
     * Signs out and resets the sync timestamp. It returns true so observeSession can map its final
     * emission to that value.
     */
    private fun signOutNow(): Boolean {
        auth.signOut()
        prefManager.resetLastSyncTimestamp()
        return true
    }

    fun listImageIds(): Observable<Any> {
        // A missing uid and an unverified email both give the same result here, unlike the fetch
        // methods, which return ReadableMessageException for the unverified case.
        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.empty()

        if (debugLogging) Log.d(tag, "Get images IDs")

        // The listing starts when subscribed. subscribeOn(io) and observeOn(main) deliver the list
        // of names on the main thread, the same scheduler pairing used by most fetch methods here.
        return Observable.create<Any> { e -> fetchImageIds(uid, e) }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    /**
     * listAll gathers every entry under users/{uid}/images in one call.
     */
    private fun fetchImageIds(userId: String, e: ObservableEmitter<Any>) {
        imagesFolderReference(userId).listAll()
                .addOnCompleteListener { task -> onImageIdsFetched(e, task) }
    }

    /**
     * Only file names are collected; nested folders are ignored. An empty folder emits an empty
     * list, which deleteAllImages treats as nothing to delete.
     */
    private fun onImageIdsFetched(e: ObservableEmitter<Any>, task: Task<ListResult>) {
        if (task.isSuccessful) {
            val resultList: MutableList<String> = ArrayList()
            val storageItems = task.result?.items
            storageItems?.forEach { item ->
                resultList.add(item.name)
            }
            if (debugLogging) Log.d(tag, "Successfully get images IDs: " + resultList.toString())

            e.onNext(resultList)
            e.onComplete()
        } else {
            Log.e(tag, "Error getting images IDs")
            // A failed Task without an exception becomes a plain Throwable, so the stream still
            // ends in an error. The same fallback appears in every handler below.
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * No schedulers are set, so the reload starts on whatever thread subscribes. In syncAuthData
     * that is the thread on which the token step emitted.
     */
    private fun reloadAuthData2(): Observable<Any> {
        if (debugLogging) Log.d(tag, "reloadAuthData()")

        return Observable.create<Any> { e -> reloadUser(e) }
    }

    /**
     * Reloading fetches the user's current profile, including the verification flag, from the
     * server.
     */
    private fun reloadUser(e: ObservableEmitter<Any>) {
        val user = auth.currentUser
        user?.reload()?.addOnCompleteListener { task ->
            onUserReloaded(e, task)
        }
    }

    /**
     * Emits Unit and completes on success. A failed reload ends the stream with its exception.
     */
    private fun onUserReloaded(e: ObservableEmitter<Any>, task: Task<Void>) {
        if (task.isSuccessful) {
            e.onNext(Unit)
            e.onComplete()
        } else {
            Log.e(tag, "reloadAuthData:failure", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * Shares its shape with the other fetch methods. No user gives an empty stream, an unverified
     * email gives an error, and otherwise one list is emitted, followed by completion.
     */
    fun fetchFoldersNow(): Observable<Any> {
        val uid = getUid() ?: return Observable.empty()
        // Unverified users get ReadableMessageException here, so observeAll stops at this step.
        if (!isEmailVerified()) return Observable.error(ReadableMessageException("Email is not verified"))

        return Observable.create<Any> { e -> fetchFolders(uid, e) }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    /**
     * Reads the whole folders collection once; this is a one-off query, not a live listener.
     */
    private fun fetchFolders(userId: String, e: ObservableEmitter<Any>) {
        userDocumentRef(userId)
                .collection(foldersPath).get()
                .addOnCompleteListener { task -> onFoldersFetched(e, task) }
    }

    private fun onFoldersFetched(e: ObservableEmitter<Any>, task: Task<QuerySnapshot>) {
        if (task.isSuccessful) {
            val folders = ArrayList<TimedItem>()
            if (debugLogging) Log.d(tag, "Folders are downloaded successfully ")

            // Every returned document is mapped in query order. An empty collection emits an empty
            // list, which deleteFolders turns into a plain Unit.
            task.result!!.forEach { documentSnapshot ->
                val folder = dataMapper.folderFromSnapshot(documentSnapshot)
                folders.add(folder)
            }
            e.onNext(folders)
            e.onComplete()
        } else {
            Log.e(tag, "Error downloading folders: ", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * Same flow as fetchFoldersNow over the labels collection, emitting a list of ItemRecord.
     */
    fun fetchLabelsNow(): Observable<Any> {

        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.error(ReadableMessageException("Email is not verified"))

        return Observable.create<Any> { e -> fetchLabels(uid, e) }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    private fun fetchLabels(userId: String, e: ObservableEmitter<Any>) {
        userDocumentRef(userId)
                .collection(labelsPath).get()
                .addOnCompleteListener { task -> onLabelsFetched(e, task) }
    }

    /**
     * Emits an ArrayList<ItemRecord>, which observeAll casts back to List<ItemRecord> before
     * deleteLabels.
     */
    private fun onLabelsFetched(e: ObservableEmitter<Any>, task: Task<QuerySnapshot>) {
        if (task.isSuccessful) {
            val labels = ArrayList<ItemRecord>()
            if (debugLogging) Log.d(tag, "Labels are downloaded successfully ")

            task.result!!.forEach { documentSnapshot ->
                val label = dataMapper.labelFromSnapshot(documentSnapshot)
                labels.add(label)
            }

            e.onNext(labels)
            e.onComplete()
        } else {
            Log.e(tag, "Error downloading labels: ", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * Same flow over the notes collection, emitting a list of Note.
     */
    fun fetchNotes(): Observable<Any> {

        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.error(ReadableMessageException("Email is not verified"))

        return Observable.create<Any> { e -> fetchNotesDocs(uid, e) }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    private fun fetchNotesDocs(userId: String, e: ObservableEmitter<Any>) {
        userDocumentRef(userId)
                .collection(notesPath).get()
                .addOnCompleteListener { task -> onNotesFetched(e, task) }
    }

    private fun onNotesFetched(e: ObservableEmitter<Any>, task: Task<QuerySnapshot>) {
        if (task.isSuccessful) {
            val notes = ArrayList<Note>()
            if (debugLogging) Log.d(tag, "Notes are downloaded successfully ")

            task.result!!.forEach { documentSnapshot ->
                val note = dataMapper.noteFromSnapshot(documentSnapshot)
                notes.add(note)
            }

            e.onNext(notes)
            e.onComplete()
        } else {
            Log.e(tag, "Error downloading notes: ", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * Same flow over the passwords collection, emitting a list of PasswordItem.
     */
    fun fetchPasswords(): Observable<Any> {

        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.error(ReadableMessageException("Email is not verified"))

        return Observable.create<Any> { e -> fetchPasswordsDocs(uid, e) }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    private fun fetchPasswordsDocs(userId: String, e: ObservableEmitter<Any>) {
        userDocumentRef(userId)
                .collection(passwordsPath).get()
                .addOnCompleteListener { task -> onPasswordsFetched(e, task) }
    }

    private fun onPasswordsFetched(e: ObservableEmitter<Any>, task: Task<QuerySnapshot>) {
        if (task.isSuccessful) {
            val passwords = ArrayList<PasswordItem>()
            if (debugLogging) Log.d(tag, "Passwords are downloaded successfully ")

            task.result!!.forEach { documentSnapshot ->
                val password = dataMapper.passwordFromSnapshot(documentSnapshot)
                passwords.add(password)
            }

            e.onNext(passwords)
            e.onComplete()
        } else {
            Log.e(tag, "Error downloading passwords: ", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * Reads the single active-device document rather than a collection, so it emits one DeviceInfo
     * instead of a list.
     */
    fun fetchDevice(): Observable<Any> {

        if (debugLogging) Log.d(tag, "getDevice()")

        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.error(ReadableMessageException("Email is not verified"))

        return Observable.create<Any> { e -> fetchActiveDevice(uid, e) }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    private fun fetchActiveDevice(userId: String, e: ObservableEmitter<Any>) {
        activeDeviceReference(userId)
                .get()
                .addOnCompleteListener { task -> onDeviceFetched(e, task) }
    }

    /**
     * Runs when the document read completes; any failure ends the stream with the Task's
     * exception.
     */
    private fun onDeviceFetched(e: ObservableEmitter<Any>, task: Task<DocumentSnapshot>) {
        if (task.isSuccessful) {
            val device: DeviceInfo
            if (debugLogging) Log.d(tag, "Device is downloaded successfully")

            val document: DocumentSnapshot = task.result!!
            // A missing active-device document is not an error. It maps to DeviceInfo.createEmpty(), so
            // callers compare ids against an empty device instead of handling a failure.
            device = if (document.exists()) {
                dataMapper.deviceFromSnapshot(document)
            } else {
                DeviceInfo.createEmpty()
            }

            e.onNext(device)
            e.onComplete()
        } else {
            Log.e(tag, "Error downloading devices: ", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }

    // Register device or update device's last session time

    fun registerDeviceNow(): Observable<Any> {
        // Writes this device with a last-session time of 0 instead of the clock.
        // registerCurrentDevice is the variant that stamps the current time.
        return registerDevice(0)
    }

    /**
     * Stamps the record with the current time in epoch milliseconds.
     */
    fun registerCurrentDevice(): Observable<Any> {
        return registerDevice(System.currentTimeMillis())
    }

    /**
     * The device id, model and data map are built when this method is called, not when the
     * Observable is subscribed. A late subscription therefore writes the values captured at call
     * time.
     */
    private fun registerDevice(lastSession: Long): Observable<Any> {

        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.error(ReadableMessageException("Email is not verified"))

        // The same id that checkDevice compares against, which is how observeSession later
        // recognises this device.
        val deviceId: String = appUtil.getAndroidId()
        val deviceModel: String = app.util.DeviceInfo.getDeviceName()

        val activeDevice = DeviceInfo(deviceId, lastSession, deviceModel)
        val dataMap: Map<String, Any?> = dataMapper.deviceToMap(activeDevice)

        return Observable.create<Any> { e -> setActiveDevice(uid, dataMap, e) }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    /**
     * set without merge options replaces the whole document, so any previously stored device is
     * overwritten rather than merged.
     */
    private fun setActiveDevice(userId: String, data: Map<String, Any?>, e: ObservableEmitter<Any>) {
        activeDeviceReference(userId).set(data)
                .addOnCompleteListener { task -> onActiveDeviceUpdated(e, task) }
    }

    private fun onActiveDeviceUpdated(e: ObservableEmitter<Any>, task: Task<Void>) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "ActiveDevice is updated successfully")
            e.onNext(Unit)
            e.onComplete()
        } else {
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * Deletes the active-device document for the current user. Firestore reports success even when
     * the document does not exist, so this emits Unit whether or not a device was stored.
     */
    private fun observeActiveDevice(): Observable<Any> {
        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.error(ReadableMessageException("Email is not verified"))

        return Observable.create<Any> { e -> deleteActiveDevice(uid, e) }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    private fun deleteActiveDevice(userId: String, e: ObservableEmitter<Any>) {
        activeDeviceReference(userId)
                .delete()
                .addOnCompleteListener { task -> onActiveDeviceDeleted(e, task) }
    }

    private fun onActiveDeviceDeleted(e: ObservableEmitter<Any>, task: Task<Void>) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "ActiveDevice is deleted successfully")
            e.onNext(Unit)
            e.onComplete()
        } else {
            e.onError(task.exception ?: Throwable())
        }
    }

    fun updateLastAppOpen(time: Long) { // Update (or set) last time, when opened
        // Fire-and-forget: the outcome of the write is neither awaited nor reported.
        val uid = getUid() ?: return
        if (!isEmailVerified()) return

        if (debugLogging) Log.d(tag, "Update latest app open time")

        val data = dataMapper.latestAppOpenToMap(time)
        // set without merge replaces all fields of the user document with just this map.
        // Subcollections such as notes are separate documents and are not affected.
        userDocumentRef(uid).set(data)
    }

    // SYNC NOTES

    fun uploadNote(note: Note) {
        // Writes one note under its id as the document name. The write is not awaited and its
        // failure is not reported to the caller.
        val uid = getUid() ?: return
        if (!isEmailVerified()) return
        // A note with id 0 or less gets no document. For id 42 the target is users/{uid}/notes/42.
        if (note.id <= 0) return

        if (debugLogging) Log.d(tag, "Upload note")

        val data = dataMapper.noteToMap(note)
        userDocumentRef(uid).collection(notesPath).document(note.id.toString()).set(data)
    }

    /**
     * Queues a set for each note into one WriteBatch, so the writes are applied together or not at
     * all. An empty list returns before any Firestore call.
     */
    fun updateNotes(notes: List<Note>) {
        val uid = getUid() ?: return
        if (notes.isEmpty()) return
        if (!isEmailVerified()) return

        val batch = firestore.batch()

        notes.forEach { note ->
            val data = dataMapper.noteToMap(note)
            val noteRef = userDocumentRef(uid).collection(notesPath).document(note.id.toString())
            batch.set(noteRef, data)
        }

        // The commit is started but not awaited, so the log line below runs before the batch
        // reaches the server.
        batch.commit()
        if (debugLogging) Log.d(tag, "Notes are batch updated")
    }

    /**
     * Removes the document named after the note id. Like uploadNote, it skips ids of 0 or below
     * and does not report the result.
     */
    fun deleteNote(note: Note) {
        val uid = getUid() ?: return
        if (!isEmailVerified()) return
        if (note.id <= 0) return

        if (debugLogging) Log.d(tag, "Delete note")

        userDocumentRef(uid).collection(notesPath).document(note.id.toString()).delete()
    }

    /**
     * Attaches a live listener on the notes collection. Each change set is converted into
     * NoteChange items for the given listener.
     */
    fun listenForNotes(listener: NoteChangeListener?) {
        val uid = getUid() ?: return
        if (!isEmailVerified()) return

        // Removing the previous registration first stops a repeated call from leaving two
        // listeners feeding the same notes.
        stopNotesListener()

        notesListener = userDocumentRef(uid).collection(notesPath)
                .addSnapshotListener { snapshot, e -> onNotesChanged(listener, snapshot, e) }
    }

    /**
     * Snapshot callback shared by the notes listener. On error it only logs, so the listener
     * receives nothing for that event.
     */
    private fun onNotesChanged(
            listener: NoteChangeListener?,
            snapshot: QuerySnapshot?,
            e: FirebaseFirestoreException?
    ) {
        if (e != null) {
            Log.e(tag, "listenForNotesUpdates:error", e)
            return
        }

        val changes = ArrayList<NoteChange>()
        // documentChanges holds only what changed since the previous snapshot. On the first
        // delivery, every existing document arrives as ADDED.
        snapshot!!.documentChanges.forEach { change ->
            val note = dataMapper.noteFromSnapshot(change.document)
            val changeType: Int = mapChangeType(change.type)

            changes.add(NoteChange(note, changeType))
        }

        if (debugLogging) Log.d(tag, "onNotesChanged")
        // With a null listener the mapping still runs; only the delivery is skipped.
        listener?.onNotesChanged(changes)
    }

    /**
     * Does nothing when no listener is attached. Clearing the field lets the next listenForNotes
     * start from a clean state.
     */
    fun stopNotesListener() {
        notesListener?.remove()
        notesListener = null
    }

    /**
     * Writes a label to labels/{id} without awaiting the result; ids of 0 or below are skipped.
     */
    fun uploadLabel(label: ItemRecord) {
        val uid = getUid() ?: return
        if (!isEmailVerified()) return
        if (label.id <= 0) return

        if (debugLogging) Log.d(tag, "Upload label")

        val data = dataMapper.labelToMap(label)
        userDocumentRef(uid).collection(labelsPath).document(label.id.toString()).set(data)
    }

    /**
     * Batch version for labels. All sets commit together, and an empty list returns before any
     * Firestore call.
     */
    fun updateLabels(labels: List<ItemRecord>) {
        val uid = getUid() ?: return
        if (labels.isEmpty()) return
        if (!isEmailVerified()) return

        val batch = firestore.batch()

        labels.forEach { label ->
            val data = dataMapper.labelToMap(label)
            val labelRef = userDocumentRef(uid).collection(labelsPath).document(label.id.toString())
            batch.set(labelRef, data)
        }

        batch.commit()
        Log.d(tag, "Labels batch updated")
    }

    /**
     * Deletes labels/{id} for a positive id without reporting the outcome.
     */
    fun deleteLabel(label: ItemRecord) {
        val uid = getUid() ?: return

        if (!isEmailVerified()) return
        if (label.id <= 0) return

        if (debugLogging) Log.d(tag, "Delete label")

        userDocumentRef(uid).collection(labelsPath).document(label.id.toString()).delete()
    }

    /**
     * Same single-listener rule as listenForNotes, applied to the labels collection.
     */
    fun listenForLabels(listener: LabelChangeListener?) {
        val uid = getUid() ?: return
        if (!isEmailVerified()) return

        stopLabelsListener()

        labelsListener = userDocumentRef(uid).collection(labelsPath)
                .addSnapshotListener { snapshot, e -> onLabelsChanged(listener, snapshot, e) }
    }

    /**
     * Detaches the labels listener if there is one and clears the handle.
     */
    fun stopLabelsListener() {
        labelsListener?.remove()
        labelsListener = null
    }

    /**
     * Maps each label change with its ADDED, MODIFIED or REMOVED type. Errors are logged and
     * nothing is delivered.
     */
    private fun onLabelsChanged(
            listener: LabelChangeListener?,
            snapshot: QuerySnapshot?,
            e: FirebaseFirestoreException?
    ) {
        if (e != null) {
            Log.e(tag, "listenForLabelsUpdates:error", e)
            return
        }

        val changes = ArrayList<LabelChange>()
        snapshot!!.documentChanges.forEach { change ->
            val label = dataMapper.labelFromSnapshot(change.document)
            val changeType: Int = mapChangeType(change.type)

            changes.add(LabelChange(label, changeType))
        }

        if (debugLogging) Log.d(tag, "onLabelsChanged()")
        listener?.onLabelsChanged(changes)
    }

    //  SYNC PASSWORDS

    fun uploadPassword(password: PasswordItem) {
        // Writes the mapped password to passwords/{id} without waiting for the result.
        val uid = getUid() ?: return
        if (!isEmailVerified()) return

        if (debugLogging) Log.d(tag, "Upload password")

        val data = dataMapper.passwordToMap(password)
        userDocumentRef(uid).collection(passwordsPath).document(password.id.toString()).set(data)
    }

    /**
     * Deletes passwords/{id} for a positive id; the outcome is not reported.
     */
    fun deletePassword(password: PasswordItem) {
        val uid = getUid() ?: return
        if (!isEmailVerified()) return
        if (password.id <= 0) return

        if (debugLogging) Log.d(tag, "Delete password")

        userDocumentRef(uid).collection(passwordsPath).document(password.id.toString()).delete()
    }

    /**
     * Same single-listener rule as the other collections, applied to passwords.
     */
    fun listenForPasswords(listener: PasswordChangeListener?) {
        val uid = getUid() ?: return
        if (!isEmailVerified()) return

        stopPasswordsListener()

        passwordsListener = userDocumentRef(uid).collection(passwordsPath)
                .addSnapshotListener { snapshot, e -> onPasswordsChanged(listener, snapshot, e) }
    }

    /**
     * Detaches the passwords listener if present and clears the handle.
     */
    fun stopPasswordsListener() {
        passwordsListener?.remove()
        passwordsListener = null
    }

    /**
     * Maps each password change to a PasswordChange. Errors are logged and nothing is delivered.
     */
    private fun onPasswordsChanged(
            listener: PasswordChangeListener?,
            snapshot: QuerySnapshot?,
            e: FirebaseFirestoreException?
    ) {
        if (e != null) {
            Log.e(tag, "listenForPasswordsUpdates:error", e)
            return
        }

        val changes = ArrayList<PasswordChange>()
        snapshot!!.documentChanges.forEach { change ->
            val password = dataMapper.passwordFromSnapshot(change.document)
            val changeType: Int = mapChangeType(change.type)

            changes.add(PasswordChange(password, changeType))
        }

        if (debugLogging) Log.d(tag, "onPasswordsChanged()")
        listener?.onPasswordsChanged(changes)
    }

    //  SYNC FOLDERS

    fun uploadFolder(folder: TimedItem) {
        // Writes the mapped folder to folders/{id} without waiting for the result.
        val uid = getUid() ?: return
        if (!isEmailVerified()) return

        if (debugLogging) Log.d(tag, "Upload folder")

        val data = dataMapper.folderToMap(folder)
        userDocumentRef(uid).collection(foldersPath).document(folder.id.toString()).set(data)
    }

    /**
     * Deletes folders/{id} for a positive id without reporting the outcome.
     */
    fun deleteFolder(folder: TimedItem) {
        val uid = getUid() ?: return
        if (!isEmailVerified()) return
        if (folder.id <= 0) return

        if (debugLogging) Log.d(tag, "Delete folder")

        userDocumentRef(uid).collection(foldersPath).document(folder.id.toString()).delete()
    }

    /**
     * Same single-listener rule; the changes are converted by onFoldersChanged2.
     */
    fun listenForFolders(listener: FolderChangeListener?) {
        val uid = getUid() ?: return
        if (!isEmailVerified()) return

        stopFoldersListener()

        foldersListener = userDocumentRef(uid).collection(foldersPath)
                .addSnapshotListener { snapshot, e -> onFoldersChanged2(listener, snapshot, e) }
    }

    /**
     * Detaches the folders listener if present and clears the handle.
     */
    fun stopFoldersListener() {
        foldersListener?.remove()
        foldersListener = null
    }

    // IMAGES

    fun getImage(imageId: String): Observable<Any> {
        // Downloads the image bytes and stores them through imageHelper. Subscribers receive Unit,
        // the return value of saveImageToCache, not the bytes.
        val uid = getUid() ?: return Observable.empty()
        // An unverified user gets a single Unit with no download, so a caller's chain continues as
        // if the step had finished.
        if (!isEmailVerified()) return Observable.just(Unit)

        // There is no subscribeOn. The download is started on the subscribing thread, the save
        // runs on io, and the result is delivered on main.
        return Observable.create<Any> { e -> downloadImage(uid, imageId, e) }
                .observeOn(schedulersFactory.io())
                .map<Any> { bytes -> saveImageToCache(imageId, bytes as ByteArray) }
                .observeOn(schedulersFactory.mainThread())
    }

    /**
     * Fire-and-forget upload of one image; its outcome is only logged by onImageUploaded.
     */
    fun uploadImage(imageId: String) {
        val uid = getUid() ?: return
        if (!isEmailVerified()) return

        if (debugLogging) Log.d(tag, "Uploading image: $imageId ...")

        // The bytes come from imageHelper.decryptImageBytes, which runs on the calling thread
        // before the upload starts.
        val decryptedImagesBytes: ByteArray = imageHelper.decryptImageBytes(imageId)

        // The same fixed content type is attached to every image upload.
        val metaData: StorageMetadata = StorageMetadata.Builder()
                .setContentType("image/jpg")
                .build()

        imageReference(uid, imageId)
                .putBytes(decryptedImagesBytes, metaData)
                .addOnCompleteListener { task -> onImageUploaded(imageId, task) }
    }

    /**
     * Uploads several images and emits Unit once every upload has finished, whether it succeeded
     * or failed.
     */
    fun uploadImageList(imageIds: List<String>): Observable<Any> {
        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.just(Unit)
        // An empty list emits Unit at once. With no uploads the countdown in uploadImages would
        // never reach zero, and the stream would never complete.
        if (imageIds.isEmpty()) return Observable.just(Unit)

        if (debugLogging) Log.d(tag, "Uploading ${imageIds.size} images...")

        return Observable.create<Any> { e -> uploadImages(imageIds, uid, e) }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    /**
     * All uploads start together. Decryption of each image runs here, on the io thread chosen by
     * subscribeOn.
     */
    private fun uploadImages(imageIds: List<String>, userId: String, e: ObservableEmitter<Any>) {
        // Counts down from the list size. With 3 ids, the third completion sees 0 and ends the
        // stream, whatever order the uploads finish in.
        var uploadedCount = imageIds.size

        imageIds.forEach { imageId ->
            val decryptedImagesBytes: ByteArray = imageHelper.decryptImageBytes(imageId)

            val metaData: StorageMetadata = StorageMetadata.Builder()
                    .setContentType("image/jpg")
                    .build()

            // Completion listeners added without an executor run on the main thread, so the
            // decrements happen one at a time there.
            imageReference(userId, imageId)
                    .putBytes(decryptedImagesBytes, metaData)
                    .addOnCompleteListener { task ->
                        uploadedCount--
                        val allOperationsCompeted = uploadedCount == 0
                        onImageUploadCounted(imageId, e, task, allOperationsCompeted)
                    }
        }
    }

    /**
     * Fire-and-forget deletion of one image file; onImageDeletedSingle only logs the outcome.
     */
    fun deleteImage(imageId: String) {
        val uid = getUid() ?: return
        if (!isEmailVerified()) return

        if (debugLogging) Log.d(tag, "Deleting image: $imageId ...")

        imageReference(uid, imageId).delete()
                .addOnCompleteListener { task -> onImageDeletedSingle(imageId, task) }
    }

    /**
     * Emits Unit for an empty list for the same reason as uploadImageList: the countdown needs at
     * least one completion to finish.
     */
    private fun deleteAllImages(imageIds: List<String>): Observable<Any> {
        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.just(Unit)
        if (imageIds.isEmpty()) return Observable.just(Unit)

        if (debugLogging) Log.d(tag, "Deleting ALL images...")

        return Observable.create<Any> { e -> deleteImagesLoop(imageIds, uid, e) }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    /**
     * Starts every deletion in parallel. A failed delete is logged by onImageDeleted but still
     * counts toward completion, so this stream never ends in an error.
     */
    private fun deleteImagesLoop(imageIds: List<String>, userId: String, e: ObservableEmitter<Any>) {
        var deletedCount = imageIds.size

        imageIds.forEach { imageId ->

            imageReference(userId, imageId).delete()
                    .addOnCompleteListener { task ->
                        deletedCount--
                        val allOperationsCompeted = deletedCount == 0
                        onImageDeleted(imageId, task, allOperationsCompeted, e)
                    }
        }
    }

    /**
     * Logs the single upload result; nothing is reported to the caller.
     */
    private fun onImageUploaded(imageId: String, task: Task<UploadTask.TaskSnapshot>) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "Image uploaded: $imageId")
        } else {
            Log.e(tag, "Error uploading file", task.exception)
        }
    }

    /**
     * Logs each result. On the last completion it emits Unit and completes, so individual failures
     * never reach the emitter.
     */
    private fun onImageUploadCounted(
            imageId: String,
            e: ObservableEmitter<Any>,
            task: Task<UploadTask.TaskSnapshot>,
            allOperationsCompeted: Boolean
    ) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "Image uploaded: $imageId")
        } else {
            Log.e(tag, "Error uploading file", task.exception)
        }

        if (allOperationsCompeted) {
            if (debugLogging) Log.d(tag, "All images are uploaded")
            e.onNext(Unit)
            e.onComplete()
        }
    }

    private fun downloadImage(userId: String, imageId: String, e: ObservableEmitter<Any>) {
        if (debugLogging) Log.d(tag, "Downloading image: $imageId ...")

        // getBytes fails the Task instead of downloading when the file is larger than the byte
        // limit given here. That failure ends the stream through onImageDownloaded.
        imageReference(userId, imageId).getBytes(5808000L)
                .addOnCompleteListener { task ->
                    onImageDownloaded(imageId, e, task)
                }
    }

    /**
     * On success the bytes are emitted as a ByteArray, which getImage's map casts back before
     * saving. On failure the stream ends with the exception.
     */
    private fun onImageDownloaded(imageId: String, e: ObservableEmitter<Any>, task: Task<ByteArray>) {
        if (task.isSuccessful) {
            val imageBytes: ByteArray? = task.result

            if (debugLogging) Log.d(tag, "Image downloaded: $imageId")

            e.onNext(imageBytes!!)
            e.onComplete()
        } else {
            Log.e(tag, "Error downloading file", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * Hands the downloaded bytes to imageHelper for local storage. It returns Unit, which is what
     * getImage emits.
     */
    private fun saveImageToCache(imageId: String, imageBytes: ByteArray) {
        imageHelper.saveImageFromBytes(imageId, imageBytes)
    }

    /**
     * Ends the deletion countdown the same way onImageUploadCounted ends the upload countdown.
     */
    private fun onImageDeleted(imageId: String, task: Task<Void>, allOperationsCompeted: Boolean, e: ObservableEmitter<Any>) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "Successfully deleted image $imageId")
        } else {
            Log.e(tag, "Error deleting image $imageId", task.exception)
        }

        if (allOperationsCompeted) {
            if (debugLogging) Log.d(tag, "All images are deleted")
            e.onNext(Unit)
            e.onComplete()
        }
    }

    /**
     * Logs the result of deleteImage; nothing is reported to callers.
     */
    private fun onImageDeletedSingle(imageId: String, task: Task<Void>) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "Image $imageId is successfully deleted!")
        } else {
            Log.e(tag, "Error deleting image $imageId", task.exception)
        }
    }

    // RECORDINGS

    fun getRecording(recordingId: String): Observable<Any> {
        // Mirrors getImage for recordings: download, store through audioHelper.saveEncrypted on
        // io, then deliver Unit on main.
        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.just(Unit)

        return Observable.create<Any> { e -> downloadRecording(uid, recordingId, e) }
                .observeOn(schedulersFactory.io())
                .map<Any> { bytes -> saveRecordingToCache(recordingId, bytes as ByteArray) }
                .observeOn(schedulersFactory.mainThread())
    }

    /**
     * Unverified users get an empty stream here, not an error, matching listImageIds.
     */
    fun fetchRecordingIds(): Observable<Any> {
        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.empty()

        if (debugLogging) Log.d(tag, "Get recordings IDs")

        return Observable.create<Any> { e -> listRecordingIds(uid, e) }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    /**
     * Lists users/{uid}/recordings, the audio counterpart of fetchImageIds.
     */
    private fun listRecordingIds(userId: String, e: ObservableEmitter<Any>) {
        recordingsFolderReference(userId).listAll()
                .addOnCompleteListener { task -> onRecordingIdsFetched(e, task) }
    }

    /**
     * Collects file names only. An empty folder gives an empty list, which deleteAllRecordings
     * answers with Unit.
     */
    private fun onRecordingIdsFetched(e: ObservableEmitter<Any>, task: Task<ListResult>) {
        if (task.isSuccessful) {
            val resultList: MutableList<String> = ArrayList()
            val storageItems = task.result?.items
            storageItems?.forEach { item ->
                resultList.add(item.name)
            }
            if (debugLogging) Log.d(tag, "Successfully got recording IDs: " + resultList.toString())

            e.onNext(resultList)
            e.onComplete()
        } else {
            Log.e(tag, "Error getting recording IDs")
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * Unlike uploadImageList, an unverified user gets an empty stream rather than Unit, so a step
     * chained after it with flatMap does not run.
     */
    fun uploadRecording(recordingId: String): Observable<Any> {
        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.empty()

        if (debugLogging) Log.d(tag, "Uploading recording: $recordingId ...")

        // The bytes are read when this method is called, on the caller's thread, before any
        // subscription.
        val recordingBytes: ByteArray = audioHelper.readDecryptedBytes(recordingId)

        // Every recording is uploaded with the same audio content type.
        val metaData: StorageMetadata = StorageMetadata.Builder()
                .setContentType("audio/amr")
                .build()

        // Calls the private five-argument overload below with the bytes and metadata already
        // prepared.
        return Observable.create<Any> { e -> uploadRecording(uid, recordingId, recordingBytes, metaData, e) }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    private fun uploadRecording(
            userId: String,
            recordingId: String,
            recordingBytes: ByteArray,
            metaData: StorageMetadata,
            e: ObservableEmitter<Any>
    ) {
        recordingReference(userId, recordingId)
                .putBytes(recordingBytes, metaData)
                .addOnCompleteListener { task -> onRecordingUploaded(recordingId, e, task) }
    }

    /**
     * Unlike image uploads, a failed recording upload ends the stream with its exception.
     */
    private fun onRecordingUploaded(
            recordingId: String,
            e: ObservableEmitter<Any>,
            task: Task<UploadTask.TaskSnapshot>
    ) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "Recording uploaded: $recordingId")
            e.onNext(Unit)
            e.onComplete()
        } else {
            Log.e(tag, "Error uploading recording", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * Fire-and-forget deletion of one recording; the result is only logged.
     */
    fun deleteRecording(recordingId: String) {
        val uid = getUid() ?: return
        if (!isEmailVerified()) return

        if (debugLogging) Log.d(tag, "Deleting recording: $recordingId ...")

        recordingReference(uid, recordingId).delete()
                .addOnCompleteListener { task -> onRecordingDeletedSingle(recordingId, task) }
    }

    /**
     * Guards the empty list with Unit so the countdown in deleteRecordingsLoop is never left
     * waiting.
     */
    private fun deleteAllRecordings(recordingIds: List<String>): Observable<Any> {
        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.just(Unit)
        if (recordingIds.isEmpty()) return Observable.just(Unit)

        if (debugLogging) Log.d(tag, "Deleting ALL recordings...")

        return Observable.create<Any> { e -> deleteRecordingsLoop(recordingIds, uid, e) }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    /**
     * Parallel deletions with the same countdown as deleteImagesLoop. A failure is logged and
     * still counted, so the stream completes normally.
     */
    private fun deleteRecordingsLoop(recordingIds: List<String>, userId: String, e: ObservableEmitter<Any>) {
        var deletedCount = recordingIds.size

        recordingIds.forEach { recordingId ->

            recordingReference(userId, recordingId).delete()
                    .addOnCompleteListener { task ->
                        deletedCount--
                        val allOperationsCompeted = deletedCount == 0
                        onRecordingDeleted(recordingId, task, allOperationsCompeted, e)
                    }
        }
    }

    private fun downloadRecording(userId: String, recordingId: String, e: ObservableEmitter<Any>) {
        if (debugLogging) Log.d(tag, "Downloading recording: $recordingId ...")

        // As with images, a file larger than this byte limit makes getBytes fail, and the stream
        // ends with that error.
        recordingReference(userId, recordingId).getBytes(1048576L)
                .addOnCompleteListener { task ->
                    onRecordingDownloaded(recordingId, e, task)
                }
    }

    /**
     * Emits the raw bytes, which getRecording's map casts back to ByteArray before saving.
     */
    private fun onRecordingDownloaded(recordingId: String, e: ObservableEmitter<Any>, task: Task<ByteArray>) {
        if (task.isSuccessful) {
            val recordingBytes: ByteArray? = task.result

            if (debugLogging) Log.d(tag, "Recording downloaded: $recordingId")

            e.onNext(recordingBytes!!)
            e.onComplete()
        } else {
            Log.e(tag, "Error downloading recording", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * Stores the downloaded bytes through audioHelper.saveEncrypted. It returns Unit, which
     * getRecording emits.
     */
    private fun saveRecordingToCache(recordingId: String, recordingBytes: ByteArray) {
        audioHelper.saveEncrypted(recordingId, recordingBytes)
    }

    /**
     * Logs each deletion and emits Unit once the last one has finished.
     */
    private fun onRecordingDeleted(
            recordingId: String,
            task: Task<Void>,
            allOperationsCompeted: Boolean,
            e: ObservableEmitter<Any>
    ) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "Successfully deleted recording $recordingId")
        } else {
            Log.e(tag, "Error deleting recording $recordingId", task.exception)
        }

        if (allOperationsCompeted) {
            if (debugLogging) Log.d(tag, "All recordings are deleted")
            e.onNext(Unit)
            e.onComplete()
        }
    }

    /**
     * Logs the result of deleteRecording; nothing is reported to callers.
     */
    private fun onRecordingDeletedSingle(recordingId: String, task: Task<Void>) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "Recording $recordingId is successfully deleted!")
        } else {
            Log.e(tag, "Error deleting recording $recordingId", task.exception)
        }
    }


    /**
     * Translates Firestore change kinds into NoteSyncManager's integer constants for all four
     * listeners. The when covers all three enum values, so no else branch is needed.
     */
    private fun mapChangeType(type: DocumentChange.Type): Int {
        return when (type) {
            DocumentChange.Type.ADDED -> NoteSyncManager.addedType
            DocumentChange.Type.MODIFIED -> NoteSyncManager.modifiedType
            DocumentChange.Type.REMOVED -> NoteSyncManager.removedType
        }
    }

    /**
     * Maps each folder change to a FolderChange with its type. Errors are logged and nothing is
     * delivered.
     */
    private fun onFoldersChanged2(
            listener: FolderChangeListener?,
            snapshot: QuerySnapshot?,
            e: FirebaseFirestoreException?
    ) {
        if (e != null) {
            Log.e(tag, "listenForFoldersUpdates:error", e)
            return
        }

        val changes = ArrayList<FolderChange>()
        snapshot!!.documentChanges.forEach { change ->
            val folder = dataMapper.folderFromSnapshot(change.document)
            val changeType = mapChangeType(change.type)

            changes.add(FolderChange(folder, changeType))
        }

        if (debugLogging) Log.d(tag, "onFoldersChanged()")
        listener?.onFoldersChanged(changes)
    }

    /**
     * The empty check comes before the verification check, so an empty list yields Unit even for
     * an unverified user. No schedulers are set; in observeAll the commit starts on the main
     * thread, where fetchLabelsNow delivered the list.
     */
    private fun deleteLabels(labels: List<ItemRecord>): Observable<Any> {

        val uid = getUid() ?: return Observable.empty()
        if (labels.isEmpty()) return Observable.just(Unit)
        if (!isEmailVerified()) return Observable.error(ReadableMessageException("Email is not verified"))

        val batch = firestore.batch()

        return Observable.create<Any> { e -> deleteLabelsInBatch(labels, uid, batch, e) }
    }

    private fun deleteLabelsInBatch(
            labels: List<ItemRecord>,
            userId: String,
            batch: WriteBatch,
            e: ObservableEmitter<Any>
    ) {
        labels.forEach { label ->
            val reference = userDocumentRef(userId).collection(labelsPath).document(label.id.toString())
            batch.delete(reference)
        }

        // A single commit deletes every listed label document together. Its outcome decides
        // between Unit and an error.
        batch.commit().addOnCompleteListener { task -> onLabelsDeleted(e, task) }
    }

    private fun onLabelsDeleted(e: ObservableEmitter<Any>, task: Task<Void>) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "All labels are deleted")
            e.onNext(Unit)
            e.onComplete()
        } else {
            Log.e(tag, "Error deleting labels: ", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * Same flow as deleteLabels, applied to the folders collection with one batch commit.
     */
    private fun deleteFolders(folders: List<TimedItem>): Observable<Any> {
        val uid = getUid() ?: return Observable.empty()
        if (folders.isEmpty()) return Observable.just(Unit)
        if (!isEmailVerified()) return Observable.error(ReadableMessageException("Email is not verified"))

        val batch = firestore.batch()

        return Observable.create<Any> { e -> deleteFoldersInBatch(folders, uid, batch, e) }
    }

    private fun deleteFoldersInBatch(
            folders: List<TimedItem>,
            userId: String,
            batch: WriteBatch,
            e: ObservableEmitter<Any>
    ) {
        folders.forEach { folder ->
            val reference =
                    userDocumentRef(userId).collection(foldersPath).document(folder.id.toString())
            batch.delete(reference)
        }

        batch.commit().addOnCompleteListener { task -> onFoldersDeleted(e, task) }
    }

    private fun onFoldersDeleted(e: ObservableEmitter<Any>, task: Task<Void>) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "All folders are deleted")
            e.onNext(Unit)
            e.onComplete()
        } else {
            Log.e(tag, "Error deleting folders: ", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * Same flow as deleteLabels, applied to the notes collection with one batch commit.
     */
    private fun deleteNotes(notes: List<Note>): Observable<Any> {

        val uid = getUid() ?: return Observable.empty()
        if (notes.isEmpty()) return Observable.just(Unit)
        if (!isEmailVerified()) return Observable.error(ReadableMessageException("Email is not verified"))

        val batch = firestore.batch()

        return Observable.create<Any> { e -> deleteNotesInBatch(notes, uid, batch, e) }
    }

    private fun deleteNotesInBatch(
            notes: List<Note>,
            userId: String,
            batch: WriteBatch,
            e: ObservableEmitter<Any>
    ) {
        notes.forEach { note ->
            val reference = userDocumentRef(userId).collection(notesPath).document(note.id.toString())
            batch.delete(reference)
        }

        batch.commit().addOnCompleteListener { task -> onNotesDeleted(e, task) }
    }

    private fun onNotesDeleted(e: ObservableEmitter<Any>, task: Task<Void>) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "All notes are deleted")
            e.onNext(Unit)
            e.onComplete()
        } else {
            Log.e(tag, "Error deleting notes: ", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * Same flow as deleteLabels, applied to the passwords collection with one batch commit.
     */
    private fun deletePasswords(passwords: List<PasswordItem>): Observable<Any> {

        val uid = getUid() ?: return Observable.empty()
        if (passwords.isEmpty()) return Observable.just(Unit)
        if (!isEmailVerified()) return Observable.error(ReadableMessageException("Email is not verified"))

        val batch = firestore.batch()

        return Observable.create<Any> { e -> deletePasswordsInBatch(passwords, uid, batch, e) }
    }

    private fun deletePasswordsInBatch(
            passwords: List<PasswordItem>,
            userId: String,
            batch: WriteBatch,
            e: ObservableEmitter<Any>
    ) {
        passwords.forEach { password ->
            val reference =
                    userDocumentRef(userId).collection(passwordsPath).document(password.id.toString())
            batch.delete(reference)
        }

        batch.commit().addOnCompleteListener { task -> onPasswordsDeleted(e, task) }
    }

    private fun onPasswordsDeleted(e: ObservableEmitter<Any>, task: Task<Void>) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "All passwords are deleted")
            e.onNext(Unit)
            e.onComplete()
        } else {
            Log.e(tag, "Error deleting passwords: ", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }

    // Delete Account


    fun deleteAccountNow(): Observable<Any> {
        // Deletes the Firebase Auth user itself. There is no uid or verification guard; it acts on
        // whoever is current at subscription.
        return Observable.create<Any> { e -> deleteAccount(e) }
    }

    private fun deleteAccount(e: ObservableEmitter<Any>) {
        val firebaseUser: FirebaseUser? = auth.currentUser
        firebaseUser?.delete()?.addOnCompleteListener { task ->
            onAccountDeleted(e, task)
        }
    }

    /**
     * Only a successful deletion resets the sync timestamp. A failure leaves the timestamp alone
     * and ends the stream with the exception.
     */
    private fun onAccountDeleted(e: ObservableEmitter<Any>, task: Task<Void>) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "Firebase account is deleted successfully")
            prefManager.resetLastSyncTimestamp()
            e.onNext(Unit)
            e.onComplete()
        } else {
            Log.e(tag, "deleteAccountWithData:failure", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }

    /**
     * Renews the current user's credential; the outcome reaches the callback through
     * onReauthenticated.
     */
    fun reauthenticate(credential: AuthCredential, callback: Callback) {
        val firebaseUser: FirebaseUser? = auth.currentUser

        firebaseUser?.reauthenticate(credential)?.addOnCompleteListener { task ->
            onReauthenticated(callback, task)
        }
    }

    /**
     * Forwards the reauthentication result to the callback unchanged.
     */
    private fun onReauthenticated(callback: Callback, task: Task<Void>) {
        if (task.isSuccessful) {
            callback.onSuccess()
        } else {
            Log.e(tag, "reAuthenticate:failure", task.exception)
            callback.onError(task.exception)
        }
    }

    /**
     * Deleting a Firestore document does not delete its subcollections. That is why observeAll
     * clears notes, labels, folders, passwords and both metadata documents before this step.
     */
    private fun deleteUserDocumentNow(): Observable<Any> {
        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.error(ReadableMessageException("Email is not verified"))

        return Observable.create<Any> { e -> deleteUserDocument(uid, e) }
    }

    private fun deleteUserDocument(uid: String, e: ObservableEmitter<Any>) {
        val userReference = userDocumentRef(uid)

        userReference.delete().addOnCompleteListener { task ->
            onUserDocumentDeleted(e, task)
        }
    }

    /**
     * Emits Unit when the user document is gone; otherwise the stream ends with the exception.
     */
    private fun onUserDocumentDeleted(e: ObservableEmitter<Any>, task: Task<Void>) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "User is deleted")
            e.onNext(Unit)
            e.onComplete()
        } else {
            Log.e(tag, "Error deleting user: ", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }


    /**
     * Deletes the metadata/account document under the user document, on io with the result
     * delivered on main.
     */
    private fun deleteAccountData(): Observable<Any> {

        val uid = getUid() ?: return Observable.empty()
        if (!isEmailVerified()) return Observable.error(ReadableMessageException("Email is not verified"))

        return Observable.create<Any> { e -> deleteAccountDocument(uid, e) }
                .subscribeOn(schedulersFactory.io()).observeOn(schedulersFactory.mainThread())
    }

    private fun deleteAccountDocument(userId: String, e: ObservableEmitter<Any>) {
        accountReference(userId).delete()
                .addOnCompleteListener { task -> onAccountDocumentDeleted(e, task) }
    }

    private fun onAccountDocumentDeleted(e: ObservableEmitter<Any>, task: Task<Void>) {
        if (task.isSuccessful) {
            if (debugLogging) Log.d(tag, "UserAccount is deleted successfully")
            e.onNext(Unit)
            e.onComplete()
        } else {
            e.onError(task.exception ?: Throwable())
        }
    }



    /**
     * Storage paths follow the Firestore layout, with each file named by its id. For example,
     * image 17 of user abc lives at users/abc/images/17.
     */
    private fun recordingsFolderReference(userId: String): StorageReference {
        return storage.reference.child("$usersPath/$userId/recordings")
    }

    private fun recordingReference(userId: String, recordingId: String): StorageReference {
        return storage.reference.child("$usersPath/$userId/recordings/$recordingId")
    }

    private fun imageReference(userId: String, imageId: String): StorageReference {
        return storage.reference.child("$usersPath/$userId/images/$imageId")
    }

    private fun imagesFolderReference(userId: String): StorageReference {
        return storage.reference.child("$usersPath/$userId/images")
    }

    /**
     * Root document for one user; every collection and metadata reference in this class hangs off
     * it.
     */
    private fun userDocumentRef(userId: String) = firestore.collection(usersPath).document(userId)

    /**
     * metadata/account under the user document, removed by deleteAccountData.
     */
    private fun accountReference(userId: String): DocumentReference {
        return userDocumentRef(userId).collection(metadataPath).document(accountPath)
    }

    /**
     * metadata/active_android_device, read by fetchDevice, written by registerDevice and deleted
     * by observeActiveDevice.
     */
    private fun activeDeviceReference(userId: String): DocumentReference {
        return userDocumentRef(userId).collection(metadataPath).document(activeDevicePath)
    }


    // TOKEN

    private fun updateTokenOnBackend(): Observable<Any> {
        // Wraps a forced ID token refresh. syncAuthData uses it only while the email is not yet
        // verified.
        if (debugLogging) Log.d(tag, "updateTokenOnBackend()")

        return Observable.create<Any> { e -> refreshIdToken(e) }
    }

    private fun refreshIdToken(e: ObservableEmitter<Any>) {
        val firebaseUser = auth.currentUser ?: return
        // Passing true skips the cached token and always asks the server for a new one.
        firebaseUser.getIdToken(true)?.addOnCompleteListener { task ->
            onTokenRefreshed(e, task)
        }
    }

    /**
     * Emits Unit on success; a failed refresh ends the stream with its exception.
     */
    private fun onTokenRefreshed(e: ObservableEmitter<Any>, task: Task<GetTokenResult>) {
        if (task.isSuccessful) {
            e.onNext(Unit)
            e.onComplete()
        } else {
            Log.e(tag, "updateTokenOnBackend:failure", task.exception)
            e.onError(task.exception ?: Throwable())
        }
    }


    // Result callback for auth operations

    interface Callback {
        /**
         * onSuccess carries no data. onError may receive null when the Task reported no exception,
         * or a message-less Exception when no user was signed in.
         */
        fun onSuccess()
        fun onError(e: Exception?)
    }
}
