/*
 * Stores notes, labels, folders and password entries in a database through NotesDbHelper and turns
 * cursor rows back into model objects. Text fields are encrypted with CryptoHelper on write and
 * decrypted on read. Note labels, image names and recording names are kept as JSON strings in
 * their rows. Trashing a note only sets date_delete to a non-zero time, so active-note queries
 * filter on date_delete = 0 and deleteExpiredNotes later removes old trashed rows for good. Image
 * and audio files are deleted only when no other note still refers to the same file name.
 */
package app.analytics;

import app.attrs.LanguageConfig;
import app.model2.Category;
import app.model2.ItemRecord;
import app.model2.Note;
import app.model2.PasswordItem;
import app.model2.TimedItem;
import app.util.AudioHelper;
import app.util.EncryptedImageRepository;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteRepository {

    /**
     * Log tag used by the JSON helpers and deleteExpiredNotes when they log a caught exception.
     */
    private static final String TAG = "TAGG : " + NoteRepository.class.getSimpleName();


    private final AppPreferences preferences;
    private final CryptoHelper crypto;
    private final EncryptedImageRepository fileStorage;
    private final AudioHelper attachmentStorage;
    /**
     * Used only by saveNote, which reports through it each time a note row is inserted instead of
     * updated.
     */
    private final EventTracker widgetUpdater;
    private final NotesDbHelper database;
    /**
     * Passed as the selection argument wherever every row of a table is wanted, as in getAllNotes,
     * getFolders and getIds.
     */
    public static final String NO_SELECTION = null;

    public NoteRepository(
            NotesDbHelper notesDbHelper,
            AppPreferences appPreferences,
            CryptoHelper CryptoHelper,
            EncryptedImageRepository EncryptedImageRepository,
            AudioHelper AudioHelper,
            EventTracker eventTracker
    ) {
        this.database = notesDbHelper;
        this.preferences = appPreferences;
        this.crypto = CryptoHelper;
        this.fileStorage = EncryptedImageRepository;
        this.attachmentStorage = AudioHelper;
        this.widgetUpdater = eventTracker;
    }


    /**
     * Sorts the given list in place and returns that same list; String.compareTo is
     * case-sensitive, so every uppercase letter sorts before lowercase, and every title must be
     * non-null.
     */
    private List sortNotesByTitleAsc(List<Note> notes) {
        Collections.sort(notes, (a, b) -> a.getTitle().compareTo(b.getTitle()));
        return notes;
    }

    private List sortNotesByTitleDesc(List<Note> notes) {
        Collections.sort(notes, (a, b) -> b.getTitle().compareTo(a.getTitle()));
        return notes;
    }

    private List sortFoldersByNameAsc(List<TimedItem> folders) {
        Collections.sort(folders, (a, b) -> a.getName().compareTo(b.getName()));
        return folders;
    }

    private List sortFoldersByNameDesc(List<TimedItem> folders) {
        Collections.sort(folders, (a, b) -> b.getName().compareTo(a.getName()));
        return folders;
    }

    /**
     * Reads only rows with date_delete = 0, so trashed notes are left out. Sort order 2 re-sorts
     * by title ascending and 6 by title descending; any other value keeps the order the query
     * returned. For example, order 6 with titles "a", "B", "c" gives "c", "a", "B".
     */
    private List getActiveNotes(int sortOrder) {
        Cursor cursor = database.queryNotes("date_delete = 0", sortOrder);
        List notes = readNotes(cursor);
        return sortOrder != 2 ? sortOrder != 6 ? notes : sortNotesByTitleDesc(notes) : sortNotesByTitleAsc(notes);
    }

    private List sortLabelsByName(List<ItemRecord> labels) {
        Collections.sort(labels, (a, b) -> a.getName().compareTo(b.getName()));
        return labels;
    }

    private List sortPasswordsByNameAsc(List<PasswordItem> passwords) {
        Collections.sort(passwords, (a, b) -> a.getName().compareTo(b.getName()));
        return passwords;
    }

    private List sortPasswordsByNameDesc(List<PasswordItem> passwords) {
        Collections.sort(passwords, (a, b) -> b.getName().compareTo(a.getName()));
        return passwords;
    }

    /**
     * For example, a note trashed at time T counts as expired once the current time passes T +
     * cacheDuration; at exactly T + cacheDuration it is not yet expired.
     */
    private boolean isExpired(long time) {
        return System.currentTimeMillis() - time > LanguageConfig.cacheDuration;
    }

    /**
     * Sort order 1 is passed because only the count matters here. In fake password mode, notes
     * with selective protection are left out of the count. Each call runs a full note query and a
     * full label query, so reading n folders repeats this work n times.
     */
    private int countNotesInFolder(long folderId) {
        List notes = getActiveNotes(1);
        int count = 0;
        for (Note note : (List<Note>) notes) {
            if (note.getFolderId() == folderId && (!preferences.isInFakePasswordMode() || !note.isSelectiveProtection())) {
                count++;
            }
        }
        return count;
    }


    /**
     * Labels are loaded once, so every row resolves its label ids against the same list. The
     * cursor is closed before returning, so the caller must not read it afterwards. An empty
     * cursor gives an empty list.
     */
    private List readNotes(Cursor cursor) {
        List notes;
        List labels = getLabels();
        notes = new ArrayList();
        cursor.moveToFirst();
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            Note note = cursorToNote(cursor, labels);
            notes.add(note);
        }
        cursor.close();
        return notes;
    }

    /**
     * A stored colour of 0 is read back as -1; every other value passes through unchanged.
     */
    private int normalizeColor(int color) {
        return color != 0 ? color : -1;
    }

    /**
     * Each name in the images directory also has its preview file removed by deleteNoteFiles.
     */
    private void clearAllImages() {
        for (String s : (List<String>) listImageFiles()) {
            deleteNoteFiles(s);
        }
    }

    /**
     * A note counts as empty only when both title and content are empty and it has neither images
     * nor recordings.
     */
    private boolean isEmptyNote(Note note) {
        boolean blank = true;
        if (!TextUtils.isEmpty(note.getTitle()) || !TextUtils.isEmpty(note.getContent()) || note.hasImages() || note.hasRecordings())
            return false;
        return blank;
    }

    private void clearAllAudio() {
        for (String file : (List<String>) listAudioFiles()) {
            deleteAttachmentFile(file);
        }
    }

    /**
     * Expects an object such as {"Labels":[5,9]} and returns the labels from the given list whose
     * ids match, in the order the ids appear. An id with no matching label is dropped. Malformed
     * JSON stops parsing and returns whatever matched before the error, and an empty or null
     * string returns an empty list.
     */
    private List parseLabels(String string, List labels) {
        List result = new ArrayList();
        if (TextUtils.isEmpty(string)) return result;
        try {
            JSONArray ids = new JSONObject(string).optJSONArray("Labels");
            if (ids == null) return result;
            for (int i = 0; i < ids.length(); i++) {
                long id = ids.getLong(i);
                for (ItemRecord label : (List<ItemRecord>) labels) {
                    if (label.getId() == id) {
                        result.add(label);
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Reads the string array stored under key. A null or empty string, a missing or empty array,
     * or malformed JSON all give an empty list, and only the last case is logged.
     */
    private List jsonToList(String json, String key) {
        List list = new ArrayList();
        if (TextUtils.isEmpty(json))
            return list;

        try {
            JSONObject object = new JSONObject(json);
            JSONArray array = object.optJSONArray(key);
            if (array == null || array.length() == 0)
                return new ArrayList<>();
            list = new ArrayList(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error converting " + key + " json to list", e);
            return new ArrayList<>();
        }
        return list;
    }

    /**
     * For example, key "image_ids" with values ["a","b"] gives {"image_ids":["a","b"]}. A
     * JSONException is logged and yields an empty string.
     */
    private String listToJson(String key, List values) {
        try {
            JSONObject obj = new JSONObject();
            JSONArray array = new JSONArray(values);
            obj.put(key, array);
            return obj.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Error converting " + key + " list to json", e);
            return "";
        }
    }

    /**
     * Writes the format parseLabels reads back: only the label ids, under "Labels". For example,
     * labels with ids 5 and 9 give {"Labels":[5,9]}.
     */
    private String labelsToJson(List labels) {
        JSONArray array = new JSONArray();
        ItemRecord label;
        for (Object item : labels) {
            label = (ItemRecord) item;
            array.put(label.getId());
        }
        JSONObject object = new JSONObject();
        try {
            object.put("Labels", array);
            return object.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Only the folder name is encrypted; the id and both timestamps are stored as plain numbers.
     */
    private ContentValues folderValues(TimedItem folder) {
        ContentValues args = new ContentValues();
        args.put("_id", folder.getId());
        args.put("folder_name", crypto.encryptString(folder.getName()));
        args.put("date_created", folder.getCreatedAt());
        args.put("date", folder.getUpdatedAt());
        return args;
    }

    /**
     * encryption_version is always written as 1, so getLabels decrypts every label saved through
     * here. The caller supplies the date, and the label_color column takes the value of
     * getPosition.
     */
    private ContentValues labelValues(ItemRecord label, long date) {
        ContentValues args = new ContentValues();
        args.put("_id", label.getId());
        args.put("date", date);
        args.put("encryption_version", 1);
        args.put("label", crypto.encryptString(label.getName()));
        args.put("label_color", label.getPosition());
        return args;
    }

    /**
     * No _id is put here; saveNote and insertNoteWithId add it when they insert. Title and content
     * are encrypted, while labels, images and recordings are written as JSON strings.
     */
    private ContentValues noteValues(Note note) {
        ContentValues args = new ContentValues();
        args.put("date_created", note.getCreatedAt());
        args.put("date", note.getLastModified());
        args.put("title", crypto.encryptString(note.getTitle()));
        args.put("note", crypto.encryptString(note.getContent()));
        args.put("encryption_version", 1);
        args.put("note_color", note.getColor());
        args.put("date_delete", note.getDateDelete());
        args.put("labels", labelsToJson(note.getLabels()));
        args.put("folder_id", note.getFolderId());
        args.put("images", listToJson("image_ids", note.getImageIds()));
        args.put("audio_files", listToJson("image_ids", note.getRecordingIds()));
        long triggerAt = note.getReminder().getId();
        // A reminder id of -3 leaves reminder_trigger_at out of the values, so an update keeps the
        // value already stored in that column.
        if (triggerAt != -3) {
            args.put("reminder_trigger_at", triggerAt);
        }
        args.put("reminder_repeat_interval", note.getReminder().getType());
        args.put("display_type", note.getDisplayType());
        // Booleans are stored as 1 or 0; cursorToNote reads them back by comparing with 1.
        args.put("selective_protection", note.isSelectiveProtection() ? 1 : 0);
        args.put("pinned", note.isPinned() ? 1 : 0);
        return args;
    }

    private ContentValues passwordValues(PasswordItem password) {
        ContentValues args = new ContentValues();
        args.put("_id", password.getId());
        args.put("password_login", crypto.encryptString(password.getLogin()));
        args.put("password_password", crypto.encryptString(password.getPassword()));
        args.put("password_type", password.getType());
        args.put("password_name", crypto.encryptString(password.getName()));
        args.put("password_site_address", crypto.encryptString(password.getSiteAddress()));
        args.put("password_comment", crypto.encryptString(password.getComment()));
        args.put("password_color", password.getOrder());
        args.put("folder_id", password.getLastUsed());
        args.put("date_created", password.getCreatedAt());
        args.put("date", password.getModifiedAt());
        return args;
    }

    /**
     * The note count is not a stored column; it is recomputed from the active notes each time a
     * folder row is read.
     */
    private TimedItem cursorToFolder(Cursor cursorFolder) {
        long id = cursorFolder.getLong(cursorFolder.getColumnIndexOrThrow("_id"));
        String string = crypto.decryptString(cursorFolder.getString(cursorFolder.getColumnIndexOrThrow("folder_name")));
        long created = cursorFolder.getLong(cursorFolder.getColumnIndexOrThrow("date_created"));
        long modified = cursorFolder.getLong(cursorFolder.getColumnIndexOrThrow("date"));
        int count = countNotesInFolder(id);
        return new TimedItem(id, string, created, modified, count);
    }

    /**
     * Reads every column by name, so column order in the query does not matter. The reminder is
     * rebuilt from the trigger time and repeat interval, and the colour goes through
     * normalizeColor.
     */
    private Note cursorToNote(Cursor cursor, List labels) {
        Note note = new Note(
                cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                crypto.decryptString(cursor.getString(cursor.getColumnIndexOrThrow("title"))),
                crypto.decryptString(cursor.getString(cursor.getColumnIndexOrThrow("note"))),
                cursor.getInt(cursor.getColumnIndexOrThrow("encryption_version")),
                cursor.getLong(cursor.getColumnIndexOrThrow("folder_id")),
                parseLabels(cursor.getString(cursor.getColumnIndexOrThrow("labels")), labels),
                jsonToList(cursor.getString(cursor.getColumnIndexOrThrow("images")), "image_ids"),
                jsonToList(cursor.getString(cursor.getColumnIndexOrThrow("audio_files")), "image_ids"),
                new Category(
                        cursor.getLong(cursor.getColumnIndexOrThrow("reminder_trigger_at")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("reminder_repeat_interval"))
                ),
                cursor.getLong(cursor.getColumnIndexOrThrow("date_created")),
                cursor.getLong(cursor.getColumnIndexOrThrow("date")),
                cursor.getLong(cursor.getColumnIndexOrThrow("date_delete")),
                normalizeColor(cursor.getInt(cursor.getColumnIndexOrThrow("note_color"))),
                cursor.getInt(cursor.getColumnIndexOrThrow("display_type")),
                cursor.getInt(cursor.getColumnIndexOrThrow("selective_protection")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("pinned")) == 1
        );
        return note;
    }

    /**
     * Every text field is decrypted. The last constructor argument is always false for rows read
     * here.
     */
    private PasswordItem cursorToPassword(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String login = crypto.decryptString(cursor.getString(cursor.getColumnIndexOrThrow("password_login")));
        String password = crypto.decryptString(cursor.getString(cursor.getColumnIndexOrThrow("password_password")));
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("password_type"));
        String name = crypto.decryptString(cursor.getString(cursor.getColumnIndexOrThrow("password_name")));
        String address = crypto.decryptString(cursor.getString(cursor.getColumnIndexOrThrow("password_site_address")));
        String comment = crypto.decryptString(cursor.getString(cursor.getColumnIndexOrThrow("password_comment")));
        int color = cursor.getInt(cursor.getColumnIndexOrThrow("password_color"));
        long folderId = cursor.getLong(cursor.getColumnIndexOrThrow("folder_id"));
        long created = cursor.getLong(cursor.getColumnIndexOrThrow("date_created"));
        long modified = cursor.getLong(cursor.getColumnIndexOrThrow("date"));

        return new PasswordItem(
                id,
                login,
                password,
                type,
                name,
                address,
                comment,
                color,
                folderId,
                created,
                modified,
                false
        );
    }

    /**
     * Returns -1 when the note was never stored and -2 after deleting its stored row. saveNote
     * returns these values in place of an id, and getNoteById treats both as a request for a new
     * Note.
     */
    private int discardEmptyNote(Note note) {
        if (note.isNew()) {
            return -1;
        }
        database.deleteById("notes", note.getId());
        return -2;
    }

    public void deleteFolder(TimedItem folder) {
        database.deleteById("folders", folder.getId());
    }

    /**
     * Setting date_delete back to 0 makes getActiveNotes include the note again. Only date_delete,
     * date, folder_id and, when z is true, pinned (reset to 0) are written; the in-memory note is
     * updated to match.
     */
    public Note onRestore(Note note, boolean z) {
        ContentValues args = new ContentValues();
        long currentTimeMillis = System.currentTimeMillis();
        note.setDateDelete(0);
        note.setLastModified(currentTimeMillis);
        args.put("date_delete", 0);
        args.put("date", currentTimeMillis);
        args.put("folder_id", note.getFolderId());
        if (z) {
            args.put("pinned", 0);
        }
        database.updateById("notes", args, note.getId());
        return note;
    }

    /**
     * Removes both the image file and its preview for the same name; a file that does not exist is
     * skipped.
     */
    public void deleteNoteFiles(String str) {
        File imageFile = fileStorage.getImageFile(str);
        if (imageFile.exists()) {
            imageFile.delete();
        }
        File previewFile = fileStorage.getPreviewFile(str);
        if (previewFile.exists()) {
            previewFile.delete();
        }
    }

    public void deleteNotesBatch(List notesToDelete) {
        database.updateNotePositions(notesToDelete);
    }

    public void deleteLabel(ItemRecord issue) {
        database.deleteById("labels", issue.getId());
    }

    /**
     * Only the SHA-1 hash in Base64 is saved, never the value itself; null clears the stored hash.
     */
    public void saveMasterPassword(String value) {
        String prefsKey;
        if (value == null) {
            prefsKey = null;
        } else {
            prefsKey = crypto.sha1Base64(value);
        }
        preferences.setPasswordHash(prefsKey);
    }

    public boolean deleteNote(Note note) {
        return database.deleteById("notes", note.getId());
    }

    /**
     * Writes through setProtectionType; getStoredCount reads the same preference back.
     */
    public void setSortOrder(int order) {
        preferences.setProtectionType(order);
    }

    /**
     * Each attachment is checked with onItemDeleted before the row is deleted, so this note still
     * counts as one reference; a file is deleted only when no other note names it. The result is
     * the result of deleting the row, whatever happened to the files.
     */
    public boolean deleteNoteWithFiles(Note note) {
        if (note.hasImages()) {
            for (String s : (List<String>) note.getImageIds()) {
                if (onItemDeleted(s, true)) {
                    deleteNoteFiles(s);
                }
            }
        }
        if (note.hasRecordings()) {
            for (String file2 : (List<String>) note.getRecordingIds()) {
                if (onItemDeleted(file2, false)) {
                    deleteAttachmentFile(file2);
                }
            }
        }
        return deleteNote(note);
    }

    /**
     * Keeps going after a failed deletion. It returns true only if every note was deleted, and
     * true for an empty list.
     */
    public boolean deleteNotes(List notes) {
        List errorList = new ArrayList();
        for (Object obj : notes) {
            Note note = (Note) obj;
            if (!deleteNoteWithFiles(note)) {
                errorList.add(note);
            }
        }
        return errorList.size() == 0;
    }

    public void deletePassword(long j) {
        database.deleteById("passwords", j);
    }

    public void deleteAttachmentFile(String str) {
        attachmentStorage.deleteRecording(str);
    }

    /**
     * A null folder returns every active note. Filtering happens after sorting, so the chosen
     * order is kept.
     */
    public List getNotesByFolder(TimedItem folder, int i) {
        if (folder == null)
            return getActiveNotes(i);
        List notes = getActiveNotes(i);
        List filtered = new ArrayList();
        for (Note note : (List<Note>) notes) {
            if (note.isInFolder(folder)) {
                filtered.add(note);
            }
        }
        return filtered;
    }

    /**
     * A null label returns every active note, in the same order as the filtered case.
     */
    public List getNotesByLabel(ItemRecord label, int i) {
        if (label == null)
            return getActiveNotes(i);
        List notes = getActiveNotes(i);
        List filtered = new ArrayList();
        for (Note note : (List<Note>) notes) {
            if (note.hasLabel(label)) {
                filtered.add(note);
            }
        }
        return filtered;
    }

    /**
     * No selection is applied, so trashed notes are included.
     */
    public List<Note> getAllNotes() {
        Cursor cursor = database.queryNotes(NO_SELECTION, 0);
        return readNotes(cursor);
    }

    public int countAllNotes() {
        Cursor cursor = database.queryNotes(NO_SELECTION, 0);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void updateFolder(TimedItem folder) {
        ContentValues contentValues = folderValues(folder);
        database.updateById("folders", contentValues, folder.getId());
    }

    /**
     * null, 0 and -1 return null without a query. If several rows matched, the last one read would
     * be returned.
     */
    public TimedItem getFolderById(Long l) {
        TimedItem folder = null;
        if (l == null || l == 0 || l == -1) {
            return folder;
        }
        Cursor cursor = database.queryFolders("_id = " + l, 1);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            folder = cursorToFolder(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return folder;
    }

    public void updatePassword(PasswordItem issue) {
        ContentValues values = passwordValues(issue);
        database.updateById("passwords", values, issue.getId());
    }

    /**
     * Uses the same order rules as getActiveNotes: 2 sorts names ascending, 6 descending, and
     * other values keep the query order.
     */
    public List getFolders(int i) {
        Cursor cursor = database.queryFolders(NO_SELECTION, i);
        List folders = new ArrayList();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            folders.add(cursorToFolder(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return i != 2 ? i != 6 ? folders : sortFoldersByNameDesc(folders) : sortFoldersByNameAsc(folders);
    }

    public int countFolders() {
        Cursor cursor = database.queryFolders(NO_SELECTION, 1);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * 2 selects labels, 3 folders and 4 passwords; any other value selects all notes, trashed ones
     * included. Only the _id column is read.
     */
    public List<Long> getIds(int i) {
        Cursor cursor;
        List ids = new ArrayList();
        switch (i) {
            case 2:
                cursor = database.queryLabels(NO_SELECTION);
                break;
            case 3:
                cursor = database.queryFolders(NO_SELECTION, 1);
                break;
            case 4:
                cursor = database.queryPasswords(NO_SELECTION, 2);
                break;
            default:
                cursor = database.queryNotes(NO_SELECTION, 0);
                break;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ids.add(Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
            cursor.moveToNext();
        }
        cursor.close();
        return ids;
    }

    /**
     * Rows with encryption_version 0 hold the label text as stored, and any other version is
     * decrypted. The result is always sorted by name.
     */
    public List getLabels() {
        Cursor cursor = database.queryLabels(NO_SELECTION);
        List labels = new ArrayList();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
            int encryptionVersion = cursor.getInt(cursor.getColumnIndexOrThrow("encryption_version"));
            String decryptedText;
            if (encryptionVersion == 0)
                decryptedText = cursor.getString(cursor.getColumnIndexOrThrow("label"));
            else
                decryptedText = crypto.decryptString(cursor.getString(cursor.getColumnIndexOrThrow("label")));
            int labelColor = cursor.getInt(cursor.getColumnIndexOrThrow("label_color"));
            labels.add(new ItemRecord(id, date, encryptionVersion, decryptedText, labelColor));
            cursor.moveToNext();
        }
        cursor.close();
        return sortLabelsByName(labels);
    }

    public int countLabels() {
        Cursor cursor = database.queryLabels(NO_SELECTION);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int countAllAttachments() {
        return countImageFiles() + countAudioFiles();
    }

    /**
     * Counts every entry in the images directory, preview files included if they are kept there.
     */
    public int countImageFiles() {
        return fileStorage.getImagesDir().list().length;
    }

    public List<String> listImageFiles() {
        return Arrays.asList(fileStorage.getImagesDir().list());
    }

    public List<String> listAudioFiles() {
        return Arrays.asList(attachmentStorage.getRecordingsDir().list());
    }

    public int countAudioFiles() {
        return attachmentStorage.getRecordingsCount();
    }

    /**
     * -1 and -2, the values returned by discardEmptyNote, give a new Note without querying. An id
     * with no row also gives a new Note.
     */
    public Note getNoteById(long l) {
        if (l == -1 || l == -2) {
            return new Note();
        }
        Cursor cursor = database.queryNotes("_id = " + l, 0);
        List notes = readNotes(cursor);
        return notes.size() == 0 ? new Note() : (Note) notes.get(0);
    }

    /**
     * Returns null when no row has this id.
     */
    public PasswordItem getPasswordById(long l) {
        Cursor cursor = database.queryPasswords("_id = " + l, 2);
        cursor.moveToFirst();
        PasswordItem password = null;
        while (!cursor.isAfterLast()) {
            password = cursorToPassword(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return password;
    }

    /**
     * Uses the same order rules as getFolders: 2 ascending by name, 6 descending, others
     * unchanged.
     */
    public List getPasswords(int i) {
        Cursor cursor = database.queryPasswords(NO_SELECTION, i);
        List passwords = new ArrayList();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            passwords.add(cursorToPassword(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return i != 2 ? i != 6 ? passwords : sortPasswordsByNameDesc(passwords) : sortPasswordsByNameAsc(passwords);
    }

    public int getStoredCount() {
        return preferences.getProtectionType();
    }

    /**
     * Trashed notes drop out here because overrideNote sets reminder_trigger_at to 0 when it
     * trashes a note.
     */
    public List getNotesWithReminders() {
        Cursor cursor = database.queryNotes("reminder_trigger_at <> 0", 4);
        return readNotes(cursor);
    }

    public List getTrashedNotes() {
        Cursor cursor = database.queryNotes("date_delete <> 0", 3);
        return readNotes(cursor);
    }

    /**
     * Uses the label's own creation time as its date, whereas saveLabel stamps the current time.
     */
    public void insertLabel(ItemRecord issue) {
        database.insertNote("labels", labelValues(issue, issue.getCreatedAt()));
    }

    public void insertFolder(TimedItem folder) {
        database.insertNote("folders", folderValues(folder));
    }

    /**
     * Keeps the note's existing id, unlike saveNote, which inserts with the current time as the
     * id.
     */
    public void insertNoteWithId(Note note) {
        ContentValues args = noteValues(note);
        args.put("_id", note.getId());
        database.insertNote("notes", args);
    }

    public void insertPassword(PasswordItem issue) {
        database.insertNote("passwords", passwordValues(issue));
    }

    /**
     * A new label gets its id from database.now(), which is written back to the label before it is
     * returned.
     */
    public ItemRecord saveLabel(ItemRecord issue) {
        ContentValues values = labelValues(issue, System.currentTimeMillis());
        if (issue.isNew()) {
            long id = database.now();
            values.put("_id", id);
            database.insertNote("labels", values);
            issue.setId(id);
        } else {
            database.updateById("labels", values, issue.getId());
        }
        return issue;
    }

    public TimedItem createFolder(String str) {
        long currentTimeMillis = System.currentTimeMillis();
        TimedItem folder = new TimedItem(database.now(), str, currentTimeMillis, currentTimeMillis, 0);
        ContentValues values = folderValues(folder);
        database.insertNote("folders", values);
        return folder;
    }

    /**
     * An empty note is never saved; the -1 or -2 code from discardEmptyNote is returned instead.
     * Otherwise an update is tried first, and only when no row was updated is the note inserted.
     * Before inserting, it reports the new note and passes the current active notes to
     * updateNotePositions; the new _id is the current time in milliseconds, and insertNote's
     * result is returned.
     */
    public long saveNote(Note note) {
        if (isEmptyNote(note)) {
            return (long) discardEmptyNote(note);
        }
        ContentValues values = noteValues(note);
        if (database.updateById("notes", values, note.getId())) {
            return note.getId();
        } else {
            widgetUpdater.logNewNoteCreated();
            database.updateNotePositions(getActiveNotes(0));
            values.put("_id", System.currentTimeMillis());
            return database.insertNote("notes", values);
        }
    }

    /**
     * For a new entry, both timestamps are overwritten with the current time whatever the object
     * held, and the new id is written back to it.
     */
    public long savePassword(PasswordItem issue) {
        ContentValues values = passwordValues(issue);
        if (issue.isNew()) {
            long id = database.now();
            values.put("_id", id);
            values.put("date_created", System.currentTimeMillis());
            values.put("date", System.currentTimeMillis());
            database.insertNote("passwords", values);
            issue.setId(id);
        } else {
            database.updateById("passwords", values, issue.getId());
        }
        return issue.getId();
    }

    /**
     * Both limits compare the combined count of image and audio files: 10000 here, 40 in
     * isStorageNearlyFull.
     */
    public boolean isStorageFull() {
        return countAllAttachments() >= 10000;
    }

    /**
     * Database tables are cleared before the image and audio files are deleted.
     */
    public void clearAllData() {
        database.clearTable("notes");
        database.clearTable("labels");
        database.clearTable("folders");
        database.clearTable("passwords");
        clearAllImages();
        clearAllAudio();
    }

    public boolean isStorageNearlyFull() {
        return countAllAttachments() >= 40;
    }

    /**
     * Trashes every active note in the folder and returns those notes. A null folder trashes every
     * active note.
     */
    public List moveToTrashByFolder(TimedItem folder) {
        List notes = getNotesByFolder(folder, 0);
        for (Object obj : notes) {
            Note note = (Note) obj;
            overrideNote(note);
        }
        return notes;
    }

    /**
     * Trashing also clears the reminder: date_delete and date get the current time, and both
     * reminder columns are set to 0, in the database and in the note.
     */
    public Note overrideNote(Note note) {
        long currentTimeMillis = System.currentTimeMillis();
        note.setDateDelete(currentTimeMillis);
        note.setLastModified(currentTimeMillis);
        note.setReminder(new Category(0, 0));
        ContentValues args = new ContentValues();
        args.put("date_delete", currentTimeMillis);
        args.put("date", currentTimeMillis);
        args.put("reminder_trigger_at", 0);
        args.put("reminder_repeat_interval", 0);
        database.updateById("notes", args, note.getId());
        return note;
    }

    /**
     * Counts references to the file name across all notes, trashed ones included; deleted selects
     * image names when true and recording names when false. For example, if two notes both list
     * image "x", the count is 2 and false is returned, so the file is kept.
     */
    public boolean onItemDeleted(String str, boolean deleted) {
        List<Note> notes;
        int count = 0;
        notes = getAllNotes();
        for (Object obj : notes) {
            Note note = (Note) obj;
            for (String s : (List<String>) (deleted
                    ? note.getImageIds() :
                    note.getRecordingIds())) {
                if (str.equals(s)) {
                    count = count + 1;
                }
            }
        }
        return count <= 1;
    }

    /**
     * Trashed notes older than cacheDuration are deleted along with their unshared files, and the
     * deleted notes are returned. An IllegalStateException is logged and gives an empty list.
     */
    public List deleteExpiredNotes() {
        try {
            List expired = new ArrayList();
            Cursor cursor = database.queryNotes("date_delete <> 0", 0);
            List notes = readNotes(cursor);
            Iterator iterator = notes.iterator();
            while (iterator.hasNext()) {
                Note note = (Note) iterator.next();
                if (isExpired(note.getDateDelete())) {
                    deleteNoteWithFiles(note);
                    expired.add(note);
                }
            }
            cursor.close();
            return expired;
        } catch (IllegalStateException e) {
            Log.e(TAG, "deleteExpiredNotes: ", e);
            return new ArrayList<>();
        }
    }

    public boolean clearReminder(long j) {
        return database.clearReminder(j);
    }

}
