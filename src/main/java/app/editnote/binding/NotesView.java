/*
 * Callbacks for a notes list screen; showNotes takes an untyped ArrayList.
 */
package app.editnote.binding;

import java.util.ArrayList;

public interface NotesView {
  void hideLoading();

  void showNotes(ArrayList items);

  void showEmpty();

  void showProgress();

  void showMessage(String str);
}
