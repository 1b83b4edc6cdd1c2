/*
 * Abstract public subclass of CollectionFacadeBase that adds no members of its own.
 */
package app.collections;

public abstract class CollectionFacade extends CollectionFacadeBase {
}
