/*
 * Package-private abstract subclass of LeafBaseParent that adds no members at all.
 */
package app.collections;

abstract class LeafBase extends LeafBaseParent {
}
