/*
 * Static setters that write dependency objects into the fields of a BaseActivity, one setter per
 * field, so injection code can fill an activity after it is constructed. Each setter is a single
 * assignment with no checks, and a null argument is stored as it is. Some setter and parameter
 * names differ from the field they write, so match each setter to its field by the assignment.
 */
package app.host;

import app.reminder.ReminderHelper;

import app.util.DeviceInfo;
import app.util.EncryptedImageRepository;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.account.BackendInteractor;
import app.account.ErrorMessageResolver;
import app.analytics.AppPreferences;
import app.analytics.BillingManager;
import app.analytics.EventTracker;
import app.analytics.NoteRepository;
import app.analytics.NotesDbHelper;
import app.attrs.DataStore;
import app.attrs.Repository;
import app.attrs.SchedulersFactory;
import app.util.AudioHelper;
import app.util.LocaleManager;

import ru.talrefen.protectednotes.module.notelist.NoteSyncManager;

/**
 * Abstract and with only static members, so it is used without an instance.
 */
public abstract class ActivityInjector {

    public static void setAnalyticsLogger(BaseActivity instance, EventTracker analyticsLogger) {
        instance.analyticsLogger = analyticsLogger;
    }

    public static void setAppCompatHelper(BaseActivity instance, DeviceInfo appCompatHelper) {
        instance.appCompatHelper = appCompatHelper;
    }

    public static void setNavigator(BaseActivity instance, AudioHelper navigator) {
        instance.navigator = navigator;
    }

    public static void setPremiumGate(BaseActivity instance, BackendInteractor premiumGate) {
        instance.premiumGate = premiumGate;
    }

    public static void setEvents(BaseActivity instance, BillingManager events) {
        instance.events = events;
    }

    public static void setNoteListController(BaseActivity instance, NoteSyncManager noteListController) {
        instance.noteListController = noteListController;
    }

    public static void setDatabase(BaseActivity instance, NotesDbHelper database) {
        instance.database = database;
    }

    public static void setRepository(BaseActivity instance, Repository repository) {
        instance.repository = repository;
    }

    public static void setRemoteConfig(BaseActivity instance, FirebaseRemoteConfig remoteConfig) {
        instance.remoteConfig = remoteConfig;
    }

    /**
     * Writes the imageHelper field, not a billing field, despite the setter and parameter names.
     */
    public static void setBillingManager(BaseActivity instance, EncryptedImageRepository billingManager) {
        instance.imageHelper = billingManager;
    }

    /**
     * Fills the public router field with the NoteRepository.
     */
    public static void setRouter(BaseActivity instance, NoteRepository router) {
        instance.router = router;
    }

    public static void setLifecycleHelper(BaseActivity instance, LocaleManager lifecycleHelper) {
        instance.lifecycleHelper = lifecycleHelper;
    }

    /**
     * Writes appSession with an ErrorMessageResolver instance.
     */
    public static void setAppSession(BaseActivity instance, ErrorMessageResolver appSession) {
        instance.appSession = appSession;
    }

    public static void setDataStore(BaseActivity instance, DataStore dataStore) {
        instance.dataStore = dataStore;
    }

    public static void setPrefs(BaseActivity instance, AppPreferences prefs) {
        instance.prefs = prefs;
    }

    /**
     * Writes sessionWatcher with a ReminderHelper instance.
     */
    public static void setSessionWatcher(BaseActivity instance, ReminderHelper sessionWatcher) {
        instance.sessionWatcher = sessionWatcher;
    }

    public static void setSubscription(BaseActivity instance, SchedulersFactory subscription) {
        // Writes the schedulersFactory field even though the setter is named setSubscription.
        instance.schedulersFactory = subscription;
    }
}
