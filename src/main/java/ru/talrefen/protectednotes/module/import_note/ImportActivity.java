/*
 * Turns a plain-text share into a saved note and opens it in the editor. On first creation it
 * checks that the intent is ACTION_SEND with type text/plain. It then either opens the editor
 * right away or, when protection is enabled, sets the lock state and lets onLockResult open it.
 * Opening builds a Note from the intent extras, saves it through the router to get an id, and
 * shows EditNoteFragment for that id. The editor's back and goBack callbacks close the activity.
 */
package ru.talrefen.protectednotes.module.import_note;

import app.host.BaseActivity;
import app.model2.Note;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.editnote.EditNoteFragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class ImportActivity extends BaseActivity implements EditNoteFragment.Host {

    private static final String TAG2 = "TAGG : " + ImportActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        // On recreation the fragment manager restores the editor. Running this block only on first
        // creation keeps the shared text from being saved as a second note.
        if (savedInstanceState == null) {
            analyticsLogger.logImportActivityOpened();
            if (!isSendTextIntent()) {
                showToast(getString(R.string.error_something_went_wrong));
                finish();
                return;
            }

            if (prefs.isProtectionEnabled()) setLockState(true);
            else openEditorForImport();
        }
    }

    @Override
    protected boolean allowsAutoLockPrompt() {
        return true;
    }

    @Override
    protected void onLockResult(int state) {
        // The state value is not checked; the editor opens for any lock result.
        openEditorForImport();
    }

    private boolean isSendTextIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        return Intent.ACTION_SEND.equals(action) && "text/plain".equals(type);
    }

    private void openEditorForImport() {
        Bundle extras = getIntent().getExtras();
        // A send intent without extras has nothing to import, so the screen closes without a
        // message.
        if (extras == null) {
            finish();
            return;
        }

        Note note = buildNoteFromIntent(extras);
        long id;
        try {
            id = router.saveNote(note);
        } catch (IllegalStateException ex) {
            showToast(getString(R.string.error_something_went_wrong));
            finish();
            return;
        }
        showFragment(EditNoteFragment.Companion.newInstance(id, note.getColor(), false, null, null, 0));
    }

    private Note buildNoteFromIntent(Bundle extras) {
        // The subject wins over the title. For example, with no subject but a title "Shopping",
        // the note is titled "Shopping". Missing keys give empty strings, never null.
        String title = extras.getString(Intent.EXTRA_SUBJECT, "");
        if (title.isEmpty()) title = extras.getString(Intent.EXTRA_TITLE, "");
        String content = extras.getString(Intent.EXTRA_TEXT, "");

        Note note = new Note();
        note.setTitle(title);
        note.setContent(content);
        return note;
    }

    private void showFragment(Fragment fragment) {
        // Using replace keeps at most one fragment in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    // EditNoteFragment.Host

    @Override
    public void onFinish() {
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void setNavigationEnabled(boolean enabled) {
        // ignore
    }

    @Override
    public void requestBack() {
        // ignore
    }

    /**
     * Back from the editor closes the import screen.
     */
    @Override
    public void onNoteBackPressed() {
        finish();
    }

    @Override
    public void showMessage(String message) {
        // ignore
    }

    @Override
    public void onReturnToScreen() {
        // ignore
    }

    @Override
    public void refreshLabels() {
        // do nothing
    }
}
