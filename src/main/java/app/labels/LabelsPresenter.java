/*
 * Coordinates the label list screen. It loads labels from a NoteRepository on the io scheduler and
 * hands them to the adapter on the ui scheduler. It reacts to the adapter's four tap streams, and
 * runs saves and deletes on new threads against both the local repository and a BackendInteractor.
 * The labels list given to the constructor is shared with its creator and mutated here. attach
 * must come first, because the tap handlers use view and listRefresher without null checks. Loads
 * are not tied to attach, so their callbacks check view for null.
 */
package app.labels;

import android.content.res.Resources;
import android.util.Log;

import app.account.BackendInteractor;
import app.analytics.NoteRepository;
import app.attrs.SchedulersFactory;
import app.model2.ItemRecord;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import java.util.Iterator;
import java.util.List;

import ru.talrefen.protectednotes.R;

public class LabelsPresenter {
  private static final String TAG = "TAGG: " + LabelsPresenter.class.getSimpleName();

  private LabelsView view;
  /**
   * Set by attach and cleared by detach; background threads copy it into a local before calling
   * it.
   */
  private ListRefreshable listRefresher;
  private final CompositeDisposable disposables = new CompositeDisposable();

  private LabelsAdapter adapter;
  private NoteRepository dataSource;
  private BackendInteractor repository;
  private SchedulersFactory labelStore;
  private Resources resources;

  /**
   * The list object from the constructor, returned by getLabels and edited in place by the tap
   * handlers and the background threads.
   */
  private List<ItemRecord> labels;
  /**
   * When true, selections from the adapter are not added to labels, but deselections still remove
   * entries.
   */
  private boolean readOnly;

  public LabelsPresenter(LabelsAdapter adapter, NoteRepository dataSource,
      BackendInteractor repository, SchedulersFactory labelStore, Resources resources,
      List labels, boolean ro) {
    this.adapter = adapter;
    this.dataSource = dataSource;
    this.repository = repository;
    this.labelStore = labelStore;
    this.resources = resources;
    this.labels = labels;
    readOnly = ro;
  }

  private void onLabelRemoved(ItemRecord label) {
    removeLabelFromList(label);
  }

  private void onLabelChanged(ItemRecord label) {
    // Taps on the deletes stream only ask the view to drop the row; labels is left untouched here.
    view.removeLabel(label);
  }

  private void onLabelAdded(ItemRecord label) {
    if (!readOnly) {
      addLabelIfAbsent(label);
    }
  }

  private void onLabelsLoaded(List labels) {
    adapter.setLabels(labels);
    // A load can finish after detach, so the empty-state update is skipped without a view, while
    // the adapter still receives the rows.
    if (view != null) {
      view.setEmptyViewVisible(labels.isEmpty());
    }
  }

  private void removeLabelFromList(ItemRecord label) {
    // Refresh runs before the list changes.
    listRefresher.refresh();

    Iterator iterator = labels.iterator();
    while (iterator.hasNext()) {
      // Compares with equals and keeps looping, so every equal entry is removed, not just the
      // first.
      if (label.equals(iterator.next())) {
        iterator.remove();
      }
    }
  }

  private void updateLabelInList(ItemRecord label) {
    for (ItemRecord labelInList : labels) {
      // Matches by id and copies only name and position onto the listed object, which keeps its
      // identity in the list.
      if (label.getId() == labelInList.getId()) {
        labelInList.setName(label.getName());
        labelInList.setPosition(label.getPosition());
      }
    }
  }

  static String getTag() {
    return TAG;
  }

  private void addLabelIfAbsent(ItemRecord label) {
    listRefresher.refresh();

    for (ItemRecord labelInList : labels) {
      // Duplicates are judged by id, so a label whose id is already listed is ignored, although
      // the refresh above has already run.
      if (label.getId() == labelInList.getId()) {
        return;
      }
    }

    labels.add(label);
  }

  /**
   * Each of these four listens to the adapter stream that its name gives.
   */
  private void subscribeToInfoClicks() {
    disposables.add(adapter.observeInfoClicks().subscribeWith(new DisposableObserver<Object>() {
      public void handleLabel(ItemRecord label) {
        onLabelSelected(label);
      }

      // The empty onError and onComplete are enough because the adapter only ever calls onNext on
      // its subjects.
      public void onError(Throwable error) {
      }

      public void onComplete() {
      }

      public void onNext(Object o) {
        handleLabel((ItemRecord) o);
      }
    }));
  }

  private void subscribeToDeselects() {
    disposables.add(adapter.observeDeselected().subscribeWith(new DisposableObserver<Object>() {
      public void handleLabel(ItemRecord label) {
        onLabelRemoved(label);
      }

      public void onError(Throwable error) {
      }

      public void onComplete() {
      }

      public void onNext(Object o) {
        handleLabel((ItemRecord) o);
      }
    }));
  }

  private void subscribeToDeletes() {
    disposables.add(adapter.observeDeletes().subscribeWith(new DisposableObserver<Object>() {
      public void handleLabel(ItemRecord label) {
        onLabelChanged(label);
      }

      public void onError(Throwable error) {
      }

      public void onComplete() {
      }

      public void onNext(Object o) {
        handleLabel((ItemRecord) o);
      }
    }));
  }

  private void subscribeToSelection() {
    disposables.add(adapter.observeSelected().subscribeWith(new DisposableObserver<Object>() {
      public void handleLabel(ItemRecord label) {
        onLabelAdded(label);
      }

      public void onError(Throwable error) {
      }

      public void onComplete() {
      }

      public void onNext(Object o) {
        handleLabel((ItemRecord) o);
      }
    }));
  }

  private void loadLabels() {
    // This subscription is not added to disposables, so detach does not cancel a load that is
    // already running.
    Observable
        .create(new ObservableOnSubscribe<Object>() {
          public void emitLabels(ObservableEmitter<Object> emitter) {
            try {
              // Runs on labelStore.io(). An IllegalStateException becomes onError, which logs it
              // and shows an error string if a view is attached.
              List labels = dataSource.getLabels();
              emitter.onNext(labels);
              emitter.onComplete();
            } catch (IllegalStateException ex) {
              emitter.onError(ex);
            }
          }

          public void subscribe(ObservableEmitter<Object> o) {
            emitLabels(o);
          }
        })
        .subscribeOn(labelStore.io())
        .observeOn(labelStore.ui())
        .subscribe(new DisposableObserver<Object>() {
          public void onError(Throwable error) {
            Log.e(getTag(), "Error loading labels: " + error.getMessage());
            if (view != null) {
              view.showError(resources.getString(R.string.error_loading_data));
            }
          }

          public void handleLabels(List labels) {
            onLabelsLoaded(labels);
          }

          public void onComplete() {
          }

          public void onNext(Object o) {
            handleLabels((List) o);
          }
        });
  }

  private void onLabelSelected(ItemRecord label) {
    view.confirmDeleteLabel(label);
  }

  public void reload() {
    loadLabels();
  }

  public void updateLabelAsync(final ItemRecord label) {
    new Thread(new Runnable() {
      public void run() {
        // Order: save locally, upload the saved result, then start a reload. The reload is
        // asynchronous and may land before or after the list edits below.
        ItemRecord savedLabel = dataSource.saveLabel(label);
        repository.uploadLabel(savedLabel);
        loadLabels();

        // New labels are not patched here; within this class labels grows only through the
        // selection stream.
        if (!label.isNew()) {
          updateLabelInList(label);
        }

        // Read once into a local so that a detach between the null check and the call cannot cause
        // a null dereference.
        ListRefreshable refresher = listRefresher;
        // contains compares savedLabel by equals, and savedLabel may be a different object from
        // label.
        if (labels.contains(savedLabel) && refresher != null) {
          refresher.refresh();
        }
      }
    }).start();
  }

  /**
   * Loads before subscribing; because PublishSubject does not replay, taps made before the
   * subscriptions exist are lost.
   */
  public void attach(LabelsView view, ListRefreshable listRefresher) {
    this.view = view;
    this.listRefresher = listRefresher;

    loadLabels();
    // Every attach adds four subscriptions, disposed on detach.
    subscribeToSelection();
    subscribeToDeletes();
    subscribeToDeselects();
    subscribeToInfoClicks();
  }

  /**
   * Background threads started before this skip the refresh afterwards.
   */
  public void detach() {
    // clear disposes the four tap subscriptions but leaves disposables usable, so a later attach
    // can add new ones.
    disposables.clear();
    view = null;
    listRefresher = null;
  }

  public List getLabels() {
    return labels;
  }

  /**
   * Needs an attached view; while detached, view is null and the call throws.
   */
  public void refreshView() {
    view.showAddLabelDialog();
  }

  public void deleteLabelAsync(final ItemRecord label) {
    new Thread(new Runnable() {
      public void run() {
        // Deletes locally, then remotely, then starts a reload; the list edit and refresh below
        // happen only if labels still holds an equal entry.
        dataSource.deleteLabel(label);
        repository.deleteLabel(label);
        loadLabels();

        if (labels.contains(label)) {
          labels.remove(label);
          ListRefreshable refresher = listRefresher;
          if (refresher != null) {
            refresher.refresh();
          }
        }
      }
    }).start();
  }
}
