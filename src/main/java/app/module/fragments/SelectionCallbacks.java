/*
 * Selection-mode query and clearing for a list that supports multi-selection.
 */
package app.module.fragments;

public interface SelectionCallbacks {

    boolean isSelectionMode();

    void clearSelection();
}
