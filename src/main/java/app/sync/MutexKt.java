/*
 * Factory for Mutex instances backed by LockImpl, plus the shared no-owner marker.
 */
package app.sync;

import kotlinx.coroutines.internal.Symbol;

public abstract class MutexKt {
    private static final Symbol noOwner = new Symbol("NO_OWNER");
    private static final Symbol alreadyLockedByOwner = new Symbol("ALREADY_LOCKED_BY_OWNER");

    static public Mutex createMutex$default(boolean z, int i, Object o) {
        // Bit 1 of i means locked was omitted, so the mutex starts unlocked.
        if ((i & 1) != 0) z = false;
        return createMutex(z);
    }

    public static final Mutex createMutex(boolean locked) {
        return new LockImpl(locked);
    }

    public static final Symbol getNoOwner() {
        return noOwner;
    }

}
