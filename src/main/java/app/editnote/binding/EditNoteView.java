/*
 * Callbacks that a note-editing screen implements so a presenter can drive it. They cover title
 * and content, checklist flag, labels, reminders, links, sharing, images and recordings,
 * background colour, loading, progress and retry states, save results, storage limits, hints and
 * layout updates. Only signatures are declared here, and what each one draws is left to the
 * implementer.
 */
package app.editnote.binding;

import android.graphics.Bitmap;

import java.util.List;

import app.model2.Category;
import app.model2.ItemRecord;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface EditNoteView {
  void showContentError();

  void enableLinks();

  void showReminder(Category reminder);

  void showReminderPicker(Category reminder);

  void showLink(String title, String url, String actionName);

  void shareNote(String title, String content);

  void showTitle(String str);

  /**
   * The content and the cursor position to restore in it.
   */
  void showContent(String content, int selection);

  void showFlag(boolean isChecklist);

  void showLabels(List<ItemRecord> labels);

  void showKeyboard();

  void hideKeyboard();

  void showError(String str);

  void updateMenu();

  void showRecording(String str);

  void setBackgroundColor(int i);

  void animateBackgroundColor(int from, int to, int duration);

  void showNoteSaved();

  void showNoteMetadata(String date);

  void showImage(int i, String str, Bitmap bitmap);

  void clearImages();

  void clearRecordings();

  void showLoadingIndicator();

  void hideLoadingIndicator();

  void showProgress();

  void showDownloadProgress();

  void hideLoading();

  /**
   * retry is a Kotlin no-argument function returning Unit, so a Java caller implements invoke and
   * returns Unit.INSTANCE.
   */
  void showRetry(String message, Function0<Unit> retry);

  void showSaveFailure();

  void showSaveLimitMessage(String title, String message);

  void showStorageLimitDialog(int availableSpace);

  void showAttachmentsArea(boolean isVisible);

  void showEditHint();

  void showLabelsHint();

  void showFoldersHint();

  void showReminderHint();

  void updateLayout();
}
