/*
 * Robolectric tests for the password manager. The first test builds the dependency graph by hand
 * from the AppModule and PasswordModule providers and connects the presenter to the adapter. It
 * then saves an entry through PasswordEditActivity, reloads the list, and checks the bound rows
 * and the raw database columns. It also edits the entry, reveals the new password and deletes the
 * entry. The second test opens the generator sheet from the editor and checks its output against
 * character-class patterns as the checkboxes are toggled. Because presenter loads and editor loads
 * complete asynchronously, every wait goes through waitFor, which pumps the main looper.
 */
package ru.talrefen.protectednotes.module.password_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.analytics.CryptoHelper;
import app.analytics.NoteRepository;
import app.analytics.NotesDbHelper;
import app.attrs.SchedulersFactory;
import app.di2.AppModule;
import app.di2.PasswordModule;
import app.di2.PasswordModuleCompat;
import app.di2.SecurityHelperCompat;
import app.model2.PasswordItem;
import app.util.EncryptedImageRepository;
import passwords.presenter.PasswordListPresenter;
import ru.talrefen.protectednotes.NotepadApp;
import ru.talrefen.protectednotes.R;

/**
 * The password list's presenter and adapter are joined as PasswordListFragment joins them; the edit screen and
 * the generator run as the user opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordManagerTest {

    /**
     * The Robolectric application cast to NotepadApp; it is the context for the editor intents and
     * for both module constructors.
     */
    private final NotepadApp app = (NotepadApp) RuntimeEnvironment.getApplication();

    /** Loads run on the io scheduler and report on the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of draining main-looper tasks and sleeping 10 ms, so a condition
        // gets roughly 5 seconds plus idling time. Draining is what delivers results posted back
        // from background threads.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Asserting after the loop turns a timeout into a test failure instead of letting the test
        // continue on stale state.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A null id opens an empty editor for a new entry, and a stored id opens that entry. setup()
     * runs the activity through create, start and resume, so its views exist on return.
     */
    private PasswordEditActivity openEditor(Long id) {
        return Robolectric.buildActivity(PasswordEditActivity.class,
                PasswordEditActivity.intentFactory.createIntent(app, id)).setup().get();
    }

    /**
     * Only replaces the text; no key events or focus changes are produced.
     */
    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Both checks are needed: an editor that rejects the input and stays open fails on
     * isFinishing, and one that closes without success fails on the result code.
     */
    private static void save(Activity editor) {
        editor.findViewById(R.id.save_button).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    /**
     * Each call creates a new holder under a throwaway FrameLayout with view type 0 and binds it
     * to the adapter's current data. Calling it again after a reload therefore shows the new
     * contents.
     */
    private static PasswordListAdapter.PasswordViewHolder row(PasswordListAdapter adapter, int position) {
        PasswordListAdapter.PasswordViewHolder holder =
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void passwordSavedOnEditScreenIsListedStoredEncryptedEditedAndDeleted() throws Exception {
        // Providers are called in dependency order; each one takes objects produced by the earlier
        // calls, ending with the repository the presenter needs.
        AppModule module = new AppModule(app);
        SchedulersFactory schedulers = module.provideFactory();
        AppPreferences prefs = module.provideContext(app);
        NotesDbHelper db = module.provideNoteStore(app, prefs);
        CryptoHelper crypto = module.provideSearch(app, db, prefs);
        EncryptedImageRepository images = module.provideNotifier(app, crypto, schedulers);
        BackendInteractor backend = module.provideRepository(prefs, module.provideKeyStore(crypto), images,
                module.provideCrypto(app, crypto), module.provideStorage(app), schedulers);
        NoteRepository repository = module.provideBackup(db, prefs, crypto, images, module.provideCrypto(app, crypto),
                module.provideAppHelper(app, db, prefs, backend, images, module.provideSettings(app)));
        PasswordModule passwordModule = new PasswordModule(app);
        PasswordListAdapter adapter = PasswordModuleCompat.providePasswordManager(passwordModule, prefs);
        PasswordListPresenter presenter = SecurityHelperCompat.provideSecurityHelper(passwordModule, repository,
                backend, schedulers);
        // The adapter must be attached before loadPasswords, because loaded results are delivered
        // to it.
        presenter.setAdapter(adapter);

        PasswordEditActivity editor = openEditor(null);
        type(editor, R.id.url_editor, "www.example.com");
        type(editor, R.id.login_editor, "alice");
        type(editor, R.id.password_editor, "s3cret!");
        save(editor);

        // Loads with the stored sort type. The result arrives asynchronously, so the count is
        // polled rather than read at once.
        presenter.loadPasswords(prefs.getPasswordsSortType());
        waitFor(() -> adapter.getItemCount() == 1);
        PasswordListAdapter.PasswordViewHolder listed = row(adapter, 0);
        assertEquals("Example.com", listed.getTitleText().getText().toString());
        assertEquals("alice", listed.getLoginText().getText().toString());
        // Masked as one star per character: "s3cret!" has 7 characters, giving 7 stars.
        assertEquals("*******", listed.getPasswordText().getText().toString());
        // Reads the raw row directly; none of the login, password or name columns may contain its
        // plain value.
        try (Cursor stored = db.getReadableDatabase().rawQuery(
                "SELECT password_login, password_password, password_name FROM passwords", null)) {
            assertTrue(stored.moveToFirst());
            assertFalse(stored.getString(0).contains("alice"));
            assertFalse(stored.getString(1).contains("s3cret"));
            assertFalse(stored.getString(2).contains("Example"));
        }

        // Fetches the stored entry only to get its id for the edit screen; the same argument 2 is
        // used again for the final emptiness check.
        PasswordItem item = (PasswordItem) repository.getPasswords(2).get(0);
        PasswordEditActivity edit = openEditor(item.getId());
        EditText passwordField = edit.findViewById(R.id.password_editor);
        // The edit screen fills its fields after an asynchronous load, so the test waits until the
        // stored password appears before overwriting it.
        waitFor(() -> passwordField.getText().toString().equals("s3cret!"));
        passwordField.setText("n3w-pass");
        save(edit);

        presenter.loadPasswords(prefs.getPasswordsSortType());
        // The item count stays at 1 after an edit, so the reload is detected by the mask length
        // instead: "n3w-pass" has 8 characters, giving 8 stars. row is called fresh on each poll
        // so that it rebinds.
        waitFor(() -> row(adapter, 0).getPasswordText().getText().toString().equals("********"));
        assertEquals(1, adapter.getItemCount());
        PasswordListAdapter.PasswordViewHolder edited = row(adapter, 0);
        // Clicking the visibility icon switches the row from the mask to the plain password.
        edited.getVisibilityIcon().performClick();
        assertEquals("n3w-pass", edited.getPasswordText().getText().toString());

        // Deletion is followed by an explicit reload. The repository is checked directly
        // afterwards, so an adapter-only removal would not pass.
        presenter.deletePassword(item);
        presenter.loadPasswords(prefs.getPasswordsSortType());
        waitFor(() -> adapter.getItemCount() == 0);
        assertTrue(repository.getPasswords(2).isEmpty());
    }

    @Test
    public void generatorGivesPasswordOfChosenLengthAndCharacterSets() throws Exception {
        PasswordEditActivity editor = openEditor(null);
        EditText passwordField = editor.findViewById(R.id.password_editor);
        // The generate icon's visibility is checked only after the password field has taken focus.
        passwordField.requestFocus();
        View generate = editor.findViewById(R.id.generate_icon);
        assertEquals(View.VISIBLE, generate.getVisibility());
        generate.performClick();
        // Draining the looper commits the dialog fragment's transaction, so its view can be found
        // by tag.
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ((PasswordGeneratorDialog) editor.getSupportFragmentManager()
                .findFragmentByTag("password_generator_dialog_tag")).requireView();
        TextView password = sheet.findViewById(R.id.password);
        // The default output is 10 characters drawn from digits and both letter cases.
        assertTrue(password.getText().toString().matches("[0-9a-zA-Z]{10}"));

        ((SeekBar) sheet.findViewById(R.id.length_bar)).setProgress(16);
        // Each click flips a checkbox: digits off and symbols on. The text is read straight after
        // the clicks, so the password must regenerate on each change, here at the length of 16 set
        // above.
        sheet.findViewById(R.id.digits_check).performClick();
        sheet.findViewById(R.id.symbols_check).performClick();
        String lettersAndSymbols = password.getText().toString();
        assertTrue(lettersAndSymbols, lettersAndSymbols.matches("[a-zA-Z&%#{},~@;!^]{16}"));

        // Turning both letter cases off leaves only the symbol set.
        sheet.findViewById(R.id.lowercase_check).performClick();
        sheet.findViewById(R.id.uppercase_check).performClick();
        String symbols = password.getText().toString();
        assertTrue(symbols, symbols.matches("[&%#{},~@;!^]{16}"));

        // The button copies the current password into the editor unchanged; it must equal the last
        // generated text rather than a new one.
        sheet.findViewById(R.id.generate_button).performClick();
        assertEquals(symbols, passwordField.getText().toString());
    }
}
