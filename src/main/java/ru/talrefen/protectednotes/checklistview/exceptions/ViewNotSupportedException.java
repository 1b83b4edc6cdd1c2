/*
 * Checked exception with no message or fields beyond Exception.
 */
package ru.talrefen.protectednotes.checklistview.exceptions;

public class ViewNotSupportedException extends Exception {
}
