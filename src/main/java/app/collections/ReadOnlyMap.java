/*
 * Map type tagged with ReadOnlyMarker that adds a single lookup(Object key) method.
 */
package app.collections;

import app.markers.ReadOnlyMarker;

import java.util.Map;

interface ReadOnlyMap extends Map, ReadOnlyMarker {
    Object lookup(Object key);
}
