package app.launcher;

/**
 * Acts on the work of a token; reason says why.
 */
public interface TaskLauncher {
    /**
     * This interface defines no reason values; the caller chooses them.
     */
    void launch(WorkToken token, int reason);
}
