/*
 * Splits the pairs into two parallel float lists, so index i of each comes from the same pair.
 * Both directions use one interpolate helper with the two lists swapped.
 */
package app.shape

import androidx.collection.MutableFloatList
import app.util2.Match

/**
 * Maps values between the inputs and outputs given by the pairs, in both directions.
 */
internal class FloatMapping(vararg mappings: Match<Float, Float>) {
    private val inputs = MutableFloatList(mappings.size)
    private val outputs = MutableFloatList(mappings.size)

    init {
        for (i in mappings.indices) {
            inputs.add(mappings[i].first)
            outputs.add(mappings[i].second)
        }
        // Each list is validated on its own once all pairs are added.
        validate(inputs)
        validate(outputs)
    }

    fun interpolate(x: Float) = interpolate(inputs, outputs, x)

    fun inverseInterpolate(x: Float) = interpolate(outputs, inputs, x)

    companion object {
        // Both pairs map a value to itself.
        val Identity = FloatMapping(
            Match(0f, 0f),
            Match(0.5f, 0.5f)
        )
    }
}
