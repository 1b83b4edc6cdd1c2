/*
 * Keeps a multi-line checklist text field while letting the soft keyboard show its enter action,
 * and reports every delete press to a ChecklistEditListener. onCreateInputConnection clears the
 * no-enter flag and wraps the framework connection in BackspaceAwareInputConnection. That wrapper
 * forwards each deletion request unchanged after notifying the listener that
 * setEditTextEventListener stored.
 */
package ru.talrefen.protectednotes.checklistview.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.neopixl.pixlui.components.edittext.EditText;

import ru.talrefen.protectednotes.checklistview.listeners.ChecklistEditListener;

public class EditTextMultiLineNoEnter extends EditText {

    private ChecklistEditListener eventListener;

    public EditTextMultiLineNoEnter(Context context) {
        super(context.getApplicationContext());
    }

    public EditTextMultiLineNoEnter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextMultiLineNoEnter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection connection = super.onCreateInputConnection(editorInfo);
        // Let the keyboard show its enter action even though the field is multi-line
        if ((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        // The wrapper is mutable, so setTarget can later swap the wrapped connection; every call
        // still goes to the connection made by super.
        return new BackspaceAwareInputConnection(connection, true);
    }

    public void setEditTextEventListener(ChecklistEditListener eventListener){
        this.eventListener = eventListener;
    }

    /**
     * Keyboards delete either by asking the connection to remove text or by sending raw DEL key
     * events, so both paths are intercepted here.
     */
    private class BackspaceAwareInputConnection extends InputConnectionWrapper {

        public BackspaceAwareInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // The listener runs before the text changes and for any lengths, so it also fires when
            // nothing is before the cursor.
            eventListener.onDeletePressed();
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only ACTION_DOWN counts, so one press and release pair gives one notification rather
            // than two.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                eventListener.onDeletePressed();
            }
            return super.sendKeyEvent(event);
        }

    }

}
