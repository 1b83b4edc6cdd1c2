/*
 * Holds a static helper that asks NavigatorModule.provideRouter for an AttachmentWriter built from
 * AppPreferences, a BackupManager and an EventTracker, and returns it through
 * Preconditions.requireProvided.
 */
package app.di2;

import app.analytics.AppPreferences;
import app.analytics.AttachmentWriter;
import app.analytics.BackupManager;
import app.analytics.EventTracker;
import app.di3.Preconditions;
import app.di3.Provider;

public abstract class RouterBinding implements Provider {

    public static AttachmentWriter bindRouter(NavigatorModule navigatorModule, AppPreferences prefs, BackupManager backupManager, EventTracker eventTracker) {
        return (AttachmentWriter) Preconditions.requireProvided(navigatorModule.provideRouter(prefs, backupManager, eventTracker));
    }

}
