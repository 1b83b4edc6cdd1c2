/*
 * Exercises the notes list screen in Robolectric. Notes saved through the activity's router appear
 * after a list-update broadcast, and the tests check that sorting reorders them, search filters
 * them and a swipe moves one to the trash. Other tests check that a password added from the drawer
 * is listed and that a reminder chip uses the twelve-hour clock. The list loads off the main
 * thread, so assertions go through shownTitles, which lays the recycler out at a fixed 1080 by
 * 1920 and polls until the titles match or five seconds pass. Because the caller compares the
 * returned list, a timeout shows up as a mismatch listing the actual titles.
 */
package ru.talrefen.protectednotes.module.notelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.analytics.AppPreferences;
import app.model2.Category;
import app.model2.Note;
import app.module.fragments.NoteAdapterActions;
import app.module.fragments.SwipeActionCallback;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.password_manager.PasswordEditActivity;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    @Test
    public void storedNotesShowInTheListSearchNarrowsItAndSortOrdersIt() throws Exception {
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class).setup().get();
        // The notes are saved in an order that matches neither tested sort, so each sort change
        // has to move them.
        save(activity, "Bananas", "yellow fruit");
        save(activity, "Apples", "red fruit");
        save(activity, "Carrots", "orange root");
        // What BaseActivity sends after a change to the stored notes.
        activity.sendNoteListUpdateBroadcast();

        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.notes_list_frame);
        RecyclerView recycler = list.requireView().findViewById(R.id.recycler_view);
        Toolbar toolbar = list.requireView().findViewById(R.id.toolbar);

        // After action_sort_changed the expected order is alphabetical from A to Z.
        tapMenu(toolbar, R.id.action_sort_changed);
        assertEquals(Arrays.asList("Apples", "Bananas", "Carrots"), shownTitles(recycler, "Apples", "Bananas", "Carrots"));

        tapMenu(toolbar, R.id.action_sort_name_desc);
        assertEquals(Arrays.asList("Carrots", "Bananas", "Apples"), shownTitles(recycler, "Carrots", "Bananas", "Apples"));

        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("fruit", true);
        assertEquals(Arrays.asList("Bananas", "Apples"), shownTitles(recycler, "Bananas", "Apples"));

        // Collapsing the search view clears the filter, and all three notes come back in the same
        // descending order.
        search.collapseActionView();
        assertEquals(Arrays.asList("Carrots", "Bananas", "Apples"), shownTitles(recycler, "Carrots", "Bananas", "Apples"));
    }

    @Test
    public void swipingANoteAwayFollowsTheSwipeSettingAndMovesItToTheTrash() throws Exception {
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class).setup().get();
        save(activity, "Bananas", "yellow fruit");
        save(activity, "Apples", "red fruit");
        activity.sendNoteListUpdateBroadcast();
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.notes_list_frame);
        RecyclerView recycler = list.requireView().findViewById(R.id.recycler_view);
        // Waits for the first load, Apples before Bananas, so adapter position 0 is Apples when it
        // is swiped.
        shownTitles(recycler, "Apples", "Bananas");

        AppPreferences prefs = new AppPreferences(activity);
        // The anonymous subclass stubs the three UI callbacks with no-ops; the two false flags are
        // passed as they stand.
        SwipeActionCallback callback = new SwipeActionCallback(activity, prefs,
                (NoteAdapterActions) recycler.getAdapter(), false, false) {
            public void onSwipeFinished() { }
            public void setSwipeActive(boolean active) { }
            public void showSwipeBackground(int color) { }
        };
        // Flipping the preference between the two asserts shows isItemViewSwipeEnabled reads it on
        // each call.
        prefs.setSwipeToDeleteEnabled(false);
        assertFalse(callback.isItemViewSwipeEnabled());
        prefs.setSwipeToDeleteEnabled(true);
        assertTrue(callback.isItemViewSwipeEnabled());

        // Swiping position 0 towards START removes Apples from the adapter straight away.
        callback.onSwiped(recycler.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        assertEquals(Arrays.asList("Bananas"), shownTitles(recycler, "Bananas"));
        // Trashing finishes in the background, so this polls for up to 500 rounds of 10 ms before
        // it reads the first trashed note.
        for (int i = 0; i < 500 && activity.router.getTrashedNotes().isEmpty(); i++) Thread.sleep(10);
        assertEquals("Apples", ((Note) activity.router.getTrashedNotes().get(0)).getTitle());
    }

    @Test
    public void passwordSavedFromTheDrawersPasswordListIsListed() throws Exception {
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class).setup().get();
        activity.openDrawer();
        // drawer_passwords puts the password list into notes_list_frame; idling the main looper
        // commits that change before the lookup.
        activity.findViewById(R.id.drawer_passwords).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment passwords = activity.getSupportFragmentManager().findFragmentById(R.id.notes_list_frame);
        RecyclerView recycler = passwords.requireView().findViewById(R.id.rv_notes);
        assertEquals(0, recycler.getAdapter().getItemCount());

        // fb_add starts the editor for a result; its intent is captured so the editor can be built
        // from it and the result sent back.
        passwords.requireView().findViewById(R.id.fb_add).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        PasswordEditActivity editor = Robolectric.buildActivity(PasswordEditActivity.class, request).setup().get();
        ((EditText) editor.findViewById(R.id.url_editor)).setText("www.example.com");
        ((EditText) editor.findViewById(R.id.login_editor)).setText("alice");
        ((EditText) editor.findViewById(R.id.password_editor)).setText("s3cret!");
        editor.findViewById(R.id.save_button).performClick();
        // The editor finishing shows the save was accepted.
        assertTrue(editor.isFinishing());
        // Robolectric does not deliver results on its own; receiveResult hands RESULT_OK back to
        // the activity that started the editor.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

        // Polls up to 500 rounds of 10 ms, idling the main looper each time, until the reloaded
        // list has a row.
        for (int i = 0; i < 500 && recycler.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, recycler.getAdapter().getItemCount());
        // Rows are bound only after a layout, so the recycler is measured and laid out before the
        // row is read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        View row = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Example.com", ((TextView) row.findViewById(R.id.titleText)).getText().toString());
        assertEquals("alice", ((TextView) row.findViewById(R.id.loginText)).getText().toString());
    }

    @Test
    public void aNotesReminderShowsInTheListOnTheTwelveHourClockTheUserChose() throws Exception {
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class).setup().get();
        // The clock preference is set before the note is saved and the list is loaded.
        new AppPreferences(activity).set24HoursTimeSet(false);
        // 21:30 tomorrow keeps the reminder in the future; on the twelve-hour clock it reads 9:30
        // PM.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_YEAR, 1);
        at.set(Calendar.HOUR_OF_DAY, 21);
        at.set(Calendar.MINUTE, 30);
        Note note = new Note();
        note.setTitle("Call mum");
        note.setReminder(new Category(at.getTimeInMillis(), 0));
        activity.router.saveNote(note);
        activity.sendNoteListUpdateBroadcast();

        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.notes_list_frame);
        RecyclerView recycler = list.requireView().findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Call mum"), shownTitles(recycler, "Call mum"));
        // The reminder chip is the first child of labels_layout; endsWith allows for a date in
        // front of the time.
        ViewGroup chips = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.labels_layout);
        String reminder = ((TextView) chips.getChildAt(0)).getText().toString();
        assertTrue(reminder, reminder.endsWith("9:30 PM"));
    }

    private static void save(NotesActivity activity, String title, String content) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(content);
        activity.router.saveNote(note);
    }

    /**
     * performIdentifierAction runs the item's handler as if it had been tapped, without opening
     * the overflow menu.
     */
    private static void tapMenu(Toolbar toolbar, int id) {
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    /** Titles on screen; the list loads off the main thread, so this waits up to 5 s for them. */
    private static List<String> shownTitles(RecyclerView recycler, String... expected) throws InterruptedException {
        List<String> titles = titlesOnScreen(recycler);
        // Stops early once the titles equal expected; otherwise it returns the last titles read,
        // so the caller's assertEquals shows the difference.
        for (int i = 0; i < 500 && !titles.equals(Arrays.asList(expected)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            titles = titlesOnScreen(recycler);
        }
        return titles;
    }

    /**
     * Forces a measure and layout at 1080 by 1920, then reads note_title from each adapter
     * position's holder; this assumes every item fits on screen, because
     * findViewHolderForAdapterPosition gives null for a position with no bound view.
     */
    private static List<String> titlesOnScreen(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.note_title)).getText().toString());
        }
        return titles;
    }
}
