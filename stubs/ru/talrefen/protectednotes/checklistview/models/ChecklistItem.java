// Stand-in for the checklist library's row view (checklistview, not served by any registry): a check box and an
// EditTextMultiLineNoEnter in one ChecklistGroup row. ChecklistModel makes and wires the rows.
package ru.talrefen.protectednotes.checklistview.models;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import ru.talrefen.protectednotes.checklistview.widgets.EditTextMultiLineNoEnter;

public class ChecklistItem extends LinearLayout {

    final CheckBox checkBox;
    private final EditTextMultiLineNoEnter editText;
    /** True for the empty last row that shows the "new entry" hint; it holds no line of the note. */
    boolean newEntry;

    ChecklistItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        checkBox = new CheckBox(context);
        editText = new EditTextMultiLineNoEnter(context, null);
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public EditTextMultiLineNoEnter getEditText() {
        return editText;
    }

    boolean isChecked() {
        return checkBox.isChecked();
    }

    String getText() {
        return editText.getText().toString();
    }
}
