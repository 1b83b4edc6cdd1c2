/*
 * Static setters write a NoteRepository and AppPreferences directly into a WidgetConfigFragment's
 * fields, with no validation and in any order.
 */
package app.editnote.binding;

import app.analytics.AppPreferences;
import app.analytics.NoteRepository;

import ru.talrefen.protectednotes.module.editnote.WidgetConfigFragment;

public abstract class WidgetConfigFragmentInjector {
  public static void injectNoteRepository(WidgetConfigFragment fragment, NoteRepository noteRepository) {
    fragment.noteRepository = noteRepository;
  }

  public static void injectPreferences(WidgetConfigFragment fragment, AppPreferences preferences) {
    fragment.preferences = preferences;
  }
}
