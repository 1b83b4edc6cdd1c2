/*
 * Contract for handing off a Runnable, either directly or after a delay in milliseconds.
 */
package app.work;

public interface TaskScheduler {
    public void execute(Runnable runnable);

    public void schedule(long delayMillis, Runnable runnable);
}
