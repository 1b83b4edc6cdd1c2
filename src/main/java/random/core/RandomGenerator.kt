package random.core

import java.io.Serializable

import app.compat2.SdkVersionChooser

/**
 * Source of random bits. The companion delegates to the platform default generator.
 */
abstract class RandomGenerator {

    abstract fun nextBits(bits: Int): Int

    /**
     * The companion is itself a RandomGenerator, so it can be used directly wherever a generator
     * is expected.
     */
    companion object : RandomGenerator(), Serializable {
        /**
         * Created once when the companion is first loaded and shared by every caller.
         */
        private val DefaultGenerator: RandomGenerator = SdkVersionChooser().createStrategy()

        override fun nextBits(bits: Int): Int = DefaultGenerator.nextBits(bits)
    }
}
