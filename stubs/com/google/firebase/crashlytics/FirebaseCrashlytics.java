// Stand-in for Firebase Crashlytics, whose dependencies are not served here: recorded exceptions are dropped
// (there is nowhere to send them).
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Drops the throwable, while Crashlytics would queue it as a non-fatal report for upload.
     */
    public void recordException(Throwable throwable) {
    }
}
