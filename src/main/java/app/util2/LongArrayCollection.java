/*
 * Abstract collection tagged ReadOnlyMarker that can also be exported as a long array.
 */
package app.util2;

import java.util.Collection;

public abstract class LongArrayCollection implements Collection, app.markers.ReadOnlyMarker {
    public abstract long[] toLongArray();
}
