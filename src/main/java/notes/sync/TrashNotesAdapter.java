/*
 * Adapts NotesAdapter to the trash. In list layout a hint row sits at position 0, and swiped notes
 * are written through NoteCleaner. The outcome of the fragment's confirmation dialog comes back
 * through restoreNote or onNoteChanged.
 */
package notes.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.attrs.SchedulersFactory;
import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.analytics.NotesDbHelper;
import app.module.fragments.NoteListUi;
import app.module.fragments.NotesAdapter;
import app.model2.Category;
import app.model2.ItemRecord;
import app.model2.Note;
import ru.talrefen.protectednotes.R;
import app.util.EncryptedImageRepository;
import app.util.TextHighlighter;

public class TrashNotesAdapter extends NotesAdapter {

  private NoteCleaner notesRepository;

  public TrashNotesAdapter(Context context,
                           NoteCleaner notesRepository,
                           AppPreferences sortSettings,
                           NotesDbHelper layoutSettings,
                           TextHighlighter dataHolder,
                           EncryptedImageRepository stateHolder,
                           SchedulersFactory schedulers,
                           NoteListUi listener, EventTracker eventBus) {
    super(context, sortSettings, layoutSettings, stateHolder, dataHolder, schedulers, listener, eventBus, 3);
    this.notesRepository = notesRepository;
  }

  private Note createPlaceHolderNote() {
    // Builds a new placeholder on each call, whose text is the trash hint string and whose lists
    // are empty.
    return new Note(100500, "", resources.getString(R.string.hint_see_trash_message), 0,
      -1L, new ArrayList<ItemRecord>(), new ArrayList<String>(), new ArrayList<String>(), new Category(0, 0),
      0, 0, 0, 0, 0, false, false);
  }

  private boolean shouldShowPlaceholder() {
    // View type 0 is the list layout, the only layout that shows the placeholder.
    return settings.getNotesViewType() == 0;
  }

  @Override
  public void setAllNotes(List<Note> notes) {
    // The placeholder goes into the caller's list itself, and only when that list has notes: 3
    // notes in list layout become 4 rows with the hint first, while 0 notes stay 0.
    if (notes.size() > 0 && shouldShowPlaceholder()) notes.add(0, createPlaceHolderNote());
    super.setAllNotes(notes);
  }

  @Override
  public void restoreNote(Note note) {
    super.restoreNote(note);
    // Persists the note through the repository after the base class has handled it.
    notesRepository.updateNote(note);
  }

  @Override
  public Note removeItem(int position, boolean swipedRight) {
    Note note = super.removeItem(position, swipedRight);
    // A note swiped right is written back through insertNote (restored) and reported; one swiped
    // left waits for the listener to confirm its deletion through onNoteUpdated.
    if (swipedRight) {
      notesRepository.insertNote(note);
      listener.showNoteDeleted(note, resources.getString(R.string.alert_note_deleted_forever));
    } else {
      String message = resources.getString(R.string.text_move_to_trash);
      listener.onNoteUpdated(message, note);
    }
    return note;
  }

  @Override
  public int getItemViewType(int position) {
    // In list layout the row at position 0 gets its own view type 2; every other row keeps the
    // base type.
    return position == 0 && shouldShowPlaceholder() ? 2 : super.getItemViewType(position);
  }

  @Override
  public void onNoteChanged(Note note) {
    // Reached when the user confirms with yes in the fragment's dialog; deletes the note through
    // the repository.
    notesRepository.deleteNote(note);
  }
}
