/*
 * Base for iterators that produce elements lazily: a subclass implements computeNext, which must
 * call setNext with the next element or done at the end. hasNext and next compute at most one
 * element ahead, cache it in next, and use state to know whether a value is waiting. Removal
 * always throws.
 */
package app.collections;

import app.markers.ReadOnlyMarker;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class StateIterator implements Iterator, ReadOnlyMarker {
    // 0: not computed, 1: next ready, 2: done, 3: failed
    private int state = 0;
    private Object next;

    public StateIterator() {
    }

    private final boolean tryToComputeNext() {
        // Presetting FAILED means that if computeNext throws or returns without calling setNext or
        // done, state stays 3 and later hasNext calls throw.
        this.state = 3;
        this.computeNext();
        return this.state == 1;
    }

    protected final void done() {
        this.state = 2;
    }

    protected final void setNext(Object next) {
        this.next = next;
        this.state = 1;
    }

    @Override
    public boolean hasNext() {
        boolean result;
        switch (this.state) {
            case 0:
                result = this.tryToComputeNext();
                break;
            case 1:
                result = true;
                break;
            case 2:
                result = false;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("hasNext called when the iterator is in the FAILED state.");
        }
        return result;
    }

    @Override
    public Object next() {
        Object result;
        switch (this.state) {
            case 1:
                // Returning to 0 makes the following hasNext or next compute a fresh element
                // instead of returning this one again.
                this.state = 0;
                result = this.next;
                break;
            case 2:
                throw new NoSuchElementException();
            default:
                // Reached in state 0 when next is called without a prior hasNext, or in state 3,
                // where computeNext is simply tried again.
                if (!this.tryToComputeNext()) {
                    throw new NoSuchElementException();
                }
                this.state = 0;
                result = this.next;
                break;
        }
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    protected abstract void computeNext();
}
