/*
 * Converts app models to the flat string-keyed maps written to Firestore, and turns Firestore
 * document snapshots back into those models. Each *ToMap method has a *FromSnapshot partner that
 * reads the same keys, so a field's key must change on both sides together. Reading casts values
 * directly, so a missing or mistyped required field throws, and only some fields fall back to
 * defaults. The CryptoHelper is used only when reading: it decrypts label names and note titles
 * and contents when the document carries an encryption_version.
 */
package app.account

import app.analytics.CryptoHelper
import app.model2.Category
import app.model2.DeviceInfo
import app.model2.ItemRecord
import app.model2.Note
import app.model2.PasswordItem
import app.model2.TimedItem
import com.google.firebase.firestore.DocumentSnapshot

class FirestoreMapper(private val encryptor: CryptoHelper) {

    /**
     * Key names are shared by writing and reading. Renaming one changes the stored layout, and
     * documents written under the old name no longer map.
     */
    private val keyId = "id"
    private val keyTitle = "title"
    private val keyContent = "content"
    private val keyEncryption = "encryption_version"
    private val keyLabels = "labels"
    private val keyFolderId = "folder_id"
    private val keyImages = "image_ids"
    private val keyRecordings = "recording_ids"
    private val keyDateCreated = "date_created"
    private val keyLastModified = "last_modified"
    private val keyDateDelete = "date_delete"
    private val keyColor = "color"
    private val keyDisplayType = "display_type"
    private val keyProtected = "is_selectively_protected"
    private val keyIsPinned = "is_pinned"
    private val keyName = "name"
    private val keyDeviceId = "device_id"
    private val keyLatestAppOpen = "latest_app_open"

    // Passwords
    private val keyLogin = "login"
    private val keyPassword = "password"
    private val keyType = "password_type"
    private val keySiteAddress = "site_address"
    private val keyComment = "comment"

    /**
     * Labels are stored on a note by id only, and every other ItemRecord field is dropped on
     * write.
     */
    private fun List<ItemRecord>.toLabelIds(): List<Long> = map { it.id }

    /**
     * Rebuilds placeholder labels in which only the id is meaningful. createdAt, category, name
     * and position get fixed defaults. The input is typed as Number because Firestore returns
     * stored integers as Long.
     */
    private fun List<Number>.idsToLabels() = map { ItemRecord(id = it.toLong(), createdAt = 0L, category = 0, name = "", position = 0) }

    fun deviceToMap(device: DeviceInfo): Map<String, Any?> = hashMapOf(
        keyDeviceId to device.deviceId,
        keyLastModified to device.timestamp,
        keyName to device.name
    )

    fun folderToMap(folder: TimedItem): Map<String, Any?> = hashMapOf(
        keyId to folder.id,
        keyDateCreated to folder.createdAt,
        keyLastModified to folder.updatedAt,
        keyName to folder.name
    )

    /**
     * The label's position is stored under the color key and its createdAt under last_modified.
     * labelFromSnapshot reads them back from those same keys.
     */
    fun labelToMap(label: ItemRecord): Map<String, Any?> = hashMapOf(
        keyId to label.id,
        keyLastModified to label.createdAt,
        keyName to label.name,
        keyColor to label.position
    )

    fun noteToMap(note: Note): Map<String, Any?> = hashMapOf(
        keyId to note.id,
        keyTitle to note.title,
        keyContent to note.content,
        keyLabels to note.labels.toLabelIds(),
        keyFolderId to note.folderId,
        keyDateCreated to note.createdAt,
        keyLastModified to note.lastModified,
        keyDateDelete to note.dateDelete,
        keyColor to note.color,
        keyDisplayType to note.displayType,
        keyProtected to note.isSelectiveProtection,
        keyImages to note.imageIds,
        keyRecordings to note.recordingIds,
        keyIsPinned to note.isPinned
    )

    /**
     * order is stored under color and lastUsed under folder_id, and passwordFromSnapshot mirrors
     * both.
     */
    fun passwordToMap(password: PasswordItem): Map<String, Any?> = hashMapOf(
        keyId to password.id,
        keyLogin to password.login,
        keyPassword to password.password,
        keyType to password.type,
        keyName to password.name,
        keySiteAddress to password.siteAddress,
        keyComment to password.comment,
        keyColor to password.order,
        keyFolderId to password.lastUsed,
        keyDateCreated to password.createdAt,
        keyLastModified to password.modifiedAt
    )

    /**
     * All three fields are required, and timestamp is read from last_modified.
     */
    fun deviceFromSnapshot(deviceSnapshot: DocumentSnapshot) = DeviceInfo(
        deviceId = deviceSnapshot[keyDeviceId] as String,
        timestamp = deviceSnapshot[keyLastModified] as Long,
        name = deviceSnapshot[keyName] as String
    )

    fun folderFromSnapshot(folderSnapshot: DocumentSnapshot) = TimedItem(
        id = folderSnapshot[keyId] as Long,
        name = folderSnapshot[keyName] as String,
        createdAt = folderSnapshot[keyDateCreated] as Long,
        updatedAt = folderSnapshot[keyLastModified] as Long
    )

    /**
     * category is always 1 on read. The name is decrypted only when encryption_version holds a
     * Long, and a null decryption result throws through !!. A missing color gives position 0.
     */
    fun labelFromSnapshot(labelSnapshot: DocumentSnapshot) = ItemRecord(
        id = labelSnapshot[keyId] as Long,
        createdAt = labelSnapshot[keyLastModified] as Long,
        category = 1,
        name = if ((labelSnapshot[keyEncryption] as? Long) == null) labelSnapshot[keyName] as String else encryptor.decryptString(labelSnapshot[keyName] as String)!!,
        position = (labelSnapshot[keyColor] as? Long)?.toInt() ?: 0
    )

    /**
     * Title and content follow the same encryption_version rule as label names. These fields are
     * required: id, title, content, labels, last_modified, date_delete, color, display_type and
     * is_selectively_protected. Absent optional values default to folder -1, no images or
     * recordings, created 0 and not pinned. Integers come back from Firestore as Long, so they are
     * cast to Long and then converted with toInt.
     */
    fun noteFromSnapshot(noteSnapshot: DocumentSnapshot) = Note(
        noteSnapshot[keyId] as Long,
        if ((noteSnapshot[keyEncryption] as? Long) == null) noteSnapshot[keyTitle] as String else encryptor.decryptString(noteSnapshot[keyTitle] as String)!!,
        if ((noteSnapshot[keyEncryption] as? Long) == null) noteSnapshot[keyContent] as String else encryptor.decryptString(noteSnapshot[keyContent] as String)!!,
        1,
        noteSnapshot[keyFolderId] as? Long ?: -1L,
        (noteSnapshot[keyLabels] as List<Number>).idsToLabels(),
        noteSnapshot[keyImages] as? List<String> ?: emptyList(),
        noteSnapshot[keyRecordings] as? List<String> ?: emptyList(),
        Category(id = -3L, type = 0),
        noteSnapshot[keyDateCreated] as? Long ?: 0L,
        noteSnapshot[keyLastModified] as Long,
        noteSnapshot[keyDateDelete] as Long,
        (noteSnapshot[keyColor] as Long).toInt(),
        (noteSnapshot[keyDisplayType] as Long).toInt(),
        noteSnapshot[keyProtected] as Boolean,
        noteSnapshot[keyIsPinned] as? Boolean ?: false
    )

    /**
     * Every password field is required; no value is ever decrypted here, and visibility always
     * starts cleared.
     */
    fun passwordFromSnapshot(passwordSnapshot: DocumentSnapshot) = PasswordItem(
        id = passwordSnapshot[keyId] as Long,
        login = passwordSnapshot[keyLogin] as String,
        password = passwordSnapshot[keyPassword] as String,
        type = (passwordSnapshot[keyType] as Long).toInt(),
        name = passwordSnapshot[keyName] as String,
        siteAddress = passwordSnapshot[keySiteAddress] as String,
        comment = passwordSnapshot[keyComment] as String,
        order = (passwordSnapshot[keyColor] as Long).toInt(),
        lastUsed = passwordSnapshot[keyFolderId] as Long,
        createdAt = passwordSnapshot[keyDateCreated] as Long,
        modifiedAt = passwordSnapshot[keyLastModified] as Long,
        visible = false
    )

    /**
     * Builds a one-entry map holding only latest_app_open.
     */
    fun latestAppOpenToMap(timestamp: Long): Map<String, Any?> = hashMapOf(keyLatestAppOpen to timestamp)

}
