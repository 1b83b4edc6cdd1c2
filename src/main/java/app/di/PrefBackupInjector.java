package app.di;

import ru.talrefen.protectednotes.module.pref_backup.BackupService;

/**
 * Child injector for the Drive backup service, built with a PrefBackupModule.
 */
public interface PrefBackupInjector {

    /**
     * Sets the service's injected members; call it before the service uses them.
     */
    void inject(BackupService backupService);
}
