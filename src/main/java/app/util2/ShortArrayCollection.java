/*
 * Abstract collection tagged ReadOnlyMarker that can also be exported as a short array.
 */
package app.util2;

import java.util.Collection;

public abstract class ShortArrayCollection implements Collection, app.markers.ReadOnlyMarker {
    public abstract short[] toShortArray();
}
