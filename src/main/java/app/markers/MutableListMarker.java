package app.markers;

/**
 * Marks a mutable list type (Kotlin's KMutableList).
 */
public interface MutableListMarker {
}
