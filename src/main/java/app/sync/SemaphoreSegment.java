/*
 * One segment of a linked list of semaphore slots. Each slot is an atomic reference, and the
 * segment's size comes from SemaphoreKt.getSegmentSize().
 */
package app.sync;

import kotlinx.coroutines.internal.Segment;
import kotlinx.coroutines.internal.Symbol;

import kotlin.coroutines.CoroutineContext;

import java.util.concurrent.atomic.AtomicReferenceArray;

final class SemaphoreSegment extends Segment {
    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public int getNumberOfSlots() {
        return SemaphoreKt.getSegmentSize();
    }

    @Override
    public String toString() {
        return new StringBuilder().append("SemaphoreSegment[id=").append(id).append(", hashCode=").append(hashCode()).append("]").toString();
    }

    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        // A cancelled waiter's slot is overwritten with the cancelled marker, and onSlotCleaned
        // then reports the freed slot to the base Segment.
        Symbol symbol = SemaphoreKt.getCancelledSymbol();
        getSlots().set(index, symbol);
        onSlotCleaned();
    }

    private final AtomicReferenceArray slots;

    public final AtomicReferenceArray getSlots() {
        return slots;
    }
    {
        // The slot array is created at construction with the same size that getNumberOfSlots()
        // reports.
        slots = new AtomicReferenceArray(SemaphoreKt.getSegmentSize());
    }
}
