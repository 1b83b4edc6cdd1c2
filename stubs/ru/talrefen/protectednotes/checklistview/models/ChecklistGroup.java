// Stand-in for the checklist library's list view, renamed ChecklistGroup by the app (checklistview, not served by
// any registry). ChecklistModel.convert makes it from a text field; each child is one ChecklistItem row.
package ru.talrefen.protectednotes.checklistview.models;

import android.content.Context;
import android.widget.LinearLayout;

public class ChecklistGroup extends LinearLayout {

    public ChecklistGroup(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** The row at {@code index} (TextHighlighter.highlightItems reads its EditText). */
    @Override
    public ChecklistItem getChildAt(int index) {
        return (ChecklistItem) super.getChildAt(index);
    }
}
