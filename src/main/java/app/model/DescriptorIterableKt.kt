/*
 * Lets a descriptor's elements be looped over, with a fresh iterator for each loop.
 */
package app.model

internal fun Descriptor.asIterable(): Iterable<Descriptor> = Iterable {
    ReverseDescriptorIterator(this)
}
