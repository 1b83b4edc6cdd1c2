/*
 * Sets BackupService's backupPreferences field from outside the class, so code in this package can
 * hand the service its preferences.
 */
package ru.talrefen.protectednotes.module.pref_backup;

import ru.talrefen.protectednotes.backup.BackupPreferences;

/**
 * Static setter for BackupService's package-private injected field.
 */
public abstract class BackupServiceInjector {

    public static void injectBackupPreferences(BackupService service, BackupPreferences backupPreferences) {
        service.backupPreferences = backupPreferences;
    }
}
