/*
 * Callback invoked with the ItemRecord of a tapped label.
 */
package app.labels;

import app.model2.ItemRecord;

public interface LabelSelectionListener {
  void onLabelClicked(ItemRecord item);
}
