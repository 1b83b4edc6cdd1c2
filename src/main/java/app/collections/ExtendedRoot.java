/*
 * Declares an empty package-private abstract class with no members at all.
 */
package app.collections;

abstract class ExtendedRoot {
}
