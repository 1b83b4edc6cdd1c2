/*
 * Abstract public subclass of FinalRoot that declares no members of its own.
 */
package app.collections;

public abstract class FinalBase extends FinalRoot {
}
