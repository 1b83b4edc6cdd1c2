package app.shape

import kotlin.math.abs

/**
 * Point Distance Feature is used to add a point origin to the Feature interface implementation.
 * So that any Feature entity from the perspective of this point could
 * calculate its location.
 */
/**
 * Note on implementing angle and distance measurement
 * To measure any angle we must use Point as a baseline,
 * so an angle between this Point and current point on Feature,
 *
 * To measure distance we build a vector from the point to the
 * point on the feature. Then we find the angle between vectors
 * from pole to two points on the feature
 */
internal class PointDistanceFeature(
    private val originX: Float,
    private val originY: Float
) : Feature {
    /**
     * Finds the parameter on [0, 1] whose angle around the origin, measured from the cubic's
     * start, is closest to t. Ternary search assumes this error has a single minimum.
     */
    override fun measureAngle(c: Cubic, t: Float): Float {
        fun angleError(
            c: Cubic,
            startAngle: Float,
            angleToTest: Float,
            t: Float
        ): Float {
            val p = c.pointAt(t)
            val angle = normalizedAngle(
                p.x - originX,
                p.y - originY
            )
            val relativeAngle =
                positiveMod(angle - startAngle, TAU)
            return abs(relativeAngle - angleToTest)
        }

        val angleToT = normalizedAngle(
            c.startX - originX,
            c.startY - originY
        )
        // Stops once the interval is narrower than 1e-5.
        return ternarySearch(
            left = 0f,
            right = 1f,
            precision = 1e-5f,
            func = { f -> angleError(c, angleToT, t, f) }
        )
    }

    override fun measureDistance(c: Cubic): Float {
        val fromAngle = normalizedAngle(
            c.startX - originX,
            c.startY - originY
        )
        val toAngle = normalizedAngle(
            c.endX - originX,
            c.endY - originY
        )
        // Sweep angle from start to end around the origin.
        val distance = positiveMod(toAngle - fromAngle, TAU)
        // A sweep within 1e-4 of a full turn counts as 0, so ends at the same angle don't measure
        // as a whole circle.
        return if (distance > TAU - 1e-4f) 0f else distance
    }
}
