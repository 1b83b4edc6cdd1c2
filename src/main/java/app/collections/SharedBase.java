/*
 * Abstract public subclass of IntermediateBaseTwo that declares no members of its own.
 */
package app.collections;

public abstract class SharedBase extends IntermediateBaseTwo {
}
