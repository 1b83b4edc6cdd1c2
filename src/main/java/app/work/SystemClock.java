package app.work;

/** A {@link Clock} that uses {@link System#currentTimeMillis()}. */
public class SystemClock implements Clock {
    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
