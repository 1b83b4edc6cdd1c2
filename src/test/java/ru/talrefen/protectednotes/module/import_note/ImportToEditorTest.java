/*
 * Takes one note from shared text through the import screen and the editor. A share intent
 * carrying a subject and text opens the import screen, and the test edits the title and content
 * there, undoes one step, sets a colour and comes back from the labels screen. On back the note is
 * saved once. The test reopens it in the editor, checks the title, text and background colour,
 * turns it into a checklist, checks the first item, and confirms both the stored content and a
 * fresh editor show that item checked.
 */
package ru.talrefen.protectednotes.module.import_note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.Robo.find;
import static host.Robo.idle;
import static host.Robo.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.model2.Note;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.checklistview.models.ChecklistGroup;
import ru.talrefen.protectednotes.module.editnote.NoteEditorActivity;

/**
 * Text shared to the app becomes a note; the user edits it in the editor, undoes, picks a colour, goes back,
 * reopens it, turns it into a checklist and checks an item.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportToEditorTest {

    @Test
    public void sharedTextIsEditedSavedAndReopensWithItsTitleTextColourAndCheckedItems() {
        Intent share = new Intent(RuntimeEnvironment.getApplication(), ImportActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Groceries").putExtra(Intent.EXTRA_TEXT, "milk");
        ActivityController<ImportActivity> importing = Robolectric.buildActivity(ImportActivity.class, share).setup();
        ImportActivity activity = importing.get();
        EditText title = activity.findViewById(R.id.edit_title);
        // The title view may not exist until the screen has loaded, hence the null guard in the
        // polled condition.
        waitFor(() -> title != null && "Groceries".equals(title.getText().toString()));
        EditText content = activity.findViewById(R.id.content_edit_text);
        assertEquals("milk", content.getText().toString());

        // Typing: each pause of half a second leaves one undo step.
        title.setText("Groceries list");
        content.setText("milk\neggs");
        // Each idle(600) lets more than half a second pass, so the two edits become separate undo
        // steps: "milk\neggs" and then "milk\neggs\nbread".
        idle(600);
        content.setText("milk\neggs\nbread");
        idle(600);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_note);
        // The toolbar item with id action_archive_note undoes here: afterwards the content is back
        // from three lines to "milk\neggs", one step earlier.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_archive_note, 0));
        idle(600);
        assertEquals("milk\neggs", content.getText().toString());

        activity.findViewById(R.id.button_note_color).performClick();
        idle(0);
        // In the colour dialog, color_3 is the swatch whose colour resolves to color_picker_red,
        // the value the background is later compared with.
        View red = ShadowDialog.getLatestDialog().findViewById(R.id.color_3);
        red.performClick();
        int colour = activity.getColor(R.color.color_picker_red);
        idle(600);

        // The labels screen, left by back, returns OK to the import screen: the note is not shared again.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_note_labels, 0));
        idle(0);
        // The labels screen is started for a result. The test delivers RESULT_OK itself, as back
        // from that screen would, and the note must not be imported a second time.
        Intent labels = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(labels, Activity.RESULT_OK, new Intent());
        idle(600);

        activity.onBackPressed();
        importing.pause().stop().destroy();
        List<Note> notes = activity.router.getAllNotes();
        // Exactly one note proves that back saved the edits into the imported note rather than
        // adding a new one.
        assertEquals(1, notes.size());
        long id = notes.get(0).getId();

        ActivityController<NoteEditorActivity> editing = open(id);
        FragmentActivity editor = editing.get();
        EditText reopenedTitle = editor.findViewById(R.id.edit_title);
        waitFor(() -> "Groceries list".equals(reopenedTitle.getText().toString()));
        assertEquals("milk\neggs", ((EditText) editor.findViewById(R.id.content_edit_text)).getText().toString());
        // The colour is stored with the note: the reopened editor paints the scroll view with a
        // ColorDrawable of that exact value.
        assertEquals(colour, ((ColorDrawable) editor.findViewById(R.id.scroll_view).getBackground()).getColor());

        editor.findViewById(R.id.button_checklist_mode).performClick();
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ChecklistGroup checklist = find(editor.findViewById(R.id.scroll_view), ChecklistGroup.class);
        assertNotNull(checklist);
        ((CheckBox) checklist.getChildAt(0).getChildAt(0)).performClick();
        idle(0);
        editor.onBackPressed();
        editing.pause().stop().destroy();

        // The router still reads the database after the import activity is destroyed, so it serves
        // as the source of truth for what was saved.
        Note saved = activity.router.getNoteById(id);
        assertTrue(saved.isChecklist());
        assertEquals("[ ] eggs\n[x] milk", saved.getContent());
        FragmentActivity reopened = open(id).get();
        waitFor(() -> find(reopened.findViewById(R.id.scroll_view), ChecklistGroup.class) != null);
        ChecklistGroup items = find(reopened.findViewById(R.id.scroll_view), ChecklistGroup.class);
        assertEquals("milk", items.getChildAt(1).getEditText().getText().toString());
        assertTrue(((CheckBox) items.getChildAt(1).getChildAt(0)).isChecked());
    }

    /**
     * setup() takes the editor through create, start and resume for the given note id; the caller
     * destroys it through the returned controller.
     */
    private static ActivityController<NoteEditorActivity> open(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEditorActivity.class)
                .putExtra(NoteEditorActivity.EXTRA_NOTE_ID, id);
        return Robolectric.buildActivity(NoteEditorActivity.class, intent).setup();
    }
}
