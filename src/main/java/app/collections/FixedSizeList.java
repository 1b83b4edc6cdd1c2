/*
 * Abstract list base whose final size() and remove(int) forward to getSize() and removeAt(int), so
 * subclasses implement those two rather than overriding the standard methods.
 */
package app.collections;

import app.markers.MutableListMarker;

import java.util.AbstractList;
import java.util.List;

public abstract class FixedSizeList extends AbstractList implements List, MutableListMarker {
    protected FixedSizeList() {
    }

    public abstract int getSize();

    public abstract Object removeAt(int index);

    @Override
    public final Object remove(int index) {
        return this.removeAt(index);
    }

    @Override
    public final int size() {
        return this.getSize();
    }
}
