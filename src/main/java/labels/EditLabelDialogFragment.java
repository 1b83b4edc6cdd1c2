/*
 * Shows a dialog that edits the label passed in through newInstance. The name field is prefilled
 * from the label, and the selected colour starts at the label's position. Seven swatches, each
 * showing the label's name, let the user pick a colour, and markSelected restyles them after each
 * tap. Save writes the name and colour back into that same label object and passes it to the host
 * activity's onLabelClicked. The host must implement LabelSelectionListener, or the cast throws.
 */
package labels;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.labels.LabelSelectionListener;
import app.model2.ItemRecord;
import app.util.ColorPalette;
import ru.talrefen.protectednotes.R;

/**
 * Names and colours a label (new or existing); Save hands it to the host activity, a
 * LabelSelectionListener. The colour is the label's position, 0 to 6.
 */
public class EditLabelDialogFragment extends DialogFragment {

  private static final String LABEL_KEY = "label";
  private static final int COLOR_COUNT = 7;

  private int selectedColor;

  public static EditLabelDialogFragment newInstance(ItemRecord label) {
    Bundle args = new Bundle();
    args.putParcelable(LABEL_KEY, label);
    EditLabelDialogFragment fragment = new EditLabelDialogFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final ItemRecord label = requireArguments().getParcelable(LABEL_KEY);
    View view = getLayoutInflater().inflate(R.layout.dialog_edit_label, null);
    final EditText nameView = view.findViewById(R.id.et_label_name);
    nameView.setText(label.getName());
    // Starting from the stored position means the current colour is marked as soon as the dialog
    // opens.
    selectedColor = label.getPosition();

    final LinearLayout colorsView = view.findViewById(R.id.label_colors);
    for (int i = 0; i < COLOR_COUNT; i++) {
      // This final copy gives each swatch's listener its own index, 0 to 6.
      final int color = i;
      TextView swatch = new TextView(requireContext());
      // An empty name would make an empty swatch, so the placeholder " A " keeps the colour
      // visible.
      swatch.setText(label.getName().isEmpty() ? " A " : " " + label.getName() + " ");
      swatch.setPadding(8, 8, 8, 8);
      swatch.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          selectedColor = color;
          markSelected(colorsView);
        }
      });
      colorsView.addView(swatch);
    }
    // This runs after the loop because markSelected styles the children that exist, and they must
    // all be added first.
    markSelected(colorsView);

    return new AlertDialog.Builder(requireContext())
        .setTitle(R.string.label_edit_title)
        .setView(view)
        .setPositiveButton(R.string.save, (dialog, which) -> {
          // The label from the arguments is changed in place, and that same object goes to the
          // listener.
          label.setName(nameView.getText().toString());
          label.setPosition(selectedColor);
          ((LabelSelectionListener) requireActivity()).onLabelClicked(label);
        })
        .setNegativeButton(R.string.cancel, null)
        .create();
  }

  // The chosen colour shows in its secondary shade.
  private void markSelected(LinearLayout colorsView) {
    for (int i = 0; i < colorsView.getChildCount(); i++) {
      // Swatches are added in colour order, so child index i is also colour i.
      ColorPalette.applyLabelStyle(getResources(), i, i == selectedColor, false,
          (TextView) colorsView.getChildAt(i));
    }
  }
}
