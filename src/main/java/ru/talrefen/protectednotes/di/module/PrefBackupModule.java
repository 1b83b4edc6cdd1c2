/*
 * Builds a new BackupPreferences from the given context on each call, with nothing cached.
 */
package ru.talrefen.protectednotes.di.module;

import android.content.Context;

import ru.talrefen.protectednotes.backup.BackupPreferences;

/**
 * Supplies the Drive backup service's preferences.
 */
public class PrefBackupModule {

    public BackupPreferences provideBackupPreferences(Context context) {
        return new BackupPreferences(context);
    }
}
