/*
 * Abstract collection tagged ReadOnlyMarker that can also be exported as a byte array.
 */
package app.util2;

import java.util.Collection;

public abstract class ByteArrayCollection implements Collection, app.markers.ReadOnlyMarker {
    public abstract byte[] toByteArray();
}
