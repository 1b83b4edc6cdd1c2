/*
 * Gives each thread its own java.util.Random, created lazily on that thread's first call to
 * random().
 */
package random.core

import java.util.Random

/**
 * Provides a Random per thread.
 */
class PerThreadRandom : RandomProvider() {

    private val holder = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun random(): Random = holder.get()

}
