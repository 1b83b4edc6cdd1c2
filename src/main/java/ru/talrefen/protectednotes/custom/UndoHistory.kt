package ru.talrefen.protectednotes.custom

import android.os.Parcel
import android.os.Parcelable
import app.model2.Note

/**
 * The editor's undo history: the note states pushed so far, oldest first, at most capacity of them,
 * and the position of the current one. undo and redo move that position and return the state there.
 */
class UndoHistory(private val capacity: Int) : Parcelable {

    private val states = ArrayList<Note>()
    private var current = -1

    /** Adds a state after the current one; states that could be redone are dropped, the oldest beyond capacity too. */
    fun push(note: Note) {
        while (states.size > current + 1) states.removeAt(states.size - 1)
        states.add(note)
        // With capacity 3 and states A, B, C, pushing D leaves B, C, D.
        if (states.size > capacity) states.removeAt(0)
        // Set after the trim, so it points at the new state either way.
        current = states.size - 1
    }

    /** The state before the current one, or null at the oldest. */
    fun undo(): Note? {
        // Also returns null on an empty history, where current is -1.
        if (current <= 0) return null
        return states[--current]
    }

    /** The state after the current one, or null at the newest. */
    fun redo(): Note? {
        if (current >= states.size - 1) return null
        return states[++current]
    }

    fun clear() {
        states.clear()
        current = -1
    }

    override fun describeContents(): Int = 0

    /**
     * createFromParcel reads these back in this same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(capacity)
        dest.writeInt(current)
        dest.writeTypedList(states)
    }

    companion object CREATOR : Parcelable.Creator<UndoHistory> {
        /**
         * Capacity is read first because the constructor needs it.
         */
        override fun createFromParcel(parcel: Parcel): UndoHistory = UndoHistory(parcel.readInt()).apply {
            current = parcel.readInt()
            parcel.readTypedList(states, Note.CREATOR)
        }

        override fun newArray(size: Int): Array<UndoHistory?> = arrayOfNulls(size)
    }
}
