/*
 * Builds two objects. A CameraCapture comes from a context, an image repository and preferences.
 * An AppLockManager comes from six services plus the int listLayoutId fixed at construction.
 * provideListView takes a CameraCapture as input, so one must already exist when it is called.
 */
package app.di2;

import android.content.Context;
import android.content.res.Resources;

import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.analytics.NoteRepository;
import app.analytics.NotesDbHelper;
import app.biometric.AppLockManager;
import app.biometric.CameraCapture;
import app.util.EncryptedImageRepository;

public class UiModule {

    /**
     * Set only by the constructor and passed unchanged as the last argument to every
     * AppLockManager.
     */
    private int listLayoutId;

    public UiModule(int listLayoutId) {
        this.listLayoutId = listLayoutId;
    }


    public CameraCapture provideHeaderView(
            Context context, EncryptedImageRepository imageRepository,
            AppPreferences prefs) {

        return new CameraCapture(context, imageRepository, prefs);
    }

    public AppLockManager provideListView(
            Resources resources, NotesDbHelper dbHelper, AppPreferences prefs,
            CameraCapture cameraCapture, NoteRepository noteRepository,
            BackendInteractor backendInteractor) {

        return new AppLockManager(resources, dbHelper, prefs, cameraCapture, noteRepository,
                backendInteractor, listLayoutId);
    }

}
