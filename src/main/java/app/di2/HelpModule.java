/*
 * Builds a new CameraCapture from Context, EncryptedImageRepository and AppPreferences;
 * AppComponent takes this module for dataProtectionSettingsInjector.
 */
package app.di2;

import android.content.Context;

import app.analytics.AppPreferences;
import app.util.EncryptedImageRepository;
import app.biometric.CameraCapture;

public class HelpModule {
    public CameraCapture provideHelp(Context context, EncryptedImageRepository resolver, AppPreferences preferences) {
        return new CameraCapture(context, resolver, preferences);
    }
}
