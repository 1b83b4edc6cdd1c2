package app.work;

/**
 * An interface for time.
 */
public interface Clock {
    /**
     * @return Current time in milliseconds (unix epoch). See {@link System#currentTimeMillis()}.
     */
    long currentTimeMillis();
}
