package ru.talrefen.protectednotes.backup;

import android.content.Context;

import com.google.android.gms.drive.DriveApi;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Saves the notes database as a file of the app folder on Google Drive, off the main thread, and
 * reports the result through the callbacks on the main thread. Nothing is saved while Drive is
 * disabled in the backup preferences.
 */
public class DriveBackupManager {

    private static final String DATABASE = "notes.db";

    private final Context context;
    private final BackupPreferences backupPreferences;
    private final DriveBackupCallbacks callbacks;
    private Disposable backup;

    public DriveBackupManager(Context context, BackupPreferences backupPreferences, DriveBackupCallbacks callbacks) {
        this.context = context;
        this.backupPreferences = backupPreferences;
        this.callbacks = callbacks;
    }

    /**
     * When Drive is disabled, only onDriveError is called and no work starts.
     */
    public void startBackup() {
        if (backupPreferences.isDriveDisabled()) {
            callbacks.onDriveError("Google Drive is disabled");
            return;
        }
        // Kept so disconnect can dispose it; another start replaces the reference. The work runs
        // on the io scheduler and the callbacks run on the main thread.
        backup = Single.fromCallable(this::saveDatabase)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callbacks::onBackupSaved, error -> callbacks.onBackupFailed(String.valueOf(error.getMessage())));
    }

    /** Stops a backup that is still running; its callbacks are not called. */
    public void disconnect() {
        if (backup != null) backup.dispose();
    }

    private String saveDatabase() throws Exception {
        DriveApi.DriveContentsResult contents = DriveApi.newDriveContents();
        // A missing database file throws here, and the error reaches onBackupFailed.
        try (InputStream in = new FileInputStream(context.getDatabasePath(DATABASE));
             OutputStream out = contents.getOutputStream()) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at the end of the file.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        // The try block has already closed both streams before the commit.
        contents.commit(DATABASE);
        // This name becomes the message that onBackupSaved receives.
        return DATABASE;
    }
}
