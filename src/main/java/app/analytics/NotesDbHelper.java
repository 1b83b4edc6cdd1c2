/*
 * Owns the app's SQLite database at schema version 16, with the tables notes, labels, folders,
 * passwords and single-row service_data. Fresh installs get the full schema in onCreate, while
 * older databases go through onUpgrade. There each column migration runs only when an existence
 * check finds the column missing, so repeating one does nothing. Outside of schema work it offers
 * query, insert, update and delete helpers keyed by _id, and maps integer sort codes to ORDER BY
 * clauses. It also stores the wrapped data key that CryptoHelper reads and writes through
 * getStoredDek and saveDek, and it moves an older key out of AppPreferences into service_data.
 */
package app.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import app.model2.Note;

public class NotesDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "TAGG : " + NotesDbHelper.class.getSimpleName();

    private final Context context;
    private final AppPreferences settings;

    public NotesDbHelper(Context context, AppPreferences settings) {
        // Raising this version number makes SQLiteOpenHelper call onUpgrade with the old number,
        // so every schema change needs a matching branch there as well as a change in onCreate.
        super(context, "notes.db", null, 16);
        this.context = context;
        this.settings = settings;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the final schema here and never run onUpgrade, so these columns must
        // match what the migrations add.
        db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "date_created INTEGER DEFAULT 0, date INTEGER, date_delete INTEGER DEFAULT 0, " +
                "note_color INTEGER DEFAULT 0, note_position INTEGER, display_type INTEGER DEFAULT 0, " +
                "selective_protection INTEGER DEFAULT 0, labels TEXT NOT NULL, folder_id INTEGER, " +
                "images TEXT, audio_files TEXT, reminder_trigger_at INTEGER DEFAULT 0, " +
                "reminder_repeat_interval INTEGER DEFAULT 0, encryption_version INTEGER DEFAULT 0, " +
                "pinned INTEGER DEFAULT 0, title TEXT, note TEXT);");
        db.execSQL("CREATE TABLE labels (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "label TEXT, label_color INTEGER DEFAULT 0, encryption_version INTEGER DEFAULT 0, " +
                "date INTEGER);");
        db.execSQL("CREATE TABLE folders(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "folder_name TEXT, date_created INTEGER, date INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS passwords(_id INTEGER, password_login TEXT, " +
                "password_password TEXT, password_type INTEGER DEFAULT 0, password_name TEXT, " +
                "password_site_address TEXT, password_comment TEXT, password_color INTEGER DEFAULT 0, " +
                "folder_id INTEGER, date_created INTEGER DEFAULT 0, date INTEGER DEFAULT 0);");
        // CHECK (_id=1) allows only one row. storeDek always writes _id 1 with REPLACE, so the
        // table holds at most one DEK.
        db.execSQL("CREATE TABLE service_data(_id INTEGER PRIMARY KEY CHECK (_id=1), " +
                "dek TEXT, password_hash TEXT, protection_type INTEGER DEFAULT -1);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The branches are independent ifs, not else-if, so older databases run every later block
        // too. Upgrading from 14 runs all column migrations and then creates service_data and
        // moves the key. Upgrading from 15 runs only the second block.
        if (oldVersion <= 14) {
            addNoteColorColumn(db);
            addNotePositionColumn(db);
            // This step must come before the label column migrations. Those check columns on the
            // labels table, which this call creates when it is missing, and a missing table would
            // make isColumnMissing's query fail.
            addLabelsColumnAndTable(db);
            addDisplayTypeColumn(db);
            addReminderColumns(db);
            addSelectiveProtectionColumn(db);
            addNotesEncryptionVersion(db);
            addLabelEncryptionColumns(db);
            addImagesColumn(db);
            addPinnedColumn(db);
            addAudioFilesColumn(db);
            addFolderSupport(db);
            addLabelColorColumn(db);
            // Uses IF NOT EXISTS, so it needs no column check and can run on a database that
            // already has the table.
            createPasswordsTable(db);
        }
        if (oldVersion <= 15) {
            // A plain CREATE TABLE, so it depends on this version check and would fail if
            // service_data already existed. It must run before migrateStoredKey, which inserts
            // into it.
            createServiceDataTable(db);
            migrateStoredKey(db);
        }
    }

    /**
     * Runs the given statements only if the column is not yet present in the table.
     */
    private boolean runMigration(SQLiteDatabase db, String tableName, String columnName, String[] sql) {
        try {
            if (isColumnMissing(db, tableName, columnName)) {
                for (String s : sql) {
                    db.execSQL(s);
                }
                return true;
            }
            return false;
        } catch (SQLException e) {
            Log.e(TAG, "Error updating database", e);
            showToast(context.getString(2131820695));
            return false;
        }
    }

    private boolean isColumnMissing(SQLiteDatabase db, String tableName, String columnName) {
        // SELECT * with LIMIT 1 yields the table's column names even when it has no rows. -1 from
        // getColumnIndex means the column is absent. A missing table throws SQLException, which
        // runMigration catches.
        Cursor newDbCursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
        boolean noFilesExist = newDbCursor.getColumnIndex(columnName) == -1;
        newDbCursor.close();
        return noFilesExist;
    }

    /**
     * Keyed only on folder_id. If that column exists, the date_created column and the folders
     * table are not created here either.
     */
    private void addFolderSupport(SQLiteDatabase db) {
        runMigration(db, "notes", "folder_id", new String[]{
                "ALTER TABLE notes ADD COLUMN folder_id INTEGER",
                "ALTER TABLE notes ADD COLUMN date_created INTEGER DEFAULT 0",
                "CREATE TABLE folders(_id INTEGER PRIMARY KEY AUTOINCREMENT, folder_name TEXT, date_created INTEGER, date INTEGER);"
        });
    }

    private void addImagesColumn(SQLiteDatabase db) {
        runMigration(db, "notes", "images", new String[]{
                "ALTER TABLE notes ADD COLUMN images TEXT"
        });
    }

    private void addAudioFilesColumn(SQLiteDatabase db) {
        runMigration(db, "notes", "audio_files", new String[]{
                "ALTER TABLE notes ADD COLUMN audio_files TEXT"
        });
    }

    private void addPinnedColumn(SQLiteDatabase db) {
        runMigration(db, "notes", "pinned", new String[]{
                "ALTER TABLE notes ADD COLUMN pinned INTEGER"
        });
    }

    private void addLabelColorColumn(SQLiteDatabase db) {
        runMigration(db, "labels", "label_color", new String[]{
                "ALTER TABLE labels ADD COLUMN label_color INTEGER DEFAULT 0"
        });
    }

    /**
     * Two separate calls, so each column is checked and added on its own.
     */
    private void addLabelEncryptionColumns(SQLiteDatabase db) {
        runMigration(db, "labels", "encryption_version", new String[]{
                "ALTER TABLE labels ADD COLUMN encryption_version INTEGER DEFAULT 0"
        });
        runMigration(db, "labels", "date", new String[]{
                "ALTER TABLE labels ADD COLUMN date INTEGER"
        });
    }

    private void addNotesEncryptionVersion(SQLiteDatabase db) {
        runMigration(db, "notes", "encryption_version", new String[]{
                "ALTER TABLE notes ADD COLUMN encryption_version INTEGER DEFAULT 0"
        });
    }

    private void addReminderColumns(SQLiteDatabase db) {
        runMigration(db, "notes", "reminder_trigger_at", new String[]{
                "ALTER TABLE notes ADD COLUMN reminder_trigger_at INTEGER DEFAULT 0",
                "ALTER TABLE notes ADD COLUMN reminder_repeat_interval INTEGER DEFAULT 0"
        });
    }

    private void addDisplayTypeColumn(SQLiteDatabase db) {
        runMigration(db, "notes", "display_type", new String[]{
                "ALTER TABLE notes ADD COLUMN display_type INTEGER DEFAULT 0"
        });
    }

    private void addSelectiveProtectionColumn(SQLiteDatabase db) {
        runMigration(db, "notes", "selective_protection", new String[]{
                "ALTER TABLE notes ADD COLUMN selective_protection INTEGER DEFAULT 0"
        });
    }

    private void addNotePositionColumn(SQLiteDatabase db) {
        runMigration(db, "notes", "note_position", new String[]{
                "ALTER TABLE notes ADD COLUMN note_position INTEGER DEFAULT 0"
        });
    }

    private void addNoteColorColumn(SQLiteDatabase db) {
        runMigration(db, "notes", "note_color", new String[]{
                "ALTER TABLE notes ADD COLUMN note_color INTEGER DEFAULT 0"
        });
    }

    /**
     * The labels table is created only when notes.labels is missing. The table created here
     * already has label_color, encryption_version and date, so the later label migrations find
     * them and do nothing.
     */
    private void addLabelsColumnAndTable(SQLiteDatabase db) {
        runMigration(db, "notes", "labels", new String[]{
                "ALTER TABLE notes ADD COLUMN labels TEXT",
                "CREATE TABLE labels (_id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, label_color INTEGER DEFAULT 0, encryption_version INTEGER DEFAULT 0, date INTEGER);"
        });
    }

    private void createPasswordsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS passwords(_id INTEGER, password_login TEXT, " +
                "password_password TEXT, password_type INTEGER DEFAULT 0, password_name TEXT, " +
                "password_site_address TEXT, password_comment TEXT, password_color INTEGER DEFAULT 0, " +
                "folder_id INTEGER, date_created INTEGER DEFAULT 0, date INTEGER DEFAULT 0);");
    }

    private void createServiceDataTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE service_data(_id INTEGER PRIMARY KEY CHECK (_id=1), " +
                "dek TEXT, password_hash TEXT, protection_type INTEGER DEFAULT -1);");
    }

    private void migrateStoredKey(SQLiteDatabase db) {
        // Null means there is no older key to move, and nothing changes.
        String oldWrappedDekBase64 = settings.getEncryptionKey();
        if (oldWrappedDekBase64 != null
                && storeDek(db, oldWrappedDekBase64)) {
            // The preference is cleared only after the row was written, so a failed insert keeps
            // the key for a later runKeyMigration.
            settings.setEncryptionKey(null);
        }
    }

    @Override
    public void close() {
        // getWritableDatabase opens the database if it is not open, and the returned database is
        // then closed.
        getWritableDatabase().close();
    }

    /**
     * Timestamp in milliseconds
     */
    public long now() {
        return System.currentTimeMillis();
    }

    /**
     * Delete all data from single table (just the rows not the table)
     */
    public void clearTable(String tableName) {
        try {
            // The table name is concatenated into the SQL, so callers pass fixed table names.
            // Errors are logged, not thrown.
            getWritableDatabase().execSQL("delete from " + tableName);
        } catch (SQLException e) {
            Log.e(TAG, "Error clearing table " + tableName, e);
        }
    }

    public boolean deleteById(String table, long id) {
        String where = "_id=" + id;
        // Returns true when at least one row was deleted. The id is a long, so the concatenated
        // clause is numeric.
        return getWritableDatabase().delete(table, where, null) >= 1;
    }

    public boolean updateById(String table, ContentValues cv, long id) {
        String[] where = {"" + id};
        // Unlike deleteById, the id is passed as a bound argument.
        return getWritableDatabase().update(table, cv, "_id=?", where) >= 1;
    }

    public boolean clearReminder(long id) {
        ContentValues cv = new ContentValues();
        // Zero is the column default, which stands for no reminder set.
        cv.put("reminder_trigger_at", 0);
        cv.put("reminder_repeat_interval", 0);
        return updateById("notes", cv, id);
    }

    public long insertNote(String tableName, ContentValues cv) {
        // New notes get position 0, below the 1-based positions from updateNotePositions, so they
        // sort first under sort code 0. This changes the caller's ContentValues.
        if (tableName.equals("notes") )
            cv.put("note_position", 0);

        // Returns the new row id, or -1 on failure.
        return getWritableDatabase().insert(tableName, null, cv);
    }

    public void updateNotePositions(List<Note> notes) {
        // Positions are 1-based list order, so the list [A, B, C] gives 1, 2, 3. Each note is a
        // separate update, and ids with no row change nothing.
        for (int i = 0; i < notes.size(); i++) {
            String[] where = {"" + notes.get(i).getId()};
            ContentValues cv = new ContentValues();
            cv.put("note_position", i + 1);
            getWritableDatabase().update("notes", cv, "_id=?", where);
        }
    }

    public Cursor queryNotes(String where, int sortType) {
        String order = noteSortOrder(sortType);
        // where is raw SQL with no bound arguments, and null returns every row. An unknown
        // sortType throws from noteSortOrder.
        return getWritableDatabase().query("notes", null, where, null, null, null, order);
    }

    public Cursor queryLabels(String where) {
        return getWritableDatabase().query("labels", null, where, null, null, null, "label ASC");
    }

    public Cursor queryPasswords(String where, int sortType) {
        String order = passwordSortOrder(sortType);
        return getWritableDatabase().query("passwords", null, where, null, null, null, order);
    }

    /**
     * The sort codes 1, 5, 6, 7 and 8 mean the same order for passwords, folders and notes. Any
     * other code, for example 0 or 2, falls to password_name ASC.
     */
    private String passwordSortOrder(int sortType) {
        String order;
        switch (sortType) {
            default:
                order = "password_name ASC";
                break;
            case 6:
                order = "password_name DESC";
                break;
            case 7:
                order = "date ASC";
                break;
            case 1:
                order = "date DESC";
                break;
            case 8:
                order = "date_created ASC";
                break;
            case 5:
                order = "date_created DESC";
                break;
        }
        return order;
    }

    /**
     * Unlike the password and folder mappings, an unmapped code such as 9 throws
     * IllegalArgumentException here.
     */
    private String noteSortOrder(int sortType) {
        String order;
        switch (sortType) {
            case 0:
                order = "note_position ASC";
                break;
            case 1:
                order = "date DESC";
                break;
            case 2:
                order = "title ASC";
                break;
            case 6:
                order = "title DESC";
                break;
            case 8:
                order = "date_created ASC";
                break;
            case 5:
                order = "date_created DESC";
                break;
            case 7:
                order = "date ASC";
                break;
            case 3:
                order = "date_delete DESC";
                break;
            case 4:
                order = "reminder_trigger_at ASC";
                break;
            default:
                throw new IllegalArgumentException("Notes: incorrect sort type = " + sortType);
        }
        return order;
    }

    public Cursor queryFolders(String where, int sortType) {
        String order = folderSortOrder(sortType);
        return getWritableDatabase().query("folders", null, where, null, null, null, order);
    }

    /**
     * Same mapping as for passwords, with folder_name as the name column. Unknown codes sort by
     * name ascending.
     */
    private String folderSortOrder(int sortType) {
        String order;
        switch (sortType) {
            default:
                order = "folder_name ASC";
                break;
            case 6:
                order = "folder_name DESC";
                break;
            case 7:
                order = "date ASC";
                break;
            case 1:
                order = "date DESC";
                break;
            case 8:
                order = "date_created ASC";
                break;
            case 5:
                order = "date_created DESC";
                break;
        }
        return order;
    }

    /**
     * REPLACE on the fixed _id 1 overwrites any previous DEK. insertWithOnConflict returns -1 on
     * failure, which becomes false.
     */
    private boolean storeDek(SQLiteDatabase db, String dek) {
        ContentValues cv = new ContentValues();
        cv.put("_id", 1);
        cv.put("dek", dek);
        return db.insertWithOnConflict("service_data", null,
                cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public String getStoredDek() {
        Cursor cursor = getWritableDatabase().query(
                "service_data",
                null,
                "_id = ?",
                new String[]{"1"},
                null, null, null
        );
        // Returns null when row 1 is missing. If the row exists with a NULL dek, getString also
        // returns null, and CryptoHelper treats both cases as having no key.
        if (cursor.moveToFirst()) {
            String dek = cursor.getString(
                    cursor.getColumnIndexOrThrow("dek"));
            cursor.close();
            return dek;
        }
        cursor.close();
        return null;
    }

    private void showToast(String text) {
        // Toast.makeText throws on a thread without a Looper, so failures here are only logged and
        // do not abort the migration.
        try {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Error showing toast", e);
        }
    }

    public boolean saveDek(String dek) {
        // CryptoHelper's storeWrappedDek writes the wrapped key through this method.
        return storeDek(getWritableDatabase(), dek);
    }

    public void runKeyMigration() {
        // Reruns the move of the key from preferences outside onUpgrade, for example after the
        // attempt there failed to insert.
        migrateStoredKey(getWritableDatabase());
    }
}
