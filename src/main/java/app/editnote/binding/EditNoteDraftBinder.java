/*
 * One static setter assigns the given AudioHelper straight to a RecordingDialogFragment's
 * audioHelper field, unchecked.
 */
package app.editnote.binding;

import app.util.AudioHelper;

import ru.talrefen.protectednotes.module.editnote.RecordingDialogFragment;

public abstract class EditNoteDraftBinder {
  public static void bindDraft(RecordingDialogFragment fragment, AudioHelper audioHelper) {
    fragment.audioHelper = audioHelper;
  }
}
