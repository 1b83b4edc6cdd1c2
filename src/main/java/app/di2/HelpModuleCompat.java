/*
 * Static entry point that passes Context, EncryptedImageRepository and AppPreferences to
 * HelpModule.provideHelp and returns the CameraCapture after Preconditions.requireProvided, adding
 * no logic of its own.
 */
package app.di2;

import android.content.Context;

import app.analytics.AppPreferences;
import app.di3.Preconditions;
import app.di3.Provider;
import app.util.EncryptedImageRepository;
import app.biometric.CameraCapture;

public abstract class HelpModuleCompat implements Provider<CameraCapture> {
    public static CameraCapture provideHelp(HelpModule module, Context context,
                                            EncryptedImageRepository imageRepository, AppPreferences preferences) {
        return Preconditions.requireProvided(module.provideHelp(context, imageRepository, preferences));
    }
}
