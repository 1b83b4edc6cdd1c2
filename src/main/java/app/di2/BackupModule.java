package app.di2;

/**
 * Holds no bindings; used only as the key type for the pattern screen's injector.
 */
public class BackupModule {

    /**
     * Holds no state, so any instance is equal in effect to any other.
     */
    public BackupModule() {
    }
}
