/*
 * Static helpers that assign dependencies straight into LoginPromptDialog fields. injectNavigator
 * sets analytics, injectPreferences stores the DataStore in outerIntentFactory and injectSettings
 * sets prefManager, each by a single assignment.
 */
package app.module.fragments;

import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.attrs.DataStore;

import ru.talrefen.protectednotes.module.notelist.LoginPromptDialog;

public abstract class SwipeFieldInjector {

    public static void injectNavigator(LoginPromptDialog instance, EventTracker naviRef) {
        instance.analytics = naviRef;
    }

    public static void injectPreferences(LoginPromptDialog instance, DataStore prefs) {
        instance.outerIntentFactory = prefs;
    }

    public static void injectSettings(LoginPromptDialog instance, AppPreferences setRef) {
        instance.prefManager = setRef;
    }
}
