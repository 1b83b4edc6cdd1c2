/*
 * Static helpers that write dependencies straight into a SplashActivity's fields: injectPresenter
 * sets dbHelper, injectRouter sets prefManager and injectReminderHelper sets reminderHelper, each
 * overwriting any earlier value.
 */
package app.attrs;

import ru.talrefen.protectednotes.SplashActivity;

import app.analytics.AppPreferences;
import app.analytics.NotesDbHelper;
import app.reminder.ReminderHelper;

public abstract class SplashActivityInjector {

    public static void injectPresenter(SplashActivity activity, NotesDbHelper dbHelper) {
        activity.dbHelper = dbHelper;
    }

    public static void injectRouter(SplashActivity activity, AppPreferences prefs) {
        activity.prefManager = prefs;
    }

    public static void injectReminderHelper(SplashActivity activity, ReminderHelper reminderHelper) {
        activity.reminderHelper = reminderHelper;
    }
}
