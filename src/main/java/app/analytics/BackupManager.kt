/*
 * Writes the app's notes, labels, folders and passwords to a JSON backup file in the cache
 * directory, and parses such JSON back into a BackupData that restoreBackup saves to the
 * repository and uploads through BackendInteractor. Export goes through collectBackupData, then
 * toJson with the per-type helpers, then createBackupFile. Import goes through readFileContent,
 * then importFromString with the parse helpers. The key constants and field names are shared by
 * writer and reader, so renaming one stops older files from reading back. backup_version decides
 * whether text is decrypted with the given iv and whether protection settings are read.
 */
package app.analytics

import android.content.Context
import android.net.Uri
import android.util.Log
import app.account.BackendInteractor
import app.model2.Category
import app.model2.ItemRecord
import app.model2.Note
import app.model2.PasswordItem
import app.model2.TimedItem
import ru.talrefen.protectednotes.R
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackupManager(
    private val context: Context,
    private val localCache: NoteRepository,
    private val backendInteractor: BackendInteractor,
    private val prefManager: AppPreferences,
    private val encryptor: CryptoHelper
) {
    private val tag = "TAGG : " + BackupManager::class.java.simpleName
    /**
     * Written as backup_version on every export. On import only version 1 turns on decryption and
     * the protection fields, so files from this writer are read as plain text.
     */
    private val version = 2
    private val notesKey = "notes"
    private val labelsKey = "labels"
    private val foldersKey = "folders"
    private val passwordsKey = "passwords"
    private val backupVersionKey = "backup_version"
    private val passwordHashKey = "password_hash"
    private val protectionTypeKey = "protection_type"
    
    /**
     * Holds collected or parsed backup contents. For any file whose version isn't 1,
     * protectionType is -1 and passwordHash is null.
     */
    class BackupData(
        val notes: List<Note>,
        val labels: List<ItemRecord>,
        val folders: List<TimedItem>,
        val passwords: List<PasswordItem>,
        val passwordHash: String?,
        val protectionType: Int,
        val version: Int
    ) {
        /**
         * True only for a non-empty hash together with protection type 0, 1 or 2. For example, a
         * version 2 import (hash null, type -1) gives false.
         */
        fun hasPasswordHash(): Boolean {
            return passwordHash?.isNotEmpty() == true && isValidProtectionType()
        }

        /**
         * Matches the -1 that getProtectionType returns for every version other than 1.
         */
        fun isProtectionNone(): Boolean {
            return protectionType == -1
        }

        private fun isValidProtectionType(): Boolean {
            return protectionType == 0 || protectionType == 1 || protectionType == 2
        }
    }

    /**
     * Each label becomes one object, with position stored under label_color. parseLabels reads
     * label_color back into position, defaulting to 0.
     */
    private fun labelsToJson(labels: List<ItemRecord>): JSONArray {
        val jsonArray = JSONArray()
        for (label in labels) {
            val jsonObject = JSONObject()
            jsonObject.put("_id", label.id)
            jsonObject.put("label", label.name)
            jsonObject.put("date", label.createdAt)
            jsonObject.put("label_color", label.position)
            jsonArray.put(jsonObject)
        }
        return jsonArray
    }

    private fun foldersToJson(folders: List<TimedItem>): JSONArray {
        val jsonArray = JSONArray()
        for (folder in folders) {
            val jsonObject = JSONObject()
            jsonObject.put("_id", folder.id)
            jsonObject.put("folder_name", folder.name)
            jsonObject.put("date_created", folder.createdAt)
            jsonObject.put("date", folder.updatedAt)
            jsonArray.put(jsonObject)
        }
        return jsonArray
    }

    /**
     * These keys must match parsePasswords, which reads every one of them with a required getter,
     * so a missing key fails the whole import. lastUsed is stored under folder_id and read back
     * into lastUsed.
     */
    private fun passwordsToJson(passwords: List<PasswordItem>): JSONArray {
        val jsonArray = JSONArray()
        for (password in passwords) {
            val jsonObject = JSONObject()
            jsonObject.put("_id", password.id)
            jsonObject.put("password_login", password.login)
            jsonObject.put("password_password", password.password)
            jsonObject.put("password_type", password.type)
            jsonObject.put("password_name", password.name)
            jsonObject.put("password_site_address", password.siteAddress)
            jsonObject.put("password_comment", password.comment)
            jsonObject.put("password_color", password.order)
            jsonObject.put("folder_id", password.lastUsed)
            jsonObject.put("date_created", password.createdAt)
            jsonObject.put("date", password.modifiedAt)
            jsonArray.put(jsonObject)
        }
        return jsonArray
    }

    /**
     * Nests each note's labels through labelsToJson. The reminder is split into its id and type,
     * which parseNotes rebuilds into a Category.
     */
    private fun notesToJson(notes: List<Note>): JSONArray {
        val jsonArray = JSONArray()
        for (note in notes) {
            val jsonObject = JSONObject()
            jsonObject.put("_id", note.id)
            jsonObject.put("title", note.title)
            jsonObject.put("note", note.content)
            jsonObject.put("labels", labelsToJson(note.labels))
            jsonObject.put("folder_id", note.folderId)
            jsonObject.put("date_created", note.createdAt)
            jsonObject.put("date", note.lastModified)
            jsonObject.put("date_delete", note.dateDelete)
            jsonObject.put("note_color", note.color)
            jsonObject.put("reminder_trigger_at", note.reminder.id)
            jsonObject.put("reminder_repeat_interval", note.reminder.type)
            jsonObject.put("display_type", note.displayType)
            jsonObject.put("selective_protection", note.isSelectiveProtection)
            jsonArray.put(jsonObject)
        }
        return jsonArray
    }

    /**
     * Gathers everything to export from the repository and preferences, and stamps the current
     * format version.
     */
    private fun collectBackupData(): BackupData {
        val notes = localCache.allNotes as List<Note>
        val labels = localCache.labels as List<ItemRecord>
        val folders = localCache.getFolders(1) as List<TimedItem>
        val passwords = localCache.getPasswords(2) as List<PasswordItem>
        val passwordHash = prefManager.passwordHash
        val protectionType = prefManager.protectionType
        
        return BackupData(
            notes = notes,
            labels = labels,
            folders = folders,
            passwords = passwords,
            passwordHash = passwordHash,
            protectionType = protectionType,
            version = version
        )
    }

    /**
     * Returns null on JSONException, and exportToFile turns that into a null result. passwordHash
     * and protectionType are not written, so a file from this method reads back with hash null and
     * type -1.
     */
    private fun toJson(backupData: BackupData): JSONObject? {
        return try {
            val result = JSONObject()
            result.put(notesKey, notesToJson(backupData.notes))
            result.put(labelsKey, labelsToJson(backupData.labels))
            result.put(foldersKey, foldersToJson(backupData.folders))
            result.put(passwordsKey, passwordsToJson(backupData.passwords))
            result.put(backupVersionKey, backupData.version)
            result
        } catch (e: JSONException) {
            Log.e(tag, "Error exporting backup data to JSONObject: ${e.message}")
            null
        }
    }

    @Throws(IOException::class)
    private fun createBackupFile(): File {
        // The stamp is time of day only, to the second. Two exports in the same second resolve to
        // the same name, so the existing file is reused and then overwritten.
        val timeStamp = SimpleDateFormat("HH-mm-ss", Locale.getDefault()).format(Date())
        val fileName = context.getString(R.string.text_notes_demo, timeStamp) + "pnb"
        val file = File(context.cacheDir, fileName)
        if (!file.exists()) {
            file.createNewFile()
        }

        return file
    }

    /**
     * Returns the written file, or null when JSON building fails or any IOException occurs. The
     * file sits in cacheDir, where the system may remove it later.
     */
    fun exportToFile(): File? {
        return try {
            val backupData = collectBackupData()
            val jsonObject = toJson(backupData) ?: return null
            val jsonString = jsonObject.toString()
            val file = createBackupFile()
            // FileOutputStream truncates an existing file, so a reused name holds only the new
            // backup.
            val outputStreamWriter = OutputStreamWriter(FileOutputStream(file))
            outputStreamWriter.write(jsonString)
            outputStreamWriter.close()
            file
        } catch (e: IOException) {
            Log.e(tag, "IOException while creating TXT: ${e.message}")
            null
        }
    }

    /**
     * Returns null on IOException. Lines are joined without separators. JSONObject.toString writes
     * everything on one line with newlines inside strings escaped, so exported files read back
     * unchanged.
     */
    private fun readFileContent(uri: Uri): String? {
        return try {
            val stringBuilder = StringBuilder()
            val reader = BufferedReader(
                InputStreamReader(context.contentResolver.openInputStream(uri))
            )
            var line: String?
            while ((reader.readLine().also { line = it }) != null) {
                stringBuilder.append(line)
            }
            reader.close()
            stringBuilder.toString()
        } catch (e: IOException) {
            Log.e(tag, "Error parsing file: ${e.message}")
            null
        }
    }

    /**
     * In version 1 files, label names are encrypted and are decrypted with iv; other versions take
     * the text as is. category is always 0, and a missing date or label_color becomes 0. A missing
     * _id or label throws and aborts the import.
     */
    private fun parseLabels(array: JSONArray, iv: ByteArray?, version: Int): List<ItemRecord> {
        val labels = ArrayList<ItemRecord>()
        
        for (i in 0 until array.length()) {
            val jObject = array.getJSONObject(i)
            val id = jObject.getLong("_id")
            val date = jObject.optLong("date")
            val label = if (version == 1) {
                encryptor.decryptWithKey(jObject.getString("label"), iv)
            } else {
                jObject.getString("label")
            }
            val labelColor = jObject.optInt("label_color", 0)
            labels.add(
                ItemRecord(id = id, createdAt = date, category = 0, name = label, position = labelColor)
            )
        }
        return labels
    }

    private fun getTitle(version: Int, iv: ByteArray?, jObject: JSONObject): String {
        return if (version == 1) {
            val title = jObject.optString("title") ?: ""
            encryptor.decryptWithKey(title, iv)
        } else {
            jObject.optString("title") ?: ""
        }
    }

    private fun getNote(version: Int, iv: ByteArray?, jObject: JSONObject): String {
        return if (version == 1) {
            val text = jObject.optString("note") ?: ""
            encryptor.decryptWithKey(text, iv)
        } else {
            jObject.optString("note") ?: ""
        }
    }

    /**
     * Only version 1 files carry protection fields. A missing password_hash there gives an empty
     * string from optString, which hasPasswordHash treats as no hash.
     */
    private fun getPasswordHash(version: Int, jObject: JSONObject): String? {
        return if (version == 1) jObject.optString(passwordHashKey) else null
    }

    /**
     * For version 1 the key is required, so a version 1 file without protection_type fails the
     * whole import. Other versions get -1.
     */
    private fun getProtectionType(version: Int, jObject: JSONObject): Int {
        return if (version == 1) jObject.getInt(protectionTypeKey) else -1
    }

    /**
     * Keys read with optX have fallbacks: folder_id -1, reminder_repeat_interval 0, and
     * date_created the current time. Every other key is required, and a missing one throws
     * JSONException out through importFromString. Labels nested in each note go through
     * parseLabels, so they are decrypted the same way as top-level labels.
     */
    private fun parseNotes(array: JSONArray, iv: ByteArray?, version: Int): MutableList<Note> {
        val notes = ArrayList<Note>()
        
        for (i in 0 until array.length()) {
            val jObject = array.getJSONObject(i)
            val id = jObject.getLong("_id")
            val title = getTitle(version, iv, jObject)
            val text = getNote(version, iv, jObject)
            val folderId = jObject.optLong("folder_id", -1)
            val labelArray = jObject.getJSONArray("labels")
            val labels = parseLabels(labelArray, iv, version)
            val reminderId = jObject.getLong("reminder_trigger_at")
            val reminderType = jObject.optInt("reminder_repeat_interval")
            val reminder = Category(id = reminderId, type = reminderType)
            val createdAt = jObject.optLong("date_created", System.currentTimeMillis())
            val date = jObject.getLong("date")
            val deleteDate = jObject.getLong("date_delete")
            val noteColor = jObject.getInt("note_color")
            val displayType = jObject.getInt("display_type")
            val selectiveProtection = jObject.getBoolean("selective_protection")
            
            val note = Note(
                id,
                title,
                text,
                0,
                folderId,
                labels,
                emptyList(),
                emptyList(),
                reminder,
                createdAt,
                date,
                deleteDate,
                noteColor,
                displayType,
                selectiveProtection,
                false
            )
            notes.add(note)
        }
        return notes
    }

    /**
     * folders is optional at the top level, so a backup without it yields an empty list. Inside
     * each entry every key is required.
     */
    private fun parseFolders(array: JSONArray?): List<TimedItem> {
        if (array == null) return emptyList()
        
        val folders = ArrayList<TimedItem>()
        for (i in 0 until array.length()) {
            val jObject = array.getJSONObject(i)
            val id = jObject.getLong("_id")
            val name = jObject.getString("folder_name")
            val createdAt = jObject.getLong("date_created")
            val updatedAt = jObject.getLong("date")
            folders.add(TimedItem(id, name, createdAt, updatedAt))
        }
        return folders
    }

    private fun parsePasswords(array: JSONArray?): List<PasswordItem> {
        if (array == null) return emptyList()
        
        val passwords = ArrayList<PasswordItem>()
        for (i in 0 until array.length()) {
            val jObject = array.getJSONObject(i)
            val id = jObject.getLong("_id")
            val login = jObject.getString("password_login")
            val password = jObject.getString("password_password")
            val type = jObject.getInt("password_type")
            val name = jObject.getString("password_name")
            val siteAddress = jObject.getString("password_site_address")
            val comment = jObject.getString("password_comment")
            val order = jObject.getInt("password_color")
            val lastUsed = jObject.getLong("folder_id")
            val createdAt = jObject.getLong("date_created")
            val modifiedAt = jObject.getLong("date")
            passwords.add(
                PasswordItem(id, login, password, type, name, siteAddress, comment, order, lastUsed, createdAt, modifiedAt, false)
            )
        }
        return passwords
    }

    /**
     * Returns null when the file can't be read or its content can't be parsed.
     */
    fun importFromUri(fileUri: Uri, iv: ByteArray?): BackupData? {
        val content = readFileContent(fileUri) ?: return null
        return importFromString(content, iv)
    }

    /**
     * version is read first because it decides decryption for every later step. notes, labels and
     * backup_version are required, while folders and passwords fall back to empty lists. Any
     * JSONException, including one from a single malformed entry, discards the whole backup and
     * returns null.
     */
    fun importFromString(stringData: String, iv: ByteArray?): BackupData? {
        return try {
            val jsonObject = JSONObject(stringData)
            val version = jsonObject.getInt(backupVersionKey)
            val notesArray = jsonObject.getJSONArray(notesKey)
            val notes = parseNotes(notesArray, iv, version)
            val labelsArray = jsonObject.getJSONArray(labelsKey)
            val labels = parseLabels(labelsArray, iv, version)
            val foldersArray = jsonObject.optJSONArray(foldersKey)
            val folders = parseFolders(foldersArray)
            val passwordsArray = jsonObject.optJSONArray(passwordsKey)
            val passwords = parsePasswords(passwordsArray)
            val protectionType = getProtectionType(version, jsonObject)
            val passwordHash = getPasswordHash(version, jsonObject)

            BackupData(
                notes = notes,
                labels = labels,
                folders = folders,
                passwords = passwords,
                passwordHash = passwordHash,
                protectionType = protectionType,
                version = version
            )
        } catch (e: JSONException) {
            Log.e(tag, "Error parsing file ${e.message}")
            null
        }
    }

    /**
     * Saves each item locally, then uploads it, in the order notes, labels, folders, passwords.
     * Nothing is caught here, so an exception stops the restore partway, with earlier items
     * already saved and uploaded.
     */
    fun restoreBackup(backupData: BackupData) {
        for (note in backupData.notes) {
            // The id from the file is cleared before saving, and saveNote's returned id is set on
            // the note before upload. Labels, folders and passwords below are passed on with the
            // ids read from the file.
            note.clearId()
            val noteId = localCache.saveNote(note)
            note.id = noteId
            backendInteractor.uploadNote(note)
        }
        for (label in backupData.labels) {
            localCache.insertLabel(label)
            backendInteractor.uploadLabel(label)
        }
        for (folder in backupData.folders) {
            localCache.insertFolder(folder)
            backendInteractor.uploadFolder(folder)
        }
        for (password in backupData.passwords) {
            localCache.insertPassword(password)
            backendInteractor.uploadPassword(password)
        }
    }
}
