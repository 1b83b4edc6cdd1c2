/*
 * Package-private abstract subclass of ExtendedRoot that adds no members at all.
 */
package app.collections;

abstract class ExtendedBaseTwo extends ExtendedRoot {
}
