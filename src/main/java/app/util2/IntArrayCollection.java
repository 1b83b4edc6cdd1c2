/*
 * Abstract collection tagged ReadOnlyMarker that can also be exported as an int array.
 */
package app.util2;

import java.util.Collection;

public abstract class IntArrayCollection implements Collection, app.markers.ReadOnlyMarker {
    public abstract int[] toIntArray();
}
