/*
 * Package-private abstract subclass of IntermediateBase that adds no members at all.
 */
package app.collections;

abstract class IntermediateBaseTwo extends IntermediateBase {
}
