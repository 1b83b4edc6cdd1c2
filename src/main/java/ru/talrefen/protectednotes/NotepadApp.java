/*
 * Android application class that prepares the process in onCreate. It sets a WebView data
 * directory suffix for secondary processes, then builds the dependency component, wraps the
 * default crash handler, starts Mobile Ads and applies the stored locale. It also exposes one
 * lazily created AppSettings shared across the process.
 */
package ru.talrefen.protectednotes;

import app.analytics.AppPreferences;
import app.di.AppComponent;
import di.AppComponentFactory;
import app.di2.AppModule;
import app.prefs.AppSettings;
import app.util.DeviceInfo;
import app.util.LocaleManager;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class NotepadApp extends Application {

    /**
     * Created on the first getSettings call and reused after that.
     */
    private static AppSettings settings;
    /**
     * Stays null until onCreate runs initComponent, so getAppComponent returns null before then.
     */
    private AppComponent appComponent = null;

    public static AppSettings getSettings() {
        if (settings == null) settings = new AppSettings();
        return settings;
    }

    // Gives every process other than the main one its own WebView data directory.
    private void setWebViewProcessSuffix() {
        // Application.getProcessName exists only from API 28, so older devices skip this.
        if (DeviceInfo.isAtLeastSdk28()) {
            String currentProcessName = Application.getProcessName();
            if (!getPackageName().equals(currentProcessName)) {
                // Must run before any WebView is created in this process, which is why onCreate
                // calls it first.
                WebView.setDataDirectorySuffix(currentProcessName);
            }
        }
    }

    private void installCrashHandler() {
        // Saved before the replacement so every other error still reaches the earlier handler.
        final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> forwardUncaught(originalHandler, thread, e));
    }

    // Matches the "Results have already been set" error thrown by GMS outside the main thread.
    private boolean isGmsResultsError(Thread thread, Throwable e) {
        return e != null && thread.getId() != 1
                && e.getStackTrace() != null && e.getStackTrace().length > 0
                && e.getStackTrace()[0].toString().contains("com.google.android.gms")
                && e.getMessage() != null
                && e.getMessage().contains("Results have already been set");
    }

    private void forwardUncaught(Thread.UncaughtExceptionHandler originalHandler,
                                 Thread thread, Throwable e) {

        // A matching error is dropped here, and the original handler never sees it.
        if (!isGmsResultsError(thread, e)) {
            originalHandler.uncaughtException(thread, e);
        }
    }

    private void initAds() {
        try {
            MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // Mutes ad audio once initialization finishes.
                    MobileAds.setAppVolume(0);
                }
            });
        } catch (Exception e) {
            // A failure is only logged, so startup goes on without ads.
            Log.e("TAGG", "Cant initialize MobileAds", e);
        }
    }

    private void initComponent() {
        appComponent = AppComponentFactory.builder()
                .appModule(new AppModule(this))
                .build();
    }

    private void initPlaceholder() {
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setWebViewProcessSuffix();
        initComponent();
        installCrashHandler();
        initAds();
        initPlaceholder();
        new LocaleManager(new AppPreferences(this)).initContext(this);
    }
}
