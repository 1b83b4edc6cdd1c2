package app.biometric;

import android.content.res.Resources;

import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.analytics.NoteRepository;
import app.analytics.NotesDbHelper;

/**
 * The lock screen's rules: counts failed attempts, has the intruder photo taken and, in
 * self-destruction mode (3), deletes all data after the set number of failures. Whether the real
 * or the fake password opened the app is recorded by the entry screens (updateAuthEnabled).
 */
public class AppLockManager {

    private final AppPreferences prefs;
    private final CameraCapture cameraCapture;
    private final NoteRepository noteRepository;
    private final int layoutId;

    /**
     * Resources, the database helper and the backend are what UiModule hands every lock screen;
     * the rules here need only the preferences, the camera and the notes.
     */
    public AppLockManager(Resources resources, NotesDbHelper dbHelper, AppPreferences prefs,
                          CameraCapture cameraCapture, NoteRepository noteRepository,
                          BackendInteractor backendInteractor, int layoutId) {
        this.prefs = prefs;
        this.cameraCapture = cameraCapture;
        this.noteRepository = noteRepository;
        this.layoutId = layoutId;
    }

    /**
     * Layout of the lock screen this manager serves.
     */
    public int getLayoutId() {
        return layoutId;
    }

    /**
     * Returns true when this failure deleted all data; the count then starts again.
     */
    public boolean onWrongPassword() {
        // This is the count after this failure, so the first wrong entry gives 1.
        int attempts = prefs.incrementIncorrectPasswordEntryAmount();
        // Runs before the wipe check, so the failure that deletes everything still triggers a
        // photo.
        cameraCapture.onFailedAttempt(attempts);
        // With a limit of 3, the third failure in a row wipes. A limit of 0 or below wipes on the
        // first failure.
        if (prefs.isFullProtectionMode() && attempts >= prefs.getSelfDestructionAttempts()) {
            noteRepository.clearAllData();
            // Reset after the wipe, so the next failure counts from 1 again.
            prefs.resetIncorrectPasswordEntryAmount();
            return true;
        }
        return false;
    }

    public void onPasswordAccepted() {
        prefs.resetIncorrectPasswordEntryAmount();
    }
}
