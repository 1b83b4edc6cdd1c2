package app.collections

import app.persistentset.PersistentListBuilder
import java.util.Arrays
import java.util.Collections

/** Builds the final list from a builder made by [createListBuilder]. */
public inline fun <T> buildList(builder: MutableList<T>): List<T> = (builder as PersistentListBuilder<T>).build()

/** Returns this array if it is a vararg Object array already, otherwise a copy typed as an Object array. */
public fun <T : Any> Array<out T>.copyArrayOfType(isVararg: Boolean): Array<out Any?> =
    if (isVararg && this.javaClass == Array<Any>::class.java) this
    else Arrays.copyOf(this, this.size, Array<Any?>::class.java)

/** Returns a new [MutableList]. */
public fun <T> createListBuilder(): MutableList<T> = PersistentListBuilder<T>()

/**
 * Returns a new read-only list containing only the given element.
 */
public fun <T> singletonList(element: T): List<T> = Collections.singletonList(element)

/**
 * Shuffles a copy in place with the default random source, so the receiver is never reordered; an
 * empty iterable gives an empty list.
 */
public fun <T> Iterable<T>.shuffledList(): List<T> = with (toMutableList()) {
    Collections.shuffle(this)
    this
}

/** Sets the slot at [index] to null when it lies inside [array]. */
public fun <T> nullOutElement(index: Int, array: Array<T?>): Array<T?> {
    // An index at or past the end is ignored, but a negative index still throws.
    if (index < array.size) array[index] = null
    return array
}
