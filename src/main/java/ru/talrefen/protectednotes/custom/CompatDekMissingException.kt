/*
 * An unchecked exception with no message or fields; it signals its case through its type alone.
 */
package ru.talrefen.protectednotes.custom

class CompatDekMissingException : RuntimeException()
