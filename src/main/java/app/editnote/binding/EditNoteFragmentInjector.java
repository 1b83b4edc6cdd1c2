/*
 * Static setters fill seven EditNoteFragment fields, namely analytics, the three helpers,
 * outerIntentFactory, prefManager and presenter, by direct assignment. They share no state and may
 * be called in any order. Each call overwrites only its own field and stores a null argument
 * unchanged.
 */
package app.editnote.binding;

import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.attrs.DataStore;
import app.util.AudioHelper;
import app.util.DeviceInfo;
import app.util.TextHighlighter;

import ru.talrefen.protectednotes.module.editnote.EditNoteFragment;

public abstract class EditNoteFragmentInjector {
  public static void injectAnalytics(EditNoteFragment fragment, EventTracker analytics) {
    fragment.analytics = analytics;
  }

  public static void injectAppHelper(EditNoteFragment fragment, DeviceInfo appHelper) {
    fragment.appHelper = appHelper;
  }

  public static void injectAudioHelper(EditNoteFragment fragment, AudioHelper audioHelper) {
    fragment.audioHelper = audioHelper;
  }

  public static void injectFormatHelper(EditNoteFragment fragment, TextHighlighter formatHelper) {
    fragment.formatHelper = formatHelper;
  }

  public static void injectOuterIntentFactory(EditNoteFragment fragment, DataStore outerIntentFactory) {
    fragment.outerIntentFactory = outerIntentFactory;
  }

  public static void injectPrefManager(EditNoteFragment fragment, AppPreferences prefManager) {
    fragment.prefManager = prefManager;
  }

  /**
   * NoteEditorPresenter has no import, so it resolves from this same package.
   */
  public static void injectPresenter(EditNoteFragment fragment, NoteEditorPresenter presenter) {
    fragment.presenter = presenter;
  }
}
