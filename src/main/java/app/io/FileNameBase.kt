/*
 * Declares an empty abstract class with no members, state or behaviour.
 */
package app.io

abstract class FileNameBase
