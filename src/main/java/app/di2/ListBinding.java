/*
 * Holds a static helper that builds an AppLockManager through UiModule.provideListView from
 * Resources, a NotesDbHelper, AppPreferences, a CameraCapture, a NoteRepository and a
 * BackendInteractor. The module's result goes through Preconditions.requireProvided and is cast
 * back. The abstract class declares no get() of its own.
 */
package app.di2;

import android.content.res.Resources;

import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.analytics.NoteRepository;
import app.analytics.NotesDbHelper;
import app.biometric.AppLockManager;
import app.biometric.CameraCapture;
import app.di3.Preconditions;
import app.di3.Provider;

public abstract class ListBinding implements Provider {

    public static AppLockManager bindListView(UiModule uiModule, Resources resources, NotesDbHelper dbHelper, AppPreferences prefs, CameraCapture cameraCapture, NoteRepository noteRepository, BackendInteractor backendInteractor) {
        return (AppLockManager) Preconditions.requireProvided(uiModule.provideListView(resources, dbHelper, prefs, cameraCapture, noteRepository, backendInteractor));
    }

}
