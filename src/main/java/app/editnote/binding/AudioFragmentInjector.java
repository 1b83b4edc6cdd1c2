/*
 * Static setters write the given AudioHelper and SchedulersFactory straight into an
 * AudioPlayerSheet's fields, with no checks, so a null argument is stored as is.
 */
package app.editnote.binding;

import app.attrs.SchedulersFactory;
import app.util.AudioHelper;

import ru.talrefen.protectednotes.module.editnote.AudioPlayerSheet;

public abstract class AudioFragmentInjector {
  public static void injectAudioHelper(AudioPlayerSheet fragment, AudioHelper audioHelper) {
    fragment.audioHelper = audioHelper;
  }

  public static void injectSchedulersFactory(AudioPlayerSheet fragment, SchedulersFactory schedulersFactory) {
    fragment.schedulersFactory = schedulersFactory;
  }
}
