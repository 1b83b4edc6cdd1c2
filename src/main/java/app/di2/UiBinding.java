/*
 * Holds a static helper that obtains a CameraCapture from UiModule.provideHeaderView, given a
 * Context, an EncryptedImageRepository and AppPreferences. It returns the result through
 * Preconditions.requireProvided after a cast.
 */
package app.di2;

import android.content.Context;

import app.analytics.AppPreferences;
import app.biometric.CameraCapture;
import app.di3.Preconditions;
import app.di3.Provider;
import app.util.EncryptedImageRepository;

public abstract class UiBinding implements Provider {

    public static CameraCapture bindHeaderView(UiModule uiModule, Context context, EncryptedImageRepository imageRepository, AppPreferences prefs) {
        return (CameraCapture) Preconditions.requireProvided(uiModule.provideHeaderView(context, imageRepository, prefs));
    }

}
