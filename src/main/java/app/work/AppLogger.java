/*
 * Logging contract covering debug text, tagged durations in seconds, errors with severity, an
 * enabled check and flushing.
 */
package app.work;

public interface AppLogger {
    void logDebug(String msg);
    void logEvent(String tag, int durationSeconds);
    void logError(String message, int severity);
    boolean isEnabled();
    void flush();
}
