/*
 * Runs one Google Drive backup as a started service and stops itself when it ends.
 * startInBackground launches it, and onCreate injects BackupPreferences through the app component.
 * onCreate then builds a DriveBackupManager whose callbacks report the outcome, and onStartCommand
 * begins the backup. A saved, failed or Drive-error callback goes to finishBackup, which marks
 * success in the preferences, disconnects and calls stopSelf. Injection must come before the
 * manager is built, because the manager is given the injected preferences.
 */
package ru.talrefen.protectednotes.module.pref_backup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.drive.DriveApi;

import javax.inject.Inject;

import ru.talrefen.protectednotes.NotepadApp;
import ru.talrefen.protectednotes.di.module.PrefBackupModule;
import ru.talrefen.protectednotes.backup.DriveBackupCallbacks;
import ru.talrefen.protectednotes.backup.DriveBackupManager;
import ru.talrefen.protectednotes.backup.BackupPreferences;

public class BackupService extends Service {

    private static final String logTag = "TAGG : " + BackupService.class.getSimpleName();

    @Inject
    BackupPreferences backupPreferences;

    private DriveBackupManager driveBackup;

    public static void startInBackground(Context context) {
        try {
            // startService can throw IllegalStateException when the app may not start services
            // from the background; the request is then only logged and no backup runs.
            context.startService(new Intent(context, BackupService.class));
        } catch (IllegalStateException e) {
            Log.e(logTag, "Can not start BackupService in background");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only driven through
        // startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((NotepadApp) getApplication()).getAppComponent().prefBackupInjector(new PrefBackupModule()).inject(this);

        // Only the saved, failed and Drive-error callbacks end the service; the connection,
        // contents, restore and loading callbacks do nothing here.
        driveBackup = new DriveBackupManager(this, backupPreferences, new DriveBackupCallbacks() {
            @Override
            public void onConnected() {

            }

            @Override
            public void onDriveContentsLoaded(DriveApi.DriveContentsResult driveContentsResult) {

            }

            @Override
            public void onBackupSaved(String message) {
                finishBackup(true);
            }

            @Override
            public void onBackupFailed(String message) {
                finishBackup(false);
            }

            @Override
            public void onDriveError(String message) {
                finishBackup(false);
            }

            @Override
            public void onRestoreStarted() {

            }

            @Override
            public void onLoadingChanged(boolean isLoaded) {

            }

            @Override
            public void onRestoreFinished() {

            }

            @Override
            public void onBackupNotFound() {

            }
        });

        Log.i(logTag, "onCreate()");
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command calls startBackup again on the same manager, even if an earlier
        // backup is still running.
        driveBackup.startBackup();
        // START_NOT_STICKY means a process killed mid-backup is not restarted until something
        // calls startService again.
        return START_NOT_STICKY;
    }

    // Records a successful backup, releases the Drive connection and stops the service
    private void finishBackup(boolean success) {
        if (success) {
            // Only a successful backup is recorded; on failure the preferences stay as they were.
            backupPreferences.setBackupDone();
        }
        driveBackup.disconnect();
        Log.d(logTag, "Backup success = " + success + ", STOP service");
        stopSelf();
    }
}
