/*
 * Drives note export, import and encrypted backup restore through real Robolectric activities and
 * dialogs, then checks what ends up in files or in the note store. Each test builds NotesActivity
 * or ImportEncryptedBackupActivity, seeds notes through the activity's router and clicks through
 * dialogs as a user would. Background work posts back to the main looper, so waitFor idles the
 * looper and polls a check until it returns non-null. The export helper expects the cache
 * directory to hold exactly one file with the requested extension. PickedFiles shares its static
 * file field with the import test so it can answer the resolver's name query.
 */
package app.module.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.Robo.idle;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lowagie.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.analytics.NoteRepository;
import app.host.BaseActivity;
import app.model2.ItemRecord;
import app.model2.Note;
import app.pdf.PdfPageReader;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.notelist.NotesActivity;
import ru.talrefen.protectednotes.module.pref_account.import_decrypted.ImportEncryptedBackupActivity;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    @Test
    public void exportedPdfAndTxtHoldTheNotesTitleAndText() throws Exception {
        // setup() runs create, start and resume, so the list fragment is already in
        // notes_list_frame when it is looked up below.
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class).setup().get();
        save(activity.router, "Trip plan", "Pack the tent");
        NotesListFragment list = (NotesListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.notes_list_frame);

        // Row 0 of the format list produces the PDF, and the helper returns the single .pdf file
        // found in the cache directory.
        File pdf = export(activity, list, 0, ".pdf");
        PdfReader reader = new PdfReader(new FileInputStream(pdf));
        // Reader pages are numbered from 1, so this reads the first page, which must hold both the
        // title and the body.
        String pdfText = new PdfPageReader(reader).getPageText(1);
        assertTrue(pdfText, pdfText.contains("Trip plan"));
        assertTrue(pdfText, pdfText.contains("Pack the tent"));

        // Row 1 gives plain text; the cache lookup filters by extension, so the .pdf written
        // earlier does not count against the one-file check.
        File txt = export(activity, list, 1, ".txt");
        String text = new String(java.nio.file.Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
        assertEquals("Trip plan\nPack the tent\n\n", text);
    }

    @Test
    public void anEmptyListsExportClosesWhenItsLoadEndsAfterTheAppWentToTheBackground() throws Exception {
        // The controller is kept so the lifecycle can be driven by hand below.
        ActivityController<NotesActivity> controller = Robolectric.buildActivity(NotesActivity.class).setup();
        NotesActivity activity = controller.get();
        NotesListFragment list = (NotesListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.notes_list_frame);
        // setAccessible is needed because the test has no normal access to BaseActivity's database
        // field; the field's object is then used as a monitor.
        Field database = BaseActivity.class.getDeclaredField("database");
        database.setAccessible(true);
        // Holding the database keeps the dialog's load waiting until the app's state is saved.
        synchronized (database.get(activity)) {
            list.showExportDialog();
            // executePendingTransactions attaches the dialog fragment and starts its load while
            // the monitor is still held.
            activity.getSupportFragmentManager().executePendingTransactions();
            // pause, saveInstanceState and stop run in that order while the load is blocked, so
            // the load can only finish after the state is saved.
            controller.pause().saveInstanceState(new Bundle()).stop();
        }
        // Leaving the synchronized block releases the load; the test passes once export_notes_tag
        // is gone from the manager, and waitFor fails with "timed out" otherwise.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("export_notes_tag") == null ? true : null);
    }

    @Test
    public void importingATxtFileFromTheListMakesANote() throws Exception {
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class).setup().get();
        NotesListFragment list = (NotesListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.notes_list_frame);
        // PickedFiles reads this static field in its query, so it must be set before the provider
        // is queried.
        PickedFiles.file = new File(activity.getCacheDir(), "shopping.txt");
        try (FileOutputStream out = new FileOutputStream(PickedFiles.file)) {
            out.write("Buy bread and cheese\n".getBytes(StandardCharsets.UTF_8));
        }
        // Registers the provider under the authority picked.files, so a display-name query for the
        // picked URI reaches PickedFiles.
        Robolectric.setupContentProvider(PickedFiles.class, "picked.files");
        Uri picked = Uri.parse("content://picked.files/1");
        // The shadow resolver serves this stream when the URI is opened; the provider itself only
        // reports the file name.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new FileInputStream(PickedFiles.file));

        // What the file picker hands back.
        list.onActivityResult(405, Activity.RESULT_OK, new Intent().setData(picked));
        // Idling lets the import dialog be added to the child fragment manager before it is looked
        // up; the positive button then confirms the import.
        idle();
        DialogFragment importDialog = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("import_notes_tag");
        ((AlertDialog) importDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The lambda returns null while the store is empty, so waitFor keeps polling; the stored
        // content must match the file's bytes, trailing newline included.
        List<Note> notes = waitFor(() -> activity.router.getAllNotes().isEmpty() ? null : activity.router.getAllNotes());
        assertEquals(1, notes.size());
        assertEquals("Buy bread and cheese\n", notes.get(0).getContent());
    }

    @Test
    public void aWrittenBackupComesBackAfterItsPasswordAndAWrongOneIsRefused() throws Exception {
        // The backup is written by the AttachmentWriter the component gives the import screen.
        ImportEncryptedBackupActivity writer = Robolectric.buildActivity(ImportEncryptedBackupActivity.class,
                new Intent()).setup().get();
        save(writer.router, "Trip plan", "Pack the tent");
        writer.router.saveLabel(new ItemRecord(-1L, 0L, 0, "Travel", 0));
        List<Object> written = new ArrayList<>();
        // Each item the observable emits is collected into written, and waitFor takes the first
        // one as the backup File.
        writer.backupLocalInteractor.createFileObservable().subscribe(written::add);
        File backup = waitFor(() -> written.isEmpty() ? null : (File) written.get(0));
        // The Base64 SHA-1 of "secret" travels in the import intent; the password checks below are
        // made against it, and clearAllData then empties the store so any note found later can
        // only come from the backup.
        String hash = writer.encryptor.sha1Base64("secret");
        writer.router.clearAllData();

        Intent intent = ImportEncryptedBackupActivity.Companion.createIntent(writer, hash, 0, Uri.fromFile(backup));
        ActivityController<ImportEncryptedBackupActivity> controller =
                Robolectric.buildActivity(ImportEncryptedBackupActivity.class, intent).setup();
        ImportEncryptedBackupActivity screen = controller.get();
        // button_sign_in moves the screen on to the password step that enterPassword fills in.
        screen.findViewById(R.id.button_sign_in).performClick();
        idle();

        // A wrong password must leave the screen open and the store still empty.
        enterPassword(screen, "wrong");
        assertFalse(screen.isFinishing());
        assertTrue(screen.router.getAllNotes().isEmpty());

        enterPassword(screen, "secret");
        // Finishing marks the end of the restore; the expected result code 0 is the value of
        // Activity.RESULT_CANCELED.
        waitFor(() -> screen.isFinishing() ? true : null);
        assertEquals(0, shadowOf(screen).getResultCode());
        List<Note> notes = screen.router.getAllNotes();
        assertEquals(1, notes.size());
        assertEquals("Trip plan", notes.get(0).getTitle());
        assertEquals("Pack the tent", notes.get(0).getContent());
        // Labels are written in plain text in this backup version and come back by name.
        assertEquals("Travel", ((ItemRecord) screen.router.getLabels().get(0)).getName());
    }

    /**
     * Fills et_password, presses btn_password_ok and idles the main looper so the check's outcome
     * is posted before the caller asserts.
     */
    private static void enterPassword(Activity screen, String password) {
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        screen.findViewById(R.id.btn_password_ok).performClick();
        idle();
    }

    /**
     * Opens the export dialog, waits for the format list, picks a row, waits for the success view,
     * dismisses the dialog and returns the only cache file ending in extension; any other count of
     * such files fails the assertion.
     */
    private static File export(NotesActivity activity, NotesListFragment list, int position, String extension) throws Exception {
        list.showExportDialog();
        idle();
        // The dialog sits in the list fragment's parent manager under export_notes_tag.
        DialogFragment dialog = (DialogFragment) list.getParentFragmentManager().findFragmentByTag("export_notes_tag");
        Dialog window = dialog.getDialog();
        // The format list is returned only once list_container is visible; until then the lambda
        // gives null and waitFor keeps polling.
        ListView formats = waitFor(() -> {
            View container = window.findViewById(R.id.list_container);
            return container.getVisibility() == View.VISIBLE ? (ListView) window.findViewById(R.id.export_list) : null;
        });
        // performItemClick receives position as both the row position and the row id.
        formats.performItemClick(null, position, position);
        waitFor(() -> window.findViewById(R.id.success_view).getVisibility() == View.VISIBLE ? true : null);
        dialog.dismiss();
        idle();
        // A null result from listFiles fails assertNotNull instead of throwing later.
        File[] files = activity.getCacheDir().listFiles((dir, name) -> name.endsWith(extension));
        assertNotNull(files);
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * Builds a Note with only a title and content and stores it through NoteRepository, the type
     * both activities' router fields are passed as here.
     */
    private static void save(NoteRepository repository, String title, String content) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(content);
        repository.saveNote(note);
    }

    /** Work runs on background threads that post back to the main looper: waits up to 10 s. */
    private static <T> T waitFor(Callable<T> check) throws Exception {
        // 1000 rounds of idle, check and a 10 ms sleep make the 10 s limit; the first non-null
        // value the check returns is handed back.
        for (int i = 0; i < 1000; i++) {
            idle();
            T value = check.call();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The system's document provider: the picked file's name (its content is registered with the resolver). */
    public static class PickedFiles extends ContentProvider {
        /**
         * Set by the import test before any query; a query made while it is still null throws a
         * NullPointerException.
         */
        static File file;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query, whatever its URI or projection, returns one row whose single
            // DISPLAY_NAME column holds the file's name.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{file.getName()});
            return cursor;
        }

        @Override public String getType(Uri uri) { return "text/plain"; }
        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
