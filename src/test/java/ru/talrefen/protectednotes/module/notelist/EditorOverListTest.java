/*
 * Drives the editor that NotesActivity opens in its editor_frame over the note list. The first new
 * note gets a title, text, the red colour and a newly created folder "Home". The second is
 * converted into a checklist. After each one, back hides the frame and removes the editor
 * fragment. The test then lays out the list's RecyclerView to read the rows shown, and checks the
 * stored notes through the activity's router for colour, folder and checklist content.
 */
package ru.talrefen.protectednotes.module.notelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static host.Robo.idle;
import static host.Robo.waitFor;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.model2.Note;
import app.model2.TimedItem;
import ru.talrefen.protectednotes.R;

/**
 * The editor opens over the list from the add button: a note gets a colour and a new folder, a second one becomes
 * a checklist; back closes the editor each time and the list shows both with their content.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorOverListTest {

    @Test
    public void notesWrittenOverTheListShowInItAfterBack() {
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class).setup().get();

        EditText title = openNewNote(activity);
        title.setText("Shopping");
        ((EditText) activity.findViewById(R.id.content_edit_text)).setText("bread");
        idle(600);
        activity.findViewById(R.id.button_note_color).performClick();
        idle(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.color_3).performClick();
        idle(600);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_note);
        // The move-to-folder action shows a DialogFragment under the tag
        // "move_to_folder_dialog_tag", which is how the test finds it.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_move_to_folder, 0));
        idle(0);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("move_to_folder_dialog_tag");
        picker.getDialog().findViewById(R.id.button_add_folder).performClick();
        idle(0);
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.folder_name)).setText("Home");
        // Confirming the create dialog adds "Home" to the picker's folder list while the picker
        // stays open.
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ListView folders = picker.getDialog().findViewById(R.id.folder_list);
        // Position 0 is taken to be the new folder; the adapter's id for that position is passed
        // so the picker selects the right folder.
        folders.performItemClick(null, 0, folders.getAdapter().getItemId(0));
        idle(600);
        activity.onBackPressed();
        idle(0);
        assertEquals(View.GONE, activity.findViewById(R.id.editor_frame).getVisibility());
        // Back closes the editor completely: the frame is GONE and no fragment stays attached to
        // it.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.editor_frame));

        EditText checklistTitle = openNewNote(activity);
        checklistTitle.setText("Todo");
        ((EditText) activity.findViewById(R.id.content_edit_text)).setText("milk\neggs");
        idle(600);
        activity.findViewById(R.id.button_checklist_mode).performClick();
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(600);
        activity.onBackPressed();
        idle(0);

        RecyclerView recycler = activity.getSupportFragmentManager().findFragmentById(R.id.notes_list_frame)
                .requireView().findViewById(R.id.recycler_view);
        waitFor(() -> shown(recycler).size() == 2);
        List<String> shown = shown(recycler);
        assertTrue(shown.toString(), shown.contains("Shopping: bread"));
        // Row order is not fixed, so the checklist row is matched only by its title prefix in
        // either position.
        assertTrue(shown.toString(), shown.get(0).startsWith("Todo") || shown.get(1).startsWith("Todo"));

        List<Note> notes = activity.router.getAllNotes();
        // Notes are matched by title rather than by list position, and the other note is then the
        // checklist.
        Note shopping = notes.get(0).getTitle().equals("Shopping") ? notes.get(0) : notes.get(1);
        Note todo = shopping == notes.get(0) ? notes.get(1) : notes.get(0);
        assertEquals(activity.getColor(R.color.color_picker_red), shopping.getColor());
        TimedItem home = (TimedItem) activity.router.getFolders(0).get(0);
        assertEquals("Home", home.getName());
        assertEquals(home.getId(), shopping.getFolderId());
        assertTrue(todo.isChecklist());
        // Each line of the text becomes an unchecked item in the same order: "milk\neggs" becomes
        // "[ ] milk\n[ ] eggs".
        assertEquals("[ ] milk\n[ ] eggs", todo.getContent());
    }

    /** Taps the list's add button and waits for the editor over the list; returns its title field. */
    private static EditText openNewNote(NotesActivity activity) {
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.notes_list_frame);
        list.requireView().findViewById(R.id.fab_add).performClick();
        idle(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editor_frame).getVisibility());
        // The title field is looked up in the activity because the editor is inflated into the
        // activity's own view tree.
        return activity.findViewById(R.id.edit_title);
    }

    /** Each row as "title: content". */
    private static List<String> shown(RecyclerView recycler) {
        // Measuring and laying out at an exact 1080x1920 makes the RecyclerView bind view holders,
        // since in a test no frame drives layout.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition finds only holders bound by the layout above.
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) row.findViewById(R.id.note_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.note_text)).getText());
        }
        return rows;
    }
}
