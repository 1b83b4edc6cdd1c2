/*
 * Abstract collection tagged ReadOnlyMarker whose final size() delegates to getSize(), so
 * subclasses supply their count only through getSize.
 */
package app.collections;

import app.markers.ReadOnlyMarker;

import java.util.AbstractCollection;
import java.util.Collection;

public abstract class FixedSizeCollection extends AbstractCollection implements Collection, ReadOnlyMarker {
    protected FixedSizeCollection() {
    }

    public abstract int getSize();

    @Override
    public final int size() {
        return this.getSize();
    }
}
