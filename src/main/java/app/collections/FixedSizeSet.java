/*
 * Abstract set tagged ReadOnlyMarker whose final size() forwards to getSize(), the count
 * subclasses must implement.
 */
package app.collections;

import app.markers.ReadOnlyMarker;

import java.util.AbstractSet;
import java.util.Set;

public abstract class FixedSizeSet extends AbstractSet implements Set, ReadOnlyMarker {
    protected FixedSizeSet() {
    }

    public abstract int getSize();

    @Override
    public final int size() {
        return this.getSize();
    }
}
