package random.core

import java.util.Random

/**
 * A RandomGenerator whose bits come from the java.util.Random that [random] gives.
 */
abstract class RandomProvider : RandomGenerator() {

    /**
     * Called again on every nextBits; 8 bits are the top 8 of one nextInt.
     */
    abstract fun random(): Random

    // The upper bits of the next int; asking for 0 bits gives 0.
    override fun nextBits(bits: Int): Int = random().nextInt().ushr(32 - bits) and (-bits).shr(31)
}
