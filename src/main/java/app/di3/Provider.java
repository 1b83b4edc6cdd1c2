package app.di3;

/**
 * Marker type so this package can refer to providers under its own name; it adds no members.
 */
public interface Provider extends provision.ValueProvider {
}
