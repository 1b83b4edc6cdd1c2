/*
 * Events a Drive backup or restore reports to its screen, from connection and loaded contents
 * through save results and errors to restore progress and a missing backup.
 */
package ru.talrefen.protectednotes.backup;

import com.google.android.gms.drive.DriveApi;

/**
 * What a DriveBackupManager reports, on the main thread.
 */
public interface DriveBackupCallbacks {

    void onConnected();

    void onDriveContentsLoaded(DriveApi.DriveContentsResult driveContentsResult);

    void onBackupSaved(String message);

    void onBackupFailed(String message);

    void onDriveError(String message);

    void onRestoreStarted();

    void onLoadingChanged(boolean isLoaded);

    void onRestoreFinished();

    void onBackupNotFound();
}
