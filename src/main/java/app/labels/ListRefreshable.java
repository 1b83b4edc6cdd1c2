/*
 * Single no-argument callback that LabelsPresenter calls around changes to its labels list.
 */
package app.labels;

public interface ListRefreshable {
  void refresh();
}
