/*
 * Checks NoteRepository end to end against a real SQLite database under Robolectric. A note is
 * saved, its raw row is checked for plain text, it is read back through the repository, and it
 * must then appear as the only trashed note.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.account.BackendInteractor;
import app.attrs.SchedulersFactory;
import app.di2.AppModule;
import app.model2.Note;
import app.util.AudioHelper;
import app.util.DeviceInfo;
import app.util.EncryptedImageRepository;
import ru.talrefen.protectednotes.NotepadApp;

@RunWith(RobolectricTestRunner.class)
public class NoteRepositoryTest {

    @Test
    public void savedNoteIsStoredEncryptedReadsBackAndGoesToTrash() {
        // The object graph is built by hand in dependency order: each provider takes the objects
        // made before it, so reordering these lines breaks compilation.
        AppModule module = new AppModule((NotepadApp) RuntimeEnvironment.getApplication());
        Context context = module.provideAppContext();
        SchedulersFactory schedulers = module.provideFactory();
        AppPreferences prefs = module.provideContext(context);
        NotesDbHelper db = module.provideNoteStore(context, prefs);
        CryptoHelper crypto = module.provideSearch(context, db, prefs);
        EncryptedImageRepository images = module.provideNotifier(context, crypto, schedulers);
        AudioHelper audio = module.provideCrypto(context, crypto);
        DeviceInfo device = module.provideStorage(context);
        BackendInteractor backend = module.provideRepository(prefs, module.provideKeyStore(crypto), images, audio, device, schedulers);
        EventTracker tracker = module.provideAppHelper(context, db, prefs, backend, images, module.provideSettings(context));
        NoteRepository repository = module.provideBackup(db, prefs, crypto, images, audio, tracker);

        Note note = new Note();
        note.setTitle("Groceries");
        note.setContent("milk, eggs");
        // saveNote returns the row id used by the raw query and the lookups below.
        long id = repository.saveNote(note);

        // The query reads the table directly, skipping NoteRepository, so it sees the bytes as
        // stored.
        try (Cursor row = db.getReadableDatabase().rawQuery("SELECT title, note FROM notes WHERE _id = ?",
                new String[]{String.valueOf(id)})) {
            assertTrue(row.moveToFirst());
            // Neither the title column nor the note column may contain the plain words, while the
            // repository read below must return them unchanged.
            assertFalse(row.getString(0).contains("Groceries"));
            assertFalse(row.getString(1).contains("milk"));
        }
        Note read = repository.getNoteById(id);
        assertEquals("Groceries", read.getTitle());
        assertEquals("milk, eggs", read.getContent());
        // The trash must start empty, so the single trashed note found later can only be this one.
        assertTrue(repository.getTrashedNotes().isEmpty());

        // After overrideNote, the trash holds exactly one note, with the saved id.
        repository.overrideNote(read);
        List<Note> trashed = repository.getTrashedNotes();
        assertEquals(1, trashed.size());
        assertEquals(id, trashed.get(0).getId());
    }
}
