package app.shape

import androidx.collection.FloatFloatPair

/**
 * A part of an outline made of a list of cubics, either an edge or a corner.
 * [transform] returns a copy with every cubic transformed.
 */
abstract class Outline(val cubics: List<Cubic>) {
    /**
     * Each cubic is transformed in order, and a new Edge is returned.
     */
    class Edge(cubics: List<Cubic>) : Outline(cubics) {
        /**
         * Will return new Outline instance with all cubics of the current instance transformed
         */
        override fun transform(f: Transform): Edge {
            val transformedCubics = mutableListOf<Cubic>().apply {
                (0..cubics.lastIndex).forEach {
                    add(cubics[it].transform(f))
                }
            }.toList()
            return Edge(transformedCubics)
        }

        override fun toString(): String = "Edge"
    }

    class Corner(
        cubics: List<Cubic>,
        val vertex: FloatFloatPair, // packed floats
        val center: FloatFloatPair, // packed floats
        val convex: Boolean
    ) : Outline(cubics) {
        /**
         * The vertex and center move with the cubics, while convex is copied unchanged.
         */
        override fun transform(f: Transform): Outline {
            val pointList = mutableListOf<Cubic>().apply {
                (0..cubics.lastIndex).forEach {
                    add(cubics[it].transform(f))
                }
            }.toList()
            return Corner(
                cubics = pointList,
                vertex = vertex.transform(f),
                center = center.transform(f),
                convex = convex
            )
        }

        override fun toString(): String = "Corner: vertex=${vertex.toString()}, " +
                "center=${center.toString()}, convex=$convex"
    }

    abstract fun transform(f: Transform): Outline
}
