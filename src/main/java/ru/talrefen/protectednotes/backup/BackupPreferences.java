package ru.talrefen.protectednotes.backup;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The state of the Google Drive backup, in its own preferences file.
 */
public class BackupPreferences {

    /**
     * The name of its own preferences file, apart from the app's other preferences.
     */
    private static final String PREFERENCES = "backup_preferences";
    private static final String LAST_DRIVE_BACKUP = "last_drive_backup";
    private static final String DRIVE_DISABLED = "drive_disabled";
    private static final String RESAVE_DONE = "resave_done";

    private final SharedPreferences preferences;

    public BackupPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** A backup was saved to Drive now. */
    public void setBackupDone() {
        // The time in milliseconds; a stored zero is read as no backup by isDriveAvailable.
        preferences.edit().putLong(LAST_DRIVE_BACKUP, System.currentTimeMillis()).apply();
    }

    /** True once a backup has been saved to Drive. */
    public boolean isDriveAvailable() {
        return preferences.getLong(LAST_DRIVE_BACKUP, 0) != 0;
    }

    /**
     * False until disableDrive is called; nothing in this class sets it back.
     */
    public boolean isDriveDisabled() {
        return preferences.getBoolean(DRIVE_DISABLED, false);
    }

    /** No more Drive backups are made. */
    public void disableDrive() {
        preferences.edit().putBoolean(DRIVE_DISABLED, true).apply();
    }

    /** The notes and labels were saved again. */
    public void markResaveDone() {
        preferences.edit().putBoolean(RESAVE_DONE, true).apply();
    }
}
