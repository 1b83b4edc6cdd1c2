/*
 * Package-private abstract subclass of IntermediateRoot that adds no members at all.
 */
package app.collections;

abstract class IntermediateBase extends IntermediateRoot {
}
