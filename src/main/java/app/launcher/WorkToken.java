package app.launcher;

/**
 * Identifies one run of a piece of work.
 */
public interface WorkToken {
}
