/*
 * Adds a suppressed exception to a Throwable through an addSuppressed method found by reflection
 * when the nested object is first used. createStrategy supplies a new PerThreadRandom by default,
 * and subclasses may override both methods.
 */
package app.throwable

import java.lang.reflect.Method
import random.core.PerThreadRandom
import random.core.RandomGenerator

abstract class ThrowableSuppressor {
    /**
     * If the lookup found no matching method, the safe call skips the invoke and nothing is
     * recorded.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressMethods
            .addSuppressedMethod
            ?.invoke(cause, exception)
    }

    open fun createStrategy(): RandomGenerator = PerThreadRandom()

    // Throwable's suppression methods, looked up by reflection
    private object SuppressMethods {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            addSuppressedMethod = methods.firstOrNull {
                it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
            }
            getSuppressedMethod = methods.firstOrNull { it.name == "getSuppressed" }
        }
    }
}
