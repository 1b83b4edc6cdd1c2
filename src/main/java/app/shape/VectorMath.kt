/*
 * Float helpers for 2D geometry: angles, lengths, normalising, rotation about a centre, wrapping
 * values into a range, interpolation and a ternary search. Vectors are passed and returned as
 * single Long values, and their components are read back with PackedPoint.x and PackedPoint.y.
 */
package app.shape

import androidx.collection.h_2
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal object VectorMath {

    /**
     * Default centre for rotateBy, so that by default the result is taken relative to the origin.
     */
    private val zero: Long = h_2.b(0f, 0f)

    val FLOAT_PI: Float = PI.toFloat()

    val TAU: Float = 2 * PI.toFloat()

    fun fromAngle(angle: Float): Long {
        val angleDouble = angle.toDouble()
        val x = cos(angleDouble).toFloat()
        val y = sin(angleDouble).toFloat()
        return h_2.b(x, y)
    }

    fun normalize(x: Float, y: Float): Long {
        val d = length(x, y)
        // A zero-length vector fails here with IllegalArgumentException, and so does a NaN length,
        // because the comparison is false.
        require(d > 0) { "Required distance greater than zero" }
        return h_2.b(x / d, y / d)
    }

    fun square(distance: Float): Float = distance * distance

    fun length(x: Float, y: Float): Float {
        return sqrt(x * x + y * y)
    }

    /**
     * Turns (x, y) into (-y, x), a quarter turn counterclockwise when y points up; for example,
     * (1, 0) becomes (0, 1).
     */
    fun perpendicular(vector: Long): Long {
        return h_2.b(-PackedPoint.y(vector), PackedPoint.x(vector))
    }

    /**
     * Gives the point at distance radius along angle from center; radius 2, angle PI/2 and center
     * (1, 1) give about (1, 3).
     */
    fun rotateBy(radius: Float, angle: Float, center: Long = zero): Long {
        val direction = fromAngle(angle)
        val scaled = PackedPoint.scale(direction, radius)
        return h_2.b(PackedPoint.x(scaled) + PackedPoint.x(center), PackedPoint.y(scaled) + PackedPoint.y(center))
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so the modulus is added and the % is applied
     * again; -1 with modulus 360 gives -1, then 359, then 359.
     */
    fun positiveMod(value: Float, modulus: Float): Float {
        return ((value % modulus) + modulus) % modulus
    }

    fun lengthSquared(x: Float, y: Float): Float {
        return (x * x) + (y * y)
    }

    // Angle of the vector, mapped into [0, TAU)
    fun normalizedAngle(x: Float, y: Float): Float {
        // atan2 returns values in (-PI, PI], so negative angles gain TAU; -PI/2 becomes 3PI/2.
        val angle = atan2(y, x)
        return (angle + TAU) % TAU
    }

    /**
     * Finds the minimum of a function that falls and then rises on [start, end]. Each pass keeps
     * two thirds of the interval, and the loop stops once the width is at most eps, so eps must be
     * positive. The midpoint of the last interval is returned.
     */
    fun ternarySearch(
        start: Float,
        end: Float,
        eps: Float,
        fx: ScalarFunction,
    ): Float {
        var left = start
        var right = end
        while (right - left > eps) {
            val leftMid = (2 * left + right) / 3
            val rightMid = (2 * right + left) / 3
            // If f(leftMid) < f(rightMid), the minimum cannot lie beyond rightMid, so the right
            // third is dropped; on a tie, the left third is dropped.
            if (fx.evaluate(leftMid) < fx.evaluate(rightMid)) {
                right = rightMid
            } else {
                left = leftMid
            }
        }
        return (left + right) / 2
    }

    /**
     * tLeft 0 gives left and 1 gives right; lerp(2, 6, 0.25) is 3.
     */
    fun lerp(left: Float, right: Float, tLeft: Float): Float {
        return left * (1 - tLeft) + right * tLeft
    }

}
