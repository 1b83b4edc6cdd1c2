/*
 * Dispatches lifecycle events to a LifecycleRegistry by posting each one at the front of the
 * current thread's handler queue. Before a new event is queued, any earlier event still waiting
 * runs synchronously, so events reach the registry in call order. Both b() and e() send ON_START.
 */
package androidx.lifecycle

import android.os.Handler
import androidx.lifecycle.Lifecycle.Event

open class F_2(provider: LifecycleOwner) {
    private val a: LifecycleRegistry = LifecycleRegistry(provider)
    private val b: Handler = Handler()
    private var c: a_2? = null

    // Runs the still pending event first, then queues the new one at the front of the handler queue.
    private fun f(event: Event) {
        if (c != null) {
            c!!.run()
        }
        c = a_2(a, event)
        b.postAtFrontOfQueue((c)!!)
    }

    open fun c() {
        f(Event.ON_CREATE)
    }

    open fun b() {
        f(Event.ON_START)
    }

    open fun e() {
        f(Event.ON_START)
    }

    open fun d() {
        f(Event.ON_STOP)
        // This second call runs ON_STOP at once, before ON_DESTROY is queued.
        f(Event.ON_DESTROY)
    }

    open fun a(): Lifecycle {
        return a
    }

    internal class a_2(
        registry: LifecycleRegistry, event: Event
    ) : Runnable {
        private val a: LifecycleRegistry = registry
        private val b: Event = event
        /**
         * Keeps the event from being delivered twice when it runs both directly and from the
         * queue.
         */
        private var c = false
        override fun run() {
            if (!c) {
                a.handleLifecycleEvent(b)
                c = true
            }
        }
    }
}
