package ru.talrefen.protectednotes.module.editnote;

import android.os.Bundle;

import app.host.BaseActivity;
import ru.talrefen.protectednotes.R;

/**
 * Opens one note in the editor on its own screen: the note whose id the "note_id" extra holds, or a
 * new note when there is none.
 */
public class NoteEditorActivity extends BaseActivity implements EditNoteFragment.Host {

    public static final String EXTRA_NOTE_ID = "note_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        // After recreation the fragment manager brings back the editor.
        if (savedInstanceState == null) {
            // -1 when the extra is missing, which opens a new note.
            long id = getIntent().getLongExtra(EXTRA_NOTE_ID, -1L);
            // The editor replaces, rather than adds to, what the container holds, so only one
            // editor is there.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, EditNoteFragment.Companion.newInstance(id, -1, false, null, null, 0))
                    .commit();
        }
    }

    // EditNoteFragment.Host

    @Override
    public void requestBack() {
        // All three ways back finish the activity, because the editor is its only screen.
        finish();
    }

    @Override
    public void onReturnToScreen() {
    }

    @Override
    public void onNoteBackPressed() {
        finish();
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void setNavigationEnabled(boolean enabled) {
    }

    @Override
    public void showMessage(String message) {
        // Shown as a toast, as NotesActivity does.
        showToast(message);
    }

    @Override
    public void refreshLabels() {
    }
}
