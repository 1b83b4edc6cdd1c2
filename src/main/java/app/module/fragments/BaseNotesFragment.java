/*
 * Abstract base for note-list fragments that gives them shared user messages, undo for deleted
 * notes through the adapter, empty-state toggling and a theme-based list background. Subclasses
 * set rootView, emptyContainer and adapter, and may override getFab so snackbars are passed to
 * attachSnackbarToFab together with a button. Every snackbar is built by makeSnackbar on the
 * window's top view when an activity is attached, or on rootView otherwise. Only the delete
 * snackbar is kept in a field, so dismissSnackbar can close that one alone.
 */
package app.module.fragments;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.analytics.AppPreferences;
import app.model2.Note;
import app.util.ViewUtilsKt;

import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.help.HelpActivity;
import ru.talrefen.protectednotes.module.notelist.NotesActivity;

// Base fragment for the notes screens
public abstract class BaseNotesFragment extends Fragment implements NoteListUi, NoteListFragmentActions {

    /**
     * Subclasses assign these three; setEmptyViewVisible dereferences emptyContainer and the undo
     * action dereferences adapter, so both must be set before those run.
     */
    protected View rootView;
    protected ViewGroup emptyContainer;
    protected NotesAdapter adapter;

    /**
     * Holds only the snackbar from the latest showNoteDeleted; the help and plain messages use
     * local snackbars that dismissSnackbar cannot reach.
     */
    private Snackbar snackbar;

    /**
     * The text is wrapped in a white font tag and parsed as HTML so the message renders in white;
     * duration is one of the Snackbar LENGTH constants.
     */
    private Snackbar makeSnackbar(String text, int duration) {
        View snackbarParent = getSnackbarParent();
        return Snackbar.make(snackbarParent, Html.fromHtml("<font color=\"#ffffff\">" + text + "</font>"), duration);
    }

    // Falls back to the fragment's root view when not attached to an activity
    private View getSnackbarParent() {
        Activity activity = getActivity();
        // getRootView climbs from the content view to the window's topmost view, so the snackbar
        // is laid out over the whole window.
        return activity == null ? rootView : activity.findViewById(android.R.id.content).getRootView();
    }

    /**
     * Returns null here; a subclass with a floating action button overrides this so that button is
     * what attachSnackbarToFab receives.
     */
    public FloatingActionButton getFab() {
        return null;
    }

    private void onUndoClicked(View view) {
        openHelp();
    }

    private void openHelp() {
        // isAdded guarantees getActivity is non-null before the help screen is launched.
        if (isAdded()) {
            HelpActivity.HelpLauncher.open(getActivity());
        }
    }

    @Override
    public void showNoteDeleted(final Note note, String text) {
        snackbar = makeSnackbar(text, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.label_undo, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // restoreNote reinserts at the index from the adapter's latest removeItem, so undo
                // puts the note back where it was swiped from.
                adapter.restoreNote(note);
                snackbar.dismiss();
            }
        });

        Snackbar attachedSnackbar = ViewUtilsKt.attachSnackbarToFab(snackbar, getFab());
        attachedSnackbar.show();

        snackbar.show();
    }

    @Override
    public void onItemLongClick(RecyclerView.ViewHolder viewHolder) {
    }

    @Override
    public void showMessageInActivity(String message) {
        if (isAdded()) {
            // getNotesActivity casts the host, so this requires the fragment to live in a
            // NotesActivity.
            getNotesActivity().showToast(message);
        }
    }

    protected NotesActivity getNotesActivity() {
        // Throws ClassCastException under any other host activity and returns null while the
        // fragment is detached.
        return (NotesActivity) getActivity();
    }

    @Override
    public void onOrderChanged() {
    }

    // Indefinite message with an action that opens the help screen
    @Override
    public void showUndoMessage(String text) {
        Snackbar snackbar = makeSnackbar(text, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.hint, view -> onUndoClicked(view));

        Snackbar attachedSnackbar = ViewUtilsKt.attachSnackbarToFab(snackbar, getFab());
        attachedSnackbar.show();

        snackbar.show();
    }

    // Common informative message
    @Override
    public void showMessage(String text) {
        if (text != null) {
            Snackbar snackbar = makeSnackbar(text, Snackbar.LENGTH_SHORT);

            Snackbar attachedSnackbar = ViewUtilsKt.attachSnackbarToFab(snackbar, getFab());
            attachedSnackbar.show();

            snackbar.show();
        }
    }

    @Override
    public void setEmptyViewVisible(boolean visible) {
        // INVISIBLE, not GONE, so the empty container keeps its layout space while hidden.
        emptyContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onNoteOpened(Note note) {
    }

    @Override
    public void closeScreen() {
        if (isAdded()) {
            getActivity().finish();
        }
    }

    @Override
    public void onNoteUpdated(String errorMessage, Note note) {
    }

    @Override
    public void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    protected void applyListBackground(RecyclerView container, AppPreferences settings) {
        // Theme value 1 gets a white background and any other value the light-theme gray;
        // NotesAdapter.isLargeLayout uses the same test.
        if (settings.getAppTheme() != 1) {
            container.setBackgroundColor(getResources().getColor(R.color.gray_for_light_theme));
        } else {
            container.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }
}
