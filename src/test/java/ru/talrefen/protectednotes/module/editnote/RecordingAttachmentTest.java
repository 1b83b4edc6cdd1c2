/*
 * Runs a recording attachment through the note editor end to end. A note is first made by sharing
 * text to the import screen and is then opened in the editor by its id. The test picks the
 * recording entry in the attachment dialog, takes the MediaRecorder out of the dialog's
 * AudioHelper, and writes bytes to the recorder's output file. It then checks that the stored file
 * is encrypted but decrypts back to those bytes, that playback uses a decrypted temporary copy
 * which is deleted on cancel, and that confirming removal deletes both the row and the file.
 */
package ru.talrefen.protectednotes.module.editnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.Robo.idle;
import static host.Robo.waitFor;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import app.util.AudioHelper;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.import_note.ImportActivity;

/**
 * A recording made in the editor is stored encrypted, listed in the note, played back decrypted, and removed
 * with its file.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingAttachmentTest {

    @Test
    public void recordingIsAttachedListedPlayedAndRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted up front, so the editor finds RECORD_AUDIO already held when
        // the recording entry is chosen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent share = new Intent(app, ImportActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Meeting").putExtra(Intent.EXTRA_TEXT, "notes");
        ActivityController<ImportActivity> importing = Robolectric.buildActivity(ImportActivity.class, share).setup();
        idle(0);
        // The import screen saved exactly one note, so the first note in the list is the one
        // shared above; its id is all the editor intent needs.
        long id = importing.get().router.getAllNotes().get(0).getId();
        importing.pause().stop().destroy();
        Intent edit = new Intent(app, NoteEditorActivity.class).putExtra(NoteEditorActivity.EXTRA_NOTE_ID, id);
        NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class, edit).setup().get();
        // The editor loads the note asynchronously, so the test polls until the shared text shows
        // in the content field before it taps anything.
        waitFor(() -> "notes".equals(((EditText) editor.findViewById(R.id.content_edit_text)).getText().toString()), 50);

        // Attach a recording: the recording entry of the attachment dialog starts the recorder.
        editor.findViewById(R.id.button_add_attachment).performClick();
        idle(0);
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 of the attachment type list is the recording entry. The adapter view is built
        // only to satisfy performItemClick's view argument.
        types.performItemClick(types.getAdapter().getView(2, null, types), 2, 2);
        idle(0);
        // The recording dialog may sit in a child fragment manager, so the search goes through
        // nested managers rather than only the activity's own.
        RecordingDialogFragment recording = find(editor.getSupportFragmentManager(), RecordingDialogFragment.class);
        AudioHelper audioHelper = recording.audioHelper;
        // AudioHelper has no getter for its recorder, so the private field is read by reflection
        // to reach the Robolectric shadow.
        MediaRecorder recorder = (MediaRecorder) field(audioHelper, "recorder");
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowRecorder.getAudioSource());
        // The microphone's part: what the recorder writes to its output file.
        byte[] sound = "#!AMR-WB\n the sound of three seconds".getBytes(StandardCharsets.US_ASCII);
        // The shadow recorder records nothing itself, so these bytes are what the app will later
        // find in the output file when saving.
        try (FileOutputStream out = new FileOutputStream(shadowRecorder.getOutputPath())) {
            out.write(sound);
        }
        idle(3000);
        recording.getDialog().findViewById(R.id.button_recording_stop).performClick();
        recording.getDialog().findViewById(R.id.button_recording_save).performClick();
        idle(0);

        ViewGroup list = editor.findViewById(R.id.container_recordings);
        waitFor(() -> list.getChildCount() == 1, 50);
        File[] stored = new File(app.getFilesDir(), "recordings").listFiles();
        assertEquals(1, stored.length);
        File recordingFile = stored[0];
        assertTrue(recordingFile.getName(), recordingFile.getName().matches("audio_\\d+_\\d+"));
        assertFalse(Arrays.equals(sound, Files.readAllBytes(recordingFile.toPath())));
        assertArrayEquals(sound, audioHelper.readDecryptedBytes(recordingFile.getName()));
        // After stop and save the recorder has moved on from RECORDING to RELEASED.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());

        // Play it: the player sheet plays the decrypted copy.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        list.getChildAt(0).findViewById(R.id.btn_action).performClick();
        idle(0);
        AudioPlayerSheet player = find(editor.getSupportFragmentManager(), AudioPlayerSheet.class);
        waitFor(audioHelper::isPlaying, 50);
        // Playback reads a decrypted copy in the cache directory named "tmp_" plus the stored file
        // name, for example "tmp_audio_12_34".
        File playing = new File(app.getCacheDir(), "tmp_" + recordingFile.getName());
        assertArrayEquals(sound, Files.readAllBytes(playing.toPath()));
        player.getDialog().cancel();
        idle(0);
        assertFalse(audioHelper.isPlaying());
        // Cancelling the player sheet stops playback and deletes the temporary copy, so no plain
        // audio stays in the cache.
        assertFalse(playing.exists());

        // Remove it: confirmed, the row and the file go.
        list.getChildAt(0).findViewById(R.id.container_attach).performClick();
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 0 && !recordingFile.exists(), 50);
    }

    /**
     * Depth first: each fragment is checked before its children. The first instance of the type is
     * returned, or null if none is found at any depth.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            T found = find(fragment.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The recorder AudioHelper holds while recording, whose output file the test writes as the microphone. */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class's own fields, not inherited ones, and
        // throws NoSuchFieldException if the name is absent.
        Field field = owner.getClass().getDeclaredField(name);
        // The field is private, so access checks have to be lifted before get.
        field.setAccessible(true);
        return field.get(owner);
    }
}
