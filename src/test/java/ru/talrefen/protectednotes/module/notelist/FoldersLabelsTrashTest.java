/*
 * Runs the drawer screens of NotesActivity against notes saved directly through its router:
 * folders, labels and the trash. Each check first idles the main looper, then lays out a
 * RecyclerView and reads the text of one view per row. Lists load off the main thread, so the
 * local waitFor polls up to 500 times with a 10 ms sleep between polls. The trash test also covers
 * the rule that notes trashed more than 60 days ago are deleted when the trash is left.
 */
package ru.talrefen.protectednotes.module.notelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.model2.ItemRecord;
import app.model2.Note;
import app.model2.TimedItem;
import app.module.fragments.NoteAdapterActions;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.labels.LabelActivity;

/**
 * Each test builds its own NotesActivity, and the helpers below fetch the fragment currently in
 * notes_list_frame after each navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class FoldersLabelsTrashTest {

    @Test
    public void aFolderHoldsTheNoteMovedIntoIt() throws Exception {
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class).setup().get();
        // "Loose" has no folder, so it must be missing from the folder's list later.
        save(activity, "Loose", null);
        activity.findViewById(R.id.drawer_folders).performClick();
        View folders = screen(activity);

        folders.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_category_name)).setText("Work");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        RecyclerView rows = folders.findViewById(R.id.rv_folders);
        assertEquals(Arrays.asList("Work"), shown(rows, R.id.tv_category_name, "Work"));

        // The folder just created is read back from the router to get the id that the next note is
        // saved under.
        TimedItem folder = (TimedItem) activity.router.getFolders(2).get(0);
        save(activity, "Filed", folder);
        // The row's menu button opens the folder's notes in the list frame, and only "Filed" must
        // show there.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_menu).performClick();
        RecyclerView list = screen(activity).findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Filed"), shown(list, R.id.note_title, "Filed"));
    }

    @Test
    public void aLabelFiltersTheList() throws Exception {
        ActivityController<NotesActivity> controller = Robolectric.buildActivity(NotesActivity.class).setup();
        NotesActivity activity = controller.get();
        activity.findViewById(R.id.drawer_labels).performClick();
        // The drawer only starts LabelActivity by intent, so the test builds that activity from
        // the intent itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        LabelActivity labels = Robolectric.buildActivity(LabelActivity.class, next).setup().get();
        ShadowDialog.getLatestDialog().dismiss(); // the labels help shows on the first visit

        labels.findViewById(R.id.fab_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_label_name)).setText("Home");
        ((ViewGroup) dialog.findViewById(R.id.label_colors)).getChildAt(3).performClick();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        RecyclerView labelRows = labels.findViewById(R.id.rv_labels);
        assertEquals(Arrays.asList("Home"), shown(labelRows, R.id.text_title, "Home"));
        ItemRecord home = (ItemRecord) activity.router.getLabels().get(0);
        assertEquals(3, home.getPosition());
        labels.onBackPressed();

        Note labelled = save(activity, "Groceries", null);
        // The label is attached in memory and then persisted with saveNote, without going through
        // the editor.
        labelled.setLabels(new ArrayList<>(Arrays.asList(home)));
        activity.router.saveNote(labelled);
        save(activity, "Unlabelled", null);
        // Pause and resume come before the drawer is read; its label list then holds "Home".
        controller.pause().resume();
        ViewGroup drawerLabels = activity.findViewById(R.id.drawer_label_list);
        assertEquals("Home", ((TextView) drawerLabels.getChildAt(0)).getText().toString());
        // Tapping the label in the drawer filters the list to notes carrying it, so "Unlabelled"
        // drops out.
        drawerLabels.getChildAt(0).performClick();
        RecyclerView list = screen(activity).findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Groceries"), shown(list, R.id.note_title, "Groceries"));
    }

    @Test
    public void aRestoredNoteIsBackInTheListAndAnEmptiedTrashIsEmpty() throws Exception {
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class).setup().get();
        // The two trashed notes come from overrideNote; the trash below counts them together with
        // "Old".
        activity.router.overrideNote(save(activity, "Keep", null));
        activity.router.overrideNote(save(activity, "Drop", null));
        Note old = save(activity, "Old", null);
        // 61L makes the product long: 61 x 24 x 60 x 60 x 1000 = 5,270,400,000 ms, more than int
        // can hold. It sets the delete date 61 days back, past the 60-day limit.
        old.setDateDelete(System.currentTimeMillis() - 61L * 24 * 60 * 60 * 1000);
        activity.router.saveNote(old);
        activity.findViewById(R.id.drawer_trash).performClick();
        RecyclerView trash = screen(activity).findViewById(R.id.messageRecyclerView);
        // Row 0 is the hint on how to restore and delete.
        assertEquals(4, count(trash, 4));

        // The hint row has no note_title, so its text is null and indexOf still returns the
        // position of "Keep".
        int keep = rowOf(trash, "Keep");
        ((NoteAdapterActions) trash.getAdapter()).removeItem(keep, true); // swiped right
        activity.findViewById(R.id.drawer_notes).performClick();
        // Leaving the trash deletes the notes trashed more than 60 days ago.
        waitFor(() -> activity.router.getTrashedNotes().size() == 1);
        assertEquals(1, activity.router.getTrashedNotes().size());
        assertEquals("Drop", ((Note) activity.router.getTrashedNotes().get(0)).getTitle());
        RecyclerView list = screen(activity).findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Keep"), shown(list, R.id.note_title, "Keep"));

        activity.findViewById(R.id.drawer_trash).performClick();
        View trashScreen = screen(activity);
        trash = trashScreen.findViewById(R.id.messageRecyclerView);
        // Two rows: the hint and "Drop".
        assertEquals(2, count(trash, 2));
        ((Toolbar) trashScreen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_action_empty_trash, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Emptying the trash after confirmation also drops the hint row, leaving the adapter with
        // zero items.
        assertEquals(0, count(trash, 0));
        assertTrue(activity.router.getTrashedNotes().isEmpty());
    }

    private static Note save(NotesActivity activity, String title, TimedItem folder) {
        // The note gets the content "<title> text". A folder id is set only when a folder is
        // passed, and the id returned by saveNote is written back so callers can save the same
        // note again.
        Note note = new Note();
        note.setTitle(title);
        note.setContent(title + " text");
        if (folder != null) note.setFolderId(folder.getId());
        note.setId(activity.router.saveNote(note));
        return note;
    }

    private static View screen(NotesActivity activity) {
        // Idling first runs pending fragment transactions from the last drawer tap, so the
        // fragment found is the new screen.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.notes_list_frame);
        return fragment.requireView();
    }

    private static int rowOf(RecyclerView recycler, String title) {
        List<String> titles = texts(recycler, R.id.note_title);
        // Returns -1 if no row shows that title.
        return titles.indexOf(title);
    }

    private static int count(RecyclerView recycler, int expected) throws InterruptedException {
        // Returns the actual count after waiting, so a timeout shows the real number in the
        // caller's assertEquals.
        waitFor(() -> recycler.getAdapter().getItemCount() == expected);
        return recycler.getAdapter().getItemCount();
    }

    /** Texts on screen; lists load off the main thread, so this waits up to 5 s for them. */
    private static List<String> shown(RecyclerView recycler, int textId, String... expected) throws InterruptedException {
        // Returning the texts after the wait, not a boolean, lets a mismatch print the rows
        // actually shown.
        waitFor(() -> texts(recycler, textId).equals(Arrays.asList(expected)));
        return texts(recycler, textId);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep and ends early once true. After 500 tries,
        // about 5 s, it returns silently and leaves failure to the caller's assertion.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling after each sleep runs the results that background loads have posted to the
            // main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> texts(RecyclerView recycler, int textId) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            // A row whose holder is not bound, or that lacks the view, such as the trash hint,
            // adds null so positions still match adapter positions.
            TextView text = holder == null ? null : holder.itemView.findViewById(textId);
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }
}
