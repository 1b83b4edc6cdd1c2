/*
 * Static setters that each write one dependency into a package-private field of NotesFragment,
 * which works because both classes share the notes.sync package. Each of the fragment's nine
 * injected fields has exactly one setter here.
 */
package notes.sync;

import app.attrs.DataStore;
import app.attrs.SchedulersFactory;
import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.analytics.NotesDbHelper;
import app.util.EncryptedImageRepository;
import app.util.TextHighlighter;

/**
 * Abstract and holding only static methods, so it is never instantiated; the fragment's
 * onCreateView reads these fields, so they must be set before it runs.
 */
public abstract class NotesFragmentInjector {

  public static void setEventBus(NotesFragment fragment, EventTracker eventBus) {
    fragment.eventBus = eventBus;
  }

  public static void setLayoutSettings(NotesFragment fragment, NotesDbHelper settings) {
    fragment.layoutSettings = settings;
  }

  public static void setDataHolder(NotesFragment fragment, TextHighlighter holder) {
    fragment.dataHolder = holder;
  }

  public static void setStateHolder(NotesFragment fragment, EncryptedImageRepository holder) {
    fragment.stateHolder = holder;
  }

  public static void setPreferences(NotesFragment fragment, DataStore preferences) {
    fragment.preferences = preferences;
  }

  public static void setSortSettings(NotesFragment fragment, AppPreferences sortSettings) {
    fragment.sortSettings = sortSettings;
  }

  public static void setPresenter(NotesFragment fragment, NotesPresenter presenter) {
    fragment.presenter = presenter;
  }

  public static void setSchedulers(NotesFragment fragment, SchedulersFactory schedulers) {
    fragment.schedulers = schedulers;
  }

  public static void setNotesRepository(NotesFragment fragment, NoteCleaner repo) {
    fragment.notesRepository = repo;
  }

}
