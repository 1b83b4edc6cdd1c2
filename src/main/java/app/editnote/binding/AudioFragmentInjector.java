package app.editnote.binding;

import app.attrs.SchedulersFactory;
import app.util.AudioHelper;

import ru.talrefen.protectednotes.module.editnote.AudioFragment;

/**
 * Static setters for an audio fragment's fields.
 */
public abstract class AudioFragmentInjector {
  public static void injectAudioHelper(AudioFragment fragment, AudioHelper audioHelper) {
    fragment.audioHelper = audioHelper;
  }

  /**
   * Supplies the schedulers the fragment uses for its threads.
   */
  public static void injectSchedulersFactory(AudioFragment fragment, SchedulersFactory schedulersFactory) {
    fragment.schedulersFactory = schedulersFactory;
  }
}
