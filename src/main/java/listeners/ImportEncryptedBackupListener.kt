package listeners

/**
 * Host of the encrypted-backup import's first screen: the password option was chosen, or the
 * import was cancelled.
 */
interface ImportEncryptedBackupListener {

    fun onPasswordOptionSelected()

    /**
     * The user left on the first screen without choosing the password option.
     */
    fun onCanceled()
}
