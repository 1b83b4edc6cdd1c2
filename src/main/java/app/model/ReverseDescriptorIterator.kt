/*
 * Walks a descriptor's elements from position 0 upward while counting down how many are left.
 */
package app.model

internal class ReverseDescriptorIterator(
    private val descriptor: Descriptor,
): Iterator<Descriptor> {

    private var index = descriptor.elementCount

    override fun hasNext(): Boolean = index > 0

    override fun next(): Descriptor {
        // The count is reread on each call, so elementCount must not change mid-iteration; with 3
        // elements, positions come out 0, 1, 2.
        val position = descriptor.elementCount - index
        --index
        return descriptor.getElementDescriptor(position)
    }

}
