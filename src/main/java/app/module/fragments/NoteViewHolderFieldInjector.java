/*
 * Static helpers that assign dependencies straight into MessageDialog fields. injectNavigator sets
 * analytics, injectPreferences stores the DataStore in outerIntentFactory and injectSettings sets
 * prefManager, each with one assignment.
 */
package app.module.fragments;

import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.attrs.DataStore;

import ru.talrefen.protectednotes.module.notelist.MessageDialog;

public abstract class NoteViewHolderFieldInjector {

    public static void injectNavigator(MessageDialog instance, EventTracker naviRef) {
        instance.analytics = naviRef;
    }

    public static void injectPreferences(MessageDialog instance, DataStore prefs) {
        instance.outerIntentFactory = prefs;
    }

    public static void injectSettings(MessageDialog instance, AppPreferences setRef) {
        instance.prefManager = setRef;
    }
}
