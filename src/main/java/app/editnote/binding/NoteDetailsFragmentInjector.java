/*
 * Static setters write an AudioHelper, an EncryptedImageRepository and a NoteRepository straight
 * into a NoteDetailsFragment's fields. They may run in any order, and each setter touches only its
 * own field.
 */
package app.editnote.binding;

import app.analytics.NoteRepository;
import app.util.AudioHelper;
import app.util.EncryptedImageRepository;

import ru.talrefen.protectednotes.module.editnote.NoteDetailsFragment;

public abstract class NoteDetailsFragmentInjector {
  public static void injectAudioHelper(NoteDetailsFragment fragment, AudioHelper audioHelper) {
    fragment.audioHelper = audioHelper;
  }

  public static void injectImageHelper(NoteDetailsFragment fragment, EncryptedImageRepository imageHelper) {
    fragment.imageHelper = imageHelper;
  }

  public static void injectLocalCache(NoteDetailsFragment fragment, NoteRepository localCache) {
    fragment.localCache = localCache;
  }
}
