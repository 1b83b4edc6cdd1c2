/*
 * Callbacks the label screen implements for LabelsPresenter: empty state, delete confirmation,
 * errors, row removal and the add dialog.
 */
package app.labels;

import app.model2.ItemRecord;

public interface LabelsView {
  void setEmptyViewVisible(boolean visible);

  void confirmDeleteLabel(ItemRecord item);

  void showError(String str);

  void removeLabel(ItemRecord item);

  void showAddLabelDialog();
}
