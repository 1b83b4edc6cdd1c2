/*
 * Lock interface with an optional owner object, offering try, suspending lock, state query and
 * unlock. MutexDefaults supplies the default-argument forms of tryLock and unlock.
 */
package app.sync;

import kotlin.coroutines.Continuation;

public interface Mutex {
    boolean tryLock(Object owner);

    Object lock(Object owner, Continuation $completion);

    boolean isLocked();

    void unlock(Object owner);

    public static abstract class MutexDefaults {

        public static boolean tryLock(Mutex mutex, Object owner, int defaultFlags, Object unused) {
            if (unused != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");

            // Bit 1 of defaultFlags means the caller left owner out, so owner becomes null; a
            // non-null last argument is rejected.
            if ((defaultFlags & 1) != 0) owner = null;
            return mutex.tryLock(owner);
        }

        public static void unlock(Mutex mutex, Object owner, int defaultFlags, Object unused) {
            if (unused != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");

            if ((defaultFlags & 1) != 0) owner = null;
            mutex.unlock(owner);
        }
    }
}
