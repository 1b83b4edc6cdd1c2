/*
 * A RecyclerView adapter that draws label rows and turns taps into four RxJava streams instead of
 * direct callbacks. A row tap toggles the label in the caller's selectedLabels list, which is
 * edited in place and capped at maxSelection entries. The two row buttons publish their label
 * unchanged. Highlighting is recomputed from selectedLabels on every bind, so a recycled row never
 * keeps a stale background. Callers load rows with setLabels and subscribe through the observe
 * methods, which deliver only taps made after subscribing.
 */
package app.labels;

import app.analytics.AppPreferences;
import app.model2.ItemRecord;
import app.util.ColorPalette;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.talrefen.protectednotes.R;

public class LabelsAdapter extends RecyclerView.Adapter {
  private Context context;
  private PublishSubject<ItemRecord> deletedSubject;
  private PublishSubject<ItemRecord> deselectedSubject;
  private AppPreferences listener;
  /**
   * The same List object the constructor received; toggleSelection adds to it and removes from it
   * directly, so the caller sees every change.
   */
  private List<ItemRecord> selectedLabels;
  private PublishSubject<ItemRecord> selectedSubject;
  private boolean readOnly;
  private PublishSubject<ItemRecord> infoSubject;
  /**
   * The adapter's own copy of the rows, refilled only by setLabels.
   */
  private List<ItemRecord> items;
  private final int maxSelection;

  public LabelsAdapter(Context c, AppPreferences l, List selected,
      boolean ro) {
    // Selection cap: with 10 labels already selected, tapping an unselected row changes nothing
    // and emits nothing.
    maxSelection = 10;
    selectedSubject = PublishSubject.create();
    deletedSubject = PublishSubject.create();
    deselectedSubject = PublishSubject.create();
    infoSubject = PublishSubject.create();

    items = new ArrayList<>();
    context = c;
    listener = l;
    selectedLabels = selected;
    readOnly = ro;
  }

  private void bindClickListeners(LabelViewHolder holder, ItemRecord label) {
    holder.root.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // In read-only mode row taps are ignored, but the two buttons below still publish.
        if (!readOnly) {
          toggleSelection(holder, label);
          listener.hideHintAddLabel();
        }
      }
    });
    holder.selectButton.setVisibility(View.VISIBLE);
    // selectButton taps reach observeDeletes subscribers, while deleteButton taps below reach
    // observeInfoClicks subscribers.
    holder.selectButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        deletedSubject.onNext(label);
      }
    });
    holder.deleteButton.setVisibility(View.VISIBLE);
    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        infoSubject.onNext(label);
      }
    });
  }

  private void setHighlighted(LabelViewHolder holder, boolean highlighted) {
    if (highlighted) {
      holder.root.setBackgroundColor(context.getResources().getColor(
          ColorPalette.getSelectedBackgroundColor(listener.getAppTheme())));
    } else {
      holder.root.setBackgroundResource(android.R.color.transparent);
    }
  }

  private void bindLabel(LabelViewHolder holder, ItemRecord label) {
    holder.titleView.setText(label.getName());
    ColorPalette.applyLabelStyle(context.getResources(), label.getPosition(),
        true, isTextVisible(), holder.titleView);
  }

  private boolean isSelected(ItemRecord label) {
    for (ItemRecord selected : selectedLabels) {
      // Membership is checked by id, so a different ItemRecord object with the same id counts as
      // selected.
      if (selected.getId() == label.getId()) {
        return true;
      }
    }

    return false;
  }

  private boolean isTextVisible() {
    return listener.getAppTheme() != 1;
  }

  private void toggleSelection(LabelViewHolder holder, ItemRecord label) {
    // The subject fires only after the list is updated, so subscribers already see the new
    // selection; an unselected label at the cap is silently skipped.
    if (isSelected(label)) {
      clearHighlight(holder);
      selectedLabels.remove(label);
      deselectedSubject.onNext(label);
    } else if (selectedLabels.size() < maxSelection) {
      setHighlighted(holder, true);
      selectedLabels.add(label);
      selectedSubject.onNext(label);
    }
  }

  private void clearHighlight(LabelViewHolder holder) {
    holder.root.setBackgroundResource(android.R.color.transparent);
  }

  public int getItemCount() {
    return items.size();
  }

  public Observable<ItemRecord> observeInfoClicks() {
    // hide() hands out a plain Observable, so subscribers cannot push events into the subject.
    return infoSubject.hide();
  }

  public Observable<ItemRecord> observeDeselected() {
    return deselectedSubject.hide();
  }

  public Observable<ItemRecord> observeDeletes() {
    return deletedSubject.hide();
  }

  public Observable<ItemRecord> observeSelected() {
    return selectedSubject.hide();
  }

  public void onBindViewHolder(
      RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateViewHolder only ever creates LabelViewHolder.
    bindLabelHolder((LabelViewHolder) holder, position);
  }

  public void bindLabelHolder(LabelViewHolder holder, int position) {
    final ItemRecord label = items.get(position);
    bindLabel(holder, label);
    boolean isSelected = isSelected(label);
    setHighlighted(holder, isSelected);
    // Listeners are replaced on every bind, so a recycled holder acts on its current label and not
    // the one it showed before.
    bindClickListeners(holder, label);
  }

  public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.item_label, parent, false);
    return new LabelViewHolder(view);
  }

  /**
   * Copies the elements of the given list, so later changes to that list reach the rows only
   * through another setLabels call; a null list throws from addAll.
   */
  public void setLabels(List labels) {
    items.clear();
    items.addAll(labels);
    notifyDataSetChanged();
  }

  class LabelViewHolder extends RecyclerView.ViewHolder {
    View root;
    ImageView selectButton;
    ImageView deleteButton;
    TextView titleView;

    public LabelViewHolder(View view) {
      super(view);
      root = view.findViewById(R.id.label_root);
      titleView = view.findViewById(R.id.text_title);
      selectButton = view.findViewById(R.id.info_button);
      deleteButton = view.findViewById(R.id.delete_button);
    }
  }
}
