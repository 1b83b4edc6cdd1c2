/*
 * Wraps a LockImpl as a three-argument Kotlin function whose calls go to LockImpl.unlockHandler
 * with the held impl and the second and third arguments.
 */
package app.sync;

import kotlin.jvm.functions.Function3;

public final class LockInvoker implements Function3 {
    public LockInvoker(LockImpl impl) {
        this.impl = impl;
    }

    public Object invoke(Object p1, Object p2, Object p3) {
        return LockImpl.unlockHandler(impl, null, p2, p3);
    }

    public final LockImpl impl;
}
