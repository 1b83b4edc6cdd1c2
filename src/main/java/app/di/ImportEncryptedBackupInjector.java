/*
 * Fills the injected fields of an already created ImportEncryptedBackupActivity.
 */
package app.di;

import ru.talrefen.protectednotes.module.pref_account.import_decrypted.ImportEncryptedBackupActivity;

public interface ImportEncryptedBackupInjector {
    void inject(ImportEncryptedBackupActivity importEncryptedBackupActivity);
}
