package random.concurrent

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

import random.core.RandomProvider

/**
 * Provides a Random from the ThreadLocalRandom.
 */
class ConcurrentRandom : RandomProvider() {

    override fun random(): Random = ThreadLocalRandom.current()
}
