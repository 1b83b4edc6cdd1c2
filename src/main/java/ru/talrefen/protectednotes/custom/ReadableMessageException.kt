/*
 * Throwable carrying a message meant to be shown to the user.
 */
package ru.talrefen.protectednotes.custom

class ReadableMessageException(val humanReadableMessage: String) : Throwable()
