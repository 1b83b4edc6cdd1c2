/*
 * Static helpers that assign dependencies straight into SubscriptionDialog fields. injectNavigator
 * sets the analytics field, injectPreferences puts the DataStore into outerIntentFactory and
 * injectSettings sets prefManager; each is a single assignment.
 */
package app.module.fragments;

import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.attrs.DataStore;

import ru.talrefen.protectednotes.module.notelist.SubscriptionDialog;

public abstract class NoteListFieldInjector {

    public static void injectNavigator(SubscriptionDialog instance, EventTracker naviRef) {
        instance.analytics = naviRef;
    }

    public static void injectPreferences(SubscriptionDialog instance, DataStore prefs) {
        instance.outerIntentFactory = prefs;
    }

    public static void injectSettings(SubscriptionDialog instance, AppPreferences setRef) {
        instance.prefManager = setRef;
    }
}
