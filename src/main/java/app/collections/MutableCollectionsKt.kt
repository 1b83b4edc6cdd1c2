/*
 * Extension helpers that change mutable collections in place and report in their Boolean result
 * whether anything changed.
 */
package app.collections

import java.util.NoSuchElementException

/**
 * Keeps the matching elements by removing every element for which predicate returns false.
 */
public fun <T> MutableIterable<T>.retainMatching(predicate: (T) -> Boolean): Boolean {
    return this.removeWhereEqual(predicate, false)
}

inline public fun <T: Any> MutableCollection<in T>.addAllFrom(elements: Iterable<T>): Boolean {
    // A Collection goes to addAll in one call. Any other Iterable is added item by item, and the
    // result is true if any add changed the collection.
    if (elements is Collection) {
        return this.addAll(elements)
    } else {
        var result = false
        for (item in elements)
            if (this.add(item))
                result = true
        return result
    }
}

inline public fun <T: Any> MutableCollection<in T>.addAllArray(elements: Array<T>): Boolean {
    return this.addAll(elements.asList())
}

// Removes every element whose predicate result equals equalTo.
private fun <T> MutableIterable<T>.removeWhereEqual(predicate: (T) -> Boolean, equalTo: Boolean) : Boolean {
    val iterator = this.iterator()
    var result = false
    while (iterator.hasNext()) {
        if (predicate(iterator.next()) == equalTo) {
            iterator.remove()
            result = true
        }
    }
    return result
}

/**
 * Throws NoSuchElementException on an empty list rather than calling removeAt with index -1.
 */
public fun <T: Any> MutableList<T>.removeLast(): T {
    if (this.isEmpty())
        throw NoSuchElementException("List is empty.")
    else
        return this.removeAt(this.lastIndex)
}
