// Stand-in for the checklist library's ChecklistEditListener (checklistview, not served by any registry).
package ru.talrefen.protectednotes.checklistview.listeners;

/** Told by EditTextMultiLineNoEnter when the keyboard deletes, before the text changes. */
public interface ChecklistEditListener {

    void onDeletePressed();
}
