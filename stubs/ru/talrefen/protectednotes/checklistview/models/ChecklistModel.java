// Stand-in for the checklist library's manager, renamed ChecklistModel by the app (checklistview, not served by any
// registry). Only what EditNoteFragment calls: it turns the note's text field into a ChecklistGroup and back.
package ru.talrefen.protectednotes.checklistview.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.regex.Pattern;

import app.analytics.AppPreferences;
import links.TextLinkClickListener;
import ru.talrefen.protectednotes.checklistview.exceptions.ViewNotSupportedException;
import ru.talrefen.protectednotes.checklistview.widgets.EditTextMultiLineNoEnter;

/**
 * Stored format: one row per line, lines joined with the separator of setLinesSeparator, each line starting with
 * "[x] " (checked) or "[ ] " (unchecked) while checks are shown. Example: "[ ] milk\n[x] bread".
 */
public class ChecklistModel {

    /** Told when the user changes a row's text or check, adds a row or removes one. */
    public interface OnChangedListener {
        void onChanged();
    }

    private static final String CHECKED = "[x] ";
    private static final String UNCHECKED = "[ ] ";

    private final Context context;
    private final AppPreferences prefs;
    private String newEntryHint = "";
    private String separator = "\n";
    private boolean showChecks;
    private boolean ignoreChanges;
    private int moveCheckedMode;
    private boolean dragEnabled;
    private boolean dragVibrationEnabled;
    private TextLinkClickListener linkListener;
    private OnChangedListener changedListener;
    /** The checklist this model made last; null while the note shows as text. */
    private ChecklistGroup group;
    /** The text field last turned into a checklist: its look is given to the rows and to the field made back. */
    private EditText template;
    /** True while the model itself adds, splits or moves rows, so that no change is reported. */
    private boolean building;

    public ChecklistModel(Context context, AppPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    public ChecklistModel setNewEntryHint(String hint) {
        newEntryHint = hint;
        return this;
    }

    public ChecklistModel setLinesSeparator(String separator) {
        this.separator = separator;
        return this;
    }

    /** Whether rows have check boxes, the stored lines their "[x] "/"[ ] " marks, and the list a new-entry row. */
    public ChecklistModel setShowChecks(boolean showChecks) {
        this.showChecks = showChecks;
        return this;
    }

    public ChecklistModel setIgnoreChanges(boolean ignoreChanges) {
        this.ignoreChanges = ignoreChanges;
        return this;
    }

    /** 1: a row that gets checked moves to the bottom, and one that gets unchecked moves above the checked rows. */
    public ChecklistModel setMoveCheckedMode(int mode) {
        moveCheckedMode = mode;
        return this;
    }

    /** Stored only: rows are not dragged. */
    public ChecklistModel setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        return this;
    }

    /** Stored only: rows are not dragged. */
    public ChecklistModel setDragVibrationEnabled(boolean enabled) {
        dragVibrationEnabled = enabled;
        return this;
    }

    /** Links in the rows become tappable and a tap goes to {@code listener}. */
    public ChecklistModel setTextLinkClickListener(TextLinkClickListener listener) {
        linkListener = listener;
        if (group != null) {
            for (int i = 0; i < group.getChildCount(); i++) enableLinks(group.getChildAt(i).getEditText());
        }
        return this;
    }

    public ChecklistModel setOnChangedListener(OnChangedListener listener) {
        changedListener = listener;
        return this;
    }

    /** A text field gives a new ChecklistGroup of its lines; a ChecklistGroup gives a new text field of its rows. */
    public View convert(View view) throws ViewNotSupportedException {
        if (view instanceof ChecklistGroup) return toEditText((ChecklistGroup) view);
        if (view instanceof EditText) return toChecklist((EditText) view);
        throw new ViewNotSupportedException();
    }

    /** Puts {@code newView} where {@code oldView} stands in its parent, with the same layout parameters. */
    public void replaceViews(View oldView, View newView) {
        if (oldView == null || newView == null || !(oldView.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) oldView.getParent();
        int index = parent.indexOfChild(oldView);
        ViewGroup.LayoutParams params = oldView.getLayoutParams();
        parent.removeViewAt(index);
        parent.addView(newView, index, params);
    }

    /** Replaces the rows of the current checklist with the lines of {@code content}; no change is reported. */
    public void setContent(String content) {
        if (group != null) fill(content);
    }

    /** The current checklist in the stored format, or null while the note shows as text. */
    public String getText() {
        return group == null ? null : textOf(group);
    }

    private ChecklistGroup toChecklist(EditText source) {
        template = source;
        group = new ChecklistGroup(context);
        group.setPadding(source.getPaddingLeft(), source.getPaddingTop(), source.getPaddingRight(),
                source.getPaddingBottom());
        fill(source.getText().toString());
        return group;
    }

    private EditText toEditText(ChecklistGroup from) {
        EditText text = new com.neopixl.pixlui.components.edittext.EditText(context);
        if (template != null) {
            text.setPadding(template.getPaddingLeft(), template.getPaddingTop(), template.getPaddingRight(),
                    template.getPaddingBottom());
            text.setGravity(template.getGravity());
            text.setInputType(template.getInputType());
            text.setHint(template.getHint());
            text.setHintTextColor(template.getHintTextColors());
            text.setTextColor(template.getTextColors());
            Drawable background = template.getBackground();
            text.setBackground(background == null || background.getConstantState() == null
                    ? background : background.getConstantState().newDrawable(context.getResources()));
        }
        applyTextSize(text);
        text.setText(textOf(from));
        if (from == group) group = null;
        return text;
    }

    private void fill(String content) {
        building = true;
        group.removeAllViews();
        String sep = separator == null || separator.isEmpty() ? "\n" : separator;
        for (String line : content.split(Pattern.quote(sep), -1)) {
            if (line.isEmpty()) continue;
            boolean checked = line.startsWith(CHECKED);
            if (checked || line.startsWith(UNCHECKED)) line = line.substring(CHECKED.length());
            addRow(line, checked, false, group.getChildCount());
        }
        if (showChecks) addRow("", false, true, group.getChildCount());
        building = false;
    }

    private String textOf(ChecklistGroup from) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < from.getChildCount(); i++) {
            ChecklistItem item = from.getChildAt(i);
            String line = item.getText();
            if (item.newEntry || line.isEmpty()) continue;
            if (out.length() > 0) out.append(separator);
            if (showChecks) out.append(item.isChecked() ? CHECKED : UNCHECKED);
            out.append(line);
        }
        return out.toString();
    }

    private ChecklistItem addRow(String line, boolean checked, boolean newEntry, int index) {
        final ChecklistItem item = new ChecklistItem(context);
        final EditTextMultiLineNoEnter edit = item.getEditText();
        applyTextSize(edit);
        if (template != null) edit.setTextColor(template.getTextColors());
        edit.setText(line);
        item.checkBox.setChecked(checked);
        item.newEntry = newEntry;
        if (newEntry) edit.setHint(newEntryHint);
        item.checkBox.setVisibility(!showChecks ? View.GONE : newEntry ? View.INVISIBLE : View.VISIBLE);
        enableLinks(edit);
        edit.setEditTextEventListener(() -> onDeletePressed(item));
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                onRowEdited(item, s);
            }
        });
        item.checkBox.setOnCheckedChangeListener((box, isChecked) -> onRowChecked(item, isChecked));
        group.addView(item, index);
        return item;
    }

    private void onRowEdited(ChecklistItem item, Editable s) {
        if (building || item.getParent() != group) return;
        building = true;
        // A row holds one line: a typed or pasted line break starts new rows below it.
        String text = s.toString();
        int lineBreak = text.indexOf('\n');
        ChecklistItem focus = null;
        if (lineBreak >= 0) {
            s.delete(lineBreak, s.length());
            int at = group.indexOfChild(item);
            for (String line : text.substring(lineBreak + 1).split("\n", -1)) {
                focus = addRow(line, false, false, ++at);
            }
        }
        // Typing into the new-entry row makes it a normal row, and a new empty one follows.
        if (item.newEntry && (item.getText().length() > 0 || focus != null)) {
            item.newEntry = false;
            item.getEditText().setHint(null);
            item.checkBox.setVisibility(View.VISIBLE);
            addRow("", false, true, group.getChildCount());
        }
        building = false;
        if (focus != null) {
            focus.getEditText().requestFocus();
            focus.getEditText().setSelection(0);
        }
        changed();
    }

    private void onRowChecked(ChecklistItem item, boolean checked) {
        if (building || item.newEntry || item.getParent() != group) return;
        if (moveCheckedMode == 1) {
            building = true;
            group.removeView(item);
            int count = group.getChildCount();
            int at = count > 0 && group.getChildAt(count - 1).newEntry ? count - 1 : count;
            if (!checked) {
                for (int i = 0; i < at; i++) {
                    if (group.getChildAt(i).isChecked()) {
                        at = i;
                        break;
                    }
                }
            }
            group.addView(item, at);
            building = false;
        }
        changed();
    }

    /** Backspace in an empty row removes the row and puts the cursor at the end of the row above. */
    private void onDeletePressed(ChecklistItem item) {
        if (building || item.newEntry || item.getParent() != group || item.getText().length() > 0) return;
        int index = group.indexOfChild(item);
        group.removeView(item);
        if (index > 0) {
            EditTextMultiLineNoEnter above = group.getChildAt(index - 1).getEditText();
            above.requestFocus();
            above.setSelection(above.length());
        }
        changed();
    }

    private void enableLinks(com.neopixl.pixlui.components.edittext.EditText edit) {
        if (linkListener == null) return;
        edit.g();
        edit.setOnTextLinkClickListener(linkListener);
    }

    private void applyTextSize(EditText edit) {
        if (prefs != null) edit.setTextSize(prefs.getNoteTextSizeValue());
    }

    private void changed() {
        if (!ignoreChanges && changedListener != null) changedListener.onChanged();
    }
}
