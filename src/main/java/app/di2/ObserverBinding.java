/*
 * Holds a static helper that obtains a ReminderHelper from AppModule.provideCache using a Context,
 * AppPreferences, a NoteRepository and an EventTracker, and returns it through
 * Preconditions.requireProvided.
 */
package app.di2;

import android.content.Context;

import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.analytics.NoteRepository;
import app.di3.Preconditions;
import app.di3.Provider;
import app.reminder.ReminderHelper;

public abstract class ObserverBinding implements Provider {

    public static ReminderHelper bindCache(AppModule module, Context context, AppPreferences prefs, NoteRepository noteRepository, EventTracker eventTracker) {
        return (ReminderHelper) Preconditions.requireProvided(module.provideCache(context, prefs, noteRepository, eventTracker));
    }

}
