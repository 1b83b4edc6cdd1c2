package app.shape

/**
 * A Point has two coordinates which cannot change after the object has been created.
 * Both coordinates default to 0 and only have a getter.
 */
internal class Point constructor(val x: Float = 0f, val y: Float = 0f) {
    companion object {
        /**
         * Exposes Zero to Java as a static field and shares one instance.
         */
        @JvmField
        val Zero = Point()
    }
}
