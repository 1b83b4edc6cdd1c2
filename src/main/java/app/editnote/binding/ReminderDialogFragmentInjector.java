/*
 * Static setters give a ReminderDialogFragment its EventTracker, DataStore, AppPreferences and
 * ReminderHelper by direct field assignment. They share no state and can be called in any order,
 * and a null argument is stored without a check.
 */
package app.editnote.binding;

import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.attrs.DataStore;
import app.reminder.ReminderHelper;

import ru.talrefen.protectednotes.module.editnote.ReminderDialogFragment;

public abstract class ReminderDialogFragmentInjector {
  public static void injectAnalytics(ReminderDialogFragment fragment, EventTracker analytics) {
    fragment.analytics = analytics;
  }

  public static void injectOuterIntentFactory(ReminderDialogFragment fragment, DataStore outerIntentFactory) {
    fragment.outerIntentFactory = outerIntentFactory;
  }

  public static void injectPrefManager(ReminderDialogFragment fragment, AppPreferences prefManager) {
    fragment.prefManager = prefManager;
  }

  public static void injectReminderHelper(ReminderDialogFragment fragment, ReminderHelper reminderHelper) {
    fragment.reminderHelper = reminderHelper;
  }
}
