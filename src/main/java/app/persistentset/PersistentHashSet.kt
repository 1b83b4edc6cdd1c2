/*
 * Adapts a PersistentHashMap into a MutableSet whose elements are the map's keys, with reads and
 * single-element changes going straight to the map. Bulk add, remove and retain call ensureMutable
 * once before the AbstractSetBase loop. toPersistentSet marks the map persistent before handing
 * the set out.
 */
package app.persistentset

import app.collections.AbstractSetBase
import java.io.Serializable

/**
 * Mutable set that keeps its elements as the keys of a [PersistentHashMap].
 */
public class PersistentHashSet(private val backing: PersistentHashMap): AbstractSetBase<Any?>(), MutableSet<Any?>, Serializable {
    public constructor(): this(PersistentHashMap())

    override val size: Int
        get() = backing.size

    override fun add(element: Any?) = backing.addKey(element) >= 0

    override fun addAll(elements: Collection<Any?>): Boolean {
        backing.ensureMutable()
        return super.addAll(elements)
    }

    public fun toPersistentSet(): Set<Any?> {
        backing.markPersistent()
        // An empty set is swapped for the shared EMPTY instance, so every empty result of
        // toPersistentSet is the same object.
        return if (size > 0) this else EMPTY
    }

    override fun clear() {
        backing.clear()
    }

    override fun contains(element: Any?): Boolean = backing.containsKey(element)

    override fun isEmpty(): Boolean = backing.isEmpty()

    override fun iterator(): MutableIterator<Any?> {
        return backing.iterator()
    }

    override fun remove(element: Any?) = backing.removeKey(element)

    override fun removeAll(elements: Collection<Any?>): Boolean {
        backing.ensureMutable()
        return super.removeAll(elements)
    }

    override fun retainAll(elements: Collection<Any?>): Boolean {
        backing.ensureMutable()
        return super.retainAll(elements)
    }

    private companion object {
        private val EMPTY = PersistentHashSet(PersistentHashMap.empty())
    }
}
