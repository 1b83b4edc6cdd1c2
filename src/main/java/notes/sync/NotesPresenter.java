/*
 * Drives the trash screen. loadNotes fetches notes from NoteCleaner on the IO scheduler and
 * delivers them on the default scheduler. It drops hidden notes in fake-password mode, copies the
 * rest into its own list, pushes that list to the adapter and updates the empty view. deleteNotes
 * removes that same list and reloads afterwards, while emptyTrash detaches the view before
 * deleting. attachView and setAdapter must both be called before loadNotes or any other method
 * that touches the view or adapter, and the fragment does this in onCreateView.
 */
package notes.sync;

import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import app.attrs.SchedulersFactory;
import app.analytics.AppPreferences;
import app.module.fragments.NotesAdapter;
import app.model2.Note;
import ru.talrefen.protectednotes.R;

import io.reactivex.observers.DisposableObserver;

public class NotesPresenter {

  private NoteCleaner notesRepository;
  private AppPreferences sortSettings;
  private SchedulersFactory schedulers;
  private Resources resources;

  private NotesView view;
  private NotesAdapter adapter;

  /**
   * The same list object is given to the adapter, so a placeholder that TrashNotesAdapter inserts
   * at index 0 also lands here; it is inserted only into a non-empty list, so the size checks
   * below still see an empty trash as empty.
   */
  private ArrayList<Note> notes = new ArrayList<>();
  private int columnCount;

  public NotesPresenter(NoteCleaner notesRepository,
                        SchedulersFactory schedulers,
                        AppPreferences sortSettings,
                        Resources resources) {
    this.notesRepository = notesRepository;
    this.sortSettings = sortSettings;
    this.resources = resources;
    this.schedulers = schedulers;
  }

  /**
   * Removes protected notes from the given list in place through its iterator, which avoids a
   * ConcurrentModificationException, and returns that same list.
   */
  private List<Note> removeHiddenNotes(List<Note> notes) {
    ListIterator<Note> iterator = notes.listIterator();
    while (iterator.hasNext()) {
      if (iterator.next().isSelectiveProtection()) iterator.remove();
    }
    return notes;
  }

  private void updateEmptyState() {
    // Based on the adapter's current list, not on this.notes.
    boolean allRemoved = adapter.getNotes().size() == 0;
    view.setEmptyViewVisible(allRemoved);
  }


  private void showNotes(List<Note> data) {
    List<Note> notes = sortSettings.isInFakePasswordMode() ? removeHiddenNotes(data) : data;
    // Clearing first makes each load replace the previous contents instead of appending to them.
    this.notes.clear();
    this.notes.addAll(notes);
    adapter.setAllNotes(this.notes);
    updateEmptyState();
  }



  public void attachView(NotesView view) {
    this.view = view;
  }

  public void confirmEmptyTrash() {
    if (notes.size() == 0) return;
    view.showEmptyTrashConfirmation();
  }

  public void emptyTrash() {
    view = null;
    // The subscription is not stored; the deleted count and any error only reach the log.
    notesRepository.deleteAllNotes()
            .subscribeOn(schedulers.getIoScheduler())
            .observeOn(schedulers.getDefaultScheduler())
            .subscribe(new DisposableObserver<Integer>() {
              @Override
              public void onComplete() {

              }

              @Override
              public void onError(Throwable e) {
                Log.e("TAG", "onBillingError: ", e);
              }

              @Override
              public void onNext(Integer deletedCount) {
                Log.d("TAG", deletedCount + " notes deleted from trash");
              }
            });
  }

  public void deleteNotes() {
    if (notes.size() == 0) return;

    // Hands over the presenter's whole list; success is signalled by onComplete, which reloads,
    // while emitted values are ignored.
    notesRepository.removeNotes(notes)
            .subscribeOn(schedulers.getIoScheduler())
            .observeOn(schedulers.getDefaultScheduler())
            .subscribe(new DisposableObserver<Boolean>() {
              @Override
              public void onComplete() {
                loadNotes();
              }

              @Override
              public void onError(Throwable e) {
                view.showMessage(resources.getString(R.string.alert_note_delete_error));
              }

              @Override
              public void onNext(Boolean data) {

              }
            });
  }

  public void loadNotes() {
    // countNotes emits lists of notes, and each emitted list replaces what is shown.
    notesRepository.countNotes()
            .subscribeOn(schedulers.getIoScheduler())
            .observeOn(schedulers.getDefaultScheduler())
            .subscribe(new DisposableObserver<List<Note>>() {
              @Override
              public void onComplete() {

              }

              @Override
              public void onError(Throwable e) {
                view.showMessage(resources.getString(R.string.alert_note_delete_error));
              }

              @Override
              public void onNext(List<Note> data) {
                showNotes(data);
              }
            });
  }

  public void showError() {
    // Called for any tap on a row; it only shows a fixed message.
    view.showMessage(resources.getString(R.string.alert_note_click));
  }

  public void onNoteDeleted() {
    updateEmptyState();
  }

  public void setDisplayOption(boolean active) {
    // Persists the preview setting and applies it to the adapter right away.
    sortSettings.setShowContent(active);
    adapter.setShowPreview(active);
  }

  public void onDataChanged() {
    updateEmptyState();
  }

  public void setAdapter(NotesAdapter adapter) {
    this.adapter = adapter;
  }

  public void setColumnCount(int columnCount) {
    this.columnCount = columnCount;
  }

  public void updateLayoutMode() {
    int type = sortSettings.getNotesViewType();
    // Only 0 and 1 are handled; any other value leaves the current layout manager in place.
    switch (type) {
      case 0:
        view.hideProgress();
        break;
      case 1:
        view.setSortOrder(columnCount);
        break;
    }
  }

  public void updateMenuState() {
    boolean filtered = sortSettings.isShowContent();
    view.setFilterActive(filtered);
  }

}
