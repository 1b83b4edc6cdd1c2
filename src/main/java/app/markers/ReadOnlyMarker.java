package app.markers;

/**
 * Marks a read-only collection type (Kotlin's KMappedMarker).
 */
public interface ReadOnlyMarker {
}
