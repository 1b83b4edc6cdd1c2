/*
 * Checks UndoHistory's size limit, the dropping of redo states after a new edit, and that the
 * current position survives a Parcel round trip.
 */
package ru.talrefen.protectednotes.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model2.Note;

@RunWith(RobolectricTestRunner.class)
public class UndoHistoryTest {

    @Test
    public void keepsTheLastStatesAndAnEditAfterUndoDropsTheRedoneOnes() {
        UndoHistory history = new UndoHistory(3);
        // The newest pushed state is the current one, so the first undo returns "abc", not "abcd".
        for (String text : new String[]{"a", "ab", "abc", "abcd"}) history.push(note(text));

        assertEquals("abc", history.undo().getContent());
        assertEquals("ab", history.undo().getContent());
        assertNull(history.undo());   // "a" fell out: only 3 states are kept

        // Pushing while "ab" is current makes "ab!" the newest state.
        history.push(note("ab!"));
        assertNull(history.redo());   // "abc" and "abcd" are gone after the new edit
        Parcel parcel = Parcel.obtain();
        history.writeToParcel(parcel, 0);
        // The read has to start from offset 0, because writing left the position at the end.
        parcel.setDataPosition(0);
        UndoHistory restored = UndoHistory.CREATOR.createFromParcel(parcel);
        // The restored copy keeps both states and the position: undo gives "ab", and redo then
        // gives "ab!" again.
        assertEquals("ab", restored.undo().getContent());
        assertEquals("ab!", restored.redo().getContent());
    }

    private static Note note(String content) {
        Note note = new Note();
        note.setContent(content);
        return note;
    }
}
