package app.editnote.binding;

import android.graphics.Bitmap;

import java.util.List;

import app.model2.Category;
import app.recording.Recording;

/**
 * Everything the note editor presenter can ask of the screen, from pickers and dialogs to
 * attachments and keyboard state.
 */
public interface EditNoteView {
  void showSaved();

  /**
   * Passes the current colour, the fallback colour and the theme so the picker can mark the active
   * choice.
   */
  void showColorPicker(int currentColor, int defaultColor, int theme);

  void showDatePicker();

  void showTitleError();

  void showContentError();

  void showAttachment(String str, int i);

  void clearAttachments();

  void showReminder();

  void hideReminder();

  void showLabel(Category category);

  void showLink(String title, String url);

  void showShareDialog(String title, String text, String chooserTitle);

  void showTitle(String str);

  /**
   * True stops edits to the note shown.
   */
  void setReadOnly(boolean readOnly);

  void setPinned(boolean flag);

  void showDiscardDialog();

  void showLabelEditor(Category category);

  void closeScreen();

  void showKeyboard();

  void hideKeyboard();

  void setColor(int i);

  void showAttachments(List list);

  void showError(String str);

  void showArchived();

  void showMenu();

  void showRecording(String str, Recording recording);

  void setBackgroundColor(int i);

  void showNoteSaved();

  void showTitleHint();

  /**
   * Shows a bitmap already decoded by the caller, together with its int and path arguments.
   */
  void showImage(int i, String str, Bitmap bitmap);

  void hideMenu();

  void showLoadingIndicator();

  void showUndo();

  void showTextAttachment(String id, String properties);

  void showSnackbar(String message);

  void finishEditing();

  void showPhoto(String photoPath);
}
