/*
 * Base for the app's activities that joins dependency injection, theming, status-bar insets, an
 * app lock screen, startup purchase checks, remote config and in-app broadcasts. onCreate injects
 * fields, applies the theme before the super call, registers the close and recreate receivers and
 * decides whether content should be hidden. onResume opens the protection screen while that
 * decision, cached in a static flag, still holds. Launching an activity, finishing or a new intent
 * clears the flag, and a thread started in onStop sets it again after the auto-lock delay. On
 * billing connection two asynchronous checks count into a shared AtomicInteger, and the second to
 * arrive runs the startup checks and onInitReady.
 */
package app.host;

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
import app.di.AppComponent;
import app.util.AudioHelper;
import app.util.ColorPalette;
import app.util.DeviceInfo;
import app.util.EncryptedImageRepository;
import app.util.LocaleManager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.concurrent.atomic.AtomicInteger;

import app.reminder.ReminderHelper;

import ru.talrefen.protectednotes.NotepadApp;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager;
import ru.talrefen.protectednotes.module.pref_premium.PrefPremiumActivity;
import ru.talrefen.protectednotes.module.protection.ProtectionActivity;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity implements BillingManager.StateListener {

    private static final String TAG = "TAGG : " + BaseActivity.class.getSimpleName();

    /**
     * Static, so a value set by one activity is seen by the next one in the process. null means it
     * has not been read yet, and needsProtection then loads it from prefs.
     */
    private static Boolean cachedProtection = null;
    /**
     * Set by the second startup callback; being static, it outlives the activity that received it
     * and is shared by all instances.
     */
    private static boolean locked;

    /**
     * Result of the first startup callback for this instance; isLockPending combines it with
     * locked using OR.
     */
    private boolean startupLockRequested;
    /**
     * When true, shouldAutoLock is false, so onStart and onStop neither cancel nor start the lock
     * timer.
     */
    protected boolean suppressLock;

    /**
     * Orientation recorded at the last onCreate and carried across recreation in the saved state;
     * it is compared with the current orientation to detect rotation.
     */
    private int savedOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Caller's code kept by openProtectionForResult and handed back through onLockResult; -1 when
     * there is none.
     */
    private int pendingRequestCode = -1;

    protected boolean showAds = true;

    private Thread lockTimer;

    protected BillingManager events;
    public NoteRepository router;
    protected DataStore dataStore;
    protected Repository repository;
    protected AppPreferences prefs;
    protected EventTracker analyticsLogger;
    protected NotesDbHelper database;
    protected AudioHelper navigator;
    protected BackendInteractor premiumGate;
    protected ErrorMessageResolver appSession;
    protected SchedulersFactory schedulersFactory;
    protected NoteSyncManager noteListController;
    protected EncryptedImageRepository imageHelper;
    protected LocaleManager lifecycleHelper;
    protected ReminderHelper sessionWatcher;
    protected FirebaseRemoteConfig remoteConfig;
    protected DeviceInfo appCompatHelper;

    private final BroadcastReceiver closeAllReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private final BroadcastReceiver recreateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }
    };

    protected boolean allowsAutoLockPrompt() {
        return true;
    }

    protected void initializeEvents() {
        events.setStateListener(this);
    }

    protected boolean isPremiumUnlocked() {
        return premiumGate.isSignedIn() && premiumGate.isEmailVerified();
    }

    protected boolean isAppLockEnabled() {
        return prefs.isProtectionEnabled();
    }

    /**
     * Updates the static cache and prefs together, so needsProtection sees the new value without
     * another prefs read.
     */
    protected void setLockState(boolean enabled) {
        cachedProtection = enabled;
        prefs.setShowLockScreen(enabled);
    }

    protected AppComponent getAppComponent() {
        return ((NotepadApp) getApplication()).getAppComponent();
    }

    /**
     * Example: with the cache true, selective mode on and no protected note open, the result is
     * false. With selective mode off, the result is true.
     */
    private boolean needsProtection() {
        if (cachedProtection == null) cachedProtection = prefs.isShowLockScreen();
        return cachedProtection && isLockAllowed();
    }

    private boolean shouldAutoLock() {
        // getAutoLockScreen is also the sleep time in startLockTimer, so a value of 0 turns the
        // timer off here.
        return !suppressLock && prefs.getAutoLockScreen() != 0 && prefs.isProtectionEnabled();
    }

    private boolean isLockAllowed() {
        if (prefs.isSelectiveProtectionMode()) return prefs.isProtectedNoteOpen();
        else return true;
    }

    /**
     * Returns 1 when it reset the theme and 0 otherwise. Themes 2 to 9 are set back to 0 only
     * while locked is false, and the count is summed in onStartupChecksDone.
     */
    private int checkLockStatus() {
        if (isLocked()) return 0;
        switch (prefs.getAppTheme()) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                resetLockType();
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Returns 1 after clearing the additional protection mode and the fake password hash. That
     * needs the feature to be on and both startup flags to be false; otherwise it returns 0.
     */
    private int consumeAutoLock() {
        if (isLocked()) return 0;
        if (prefs.isAdditionalProtectionEnabled() && !isLockPending()) {
            prefs.setAdditionalProtectionMode(0);
            prefs.clearFakePasswordHash();
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Sets the stored attempt count to zero only when it is non-zero and both startup flags are
     * false.
     */
    private void resetLockCounter() {
        if (isLocked()) return;
        if (prefs.getPhotoBurglarAttempts() != 0 && !isLockPending()) prefs.setPhotoBurglarAttempts(0);
    }

    private void onStartupChecksDone() {
        if (!locked) {
            prefs.setDeviceSyncEnabled(false);
            resetLockCounter();
            // Both helpers always run, because + does not short-circuit. A theme reset plus a
            // cleared mode gives 2, and any total above 0 recreates once, so onCreate runs again
            // and reads the changed prefs.
            int lockApplied = checkLockStatus() + consumeAutoLock();
            if (lockApplied > 0) {
                runOnUiThread(this::recreate);
            }
        }
    }

    /**
     * Read-and-clear: the flag counts for one onCreate only, so a later recreation is not treated
     * as a launch from the protection screen.
     */
    private boolean consumeLaunchFlag() {
        boolean launched = prefs.isNotesLaunchedFromProtectionActivity();
        prefs.setNotesLaunchedFromProtectionActivity(false);
        return launched;
    }

    /**
     * On a fresh launch savedOrientation is still ORIENTATION_UNDEFINED, so this is true. A
     * rotation restored from saved state is also true, and only a recreation in the same
     * orientation gives false.
     */
    private boolean isOrientationChanged() {
        return savedOrientation != getOrientation();
    }

    protected void onInitReady() { }

    /**
     * Themes outside 0 to 9 leave the status bar as it is, because this switch has no default
     * branch.
     */
    public void applyStatusBarColor() {
        switch (prefs.getAppTheme()) {
            case 0:
                setStatusBarColor(getResources().getColor(2131099687));
                break;
            case 1:
                setStatusBarColor(getResources().getColor(2131099723));
                break;
            case 2:
                setStatusBarColor(getResources().getColor(2131100680));
                break;
            case 3:
                setStatusBarColor(getResources().getColor(2131100663));
                break;
            case 4:
                setStatusBarColor(getResources().getColor(2131100712));
                break;
            case 5:
                setStatusBarColor(getResources().getColor(2131099773));
                break;
            case 6:
                setStatusBarColor(getResources().getColor(2131100705));
                break;
            case 7:
                setStatusBarColor(getResources().getColor(2131099813));
                break;
            case 8:
                setStatusBarColor(getResources().getColor(2131100667));
                break;
            case 9:
                setStatusBarColor(getResources().getColor(2131100588));
                break;
        }
    }

    private void setupStatusBarInsets(View rootView) {
        View topView = findViewById(R.id.view_status_bar);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // The listener sizes the view_status_bar placeholder and pads the root. requestApplyInsets
        // asks for insets to be sent so the listener runs for the current layout.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> applyWindowInsets(topView, v, insets));
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * The argument is used as a color value, not a resource id: it goes straight to
     * setBackgroundColor or Window.setStatusBarColor, which is why applyStatusBarColor resolves
     * the color first.
     */
    public void setStatusBarColor(int colorRes) {
        // When DeviceInfo.isAtLeastSdk35 is true, the placeholder view is painted. Otherwise the
        // window's own status-bar color is set, which needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set
        // and the translucent-status flag cleared.
        if (DeviceInfo.isAtLeastSdk35()) {
            View statusBar = findViewById(R.id.view_status_bar);
            if (statusBar != null) statusBar.setBackgroundColor(colorRes);
        } else {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(colorRes);
        }
    }

    private static WindowInsetsCompat applyWindowInsets(View topView, View rootView, WindowInsetsCompat insets) {
        androidx.core.graphics.Insets statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        androidx.core.graphics.Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        if (topView != null) {
            int px = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;

            // Casts to LinearLayout params, so the placeholder must sit inside a LinearLayout or
            // this throws ClassCastException.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topView.getLayoutParams();
            lp.height = px;
            topView.setLayoutParams(lp);
        }

        // Top padding stays 0 because the placeholder takes the status-bar height. Each other side
        // uses the larger of the two inset sets; for example, left values 0 and 24 give 24.
        rootView.setPadding(
                Math.max(statusBar.left, systemBars.left),
                0,
                Math.max(statusBar.right, systemBars.right),
                Math.max(statusBar.bottom, systemBars.bottom)
        );

        // The insets are returned without being consumed, so child views still receive them.
        return insets;
    }

    @Override
    public void onConnected() {
        subscribeToStartupFlags();
    }

    private void subscribeToStartupFlags() {
        // A new counter is made for each connection. Each callback increments it and whichever
        // reaches 2 runs the completion, so the order in which they arrive does not matter.
        AtomicInteger status = new AtomicInteger();
        events.checkInAppPremium(isLocked -> onFirstCallback(status, isLocked));
        events.checkPremium(isLocked -> onSecondCallback(status, isLocked));
    }

    /**
     * Returns true when the camera permission is not granted.
     */
    public boolean isCameraPermissionMissing() {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The flag is stored before counting, so the completion sees it whichever callback arrives
     * second.
     */
    private void onFirstCallback(AtomicInteger status, boolean isStartupLockRequested) {
        startupLockRequested = isStartupLockRequested;
        if (status.incrementAndGet() == 2) {
            onStartupChecksDone();
            runOnUiThread(this::onInitReady);
        }
    }

    private void onSecondCallback(AtomicInteger status, boolean isLocked) {
        // Writes the static locked flag, which every other BaseActivity instance reads too.
        locked = isLocked;
        if (status.incrementAndGet() == 2) {
            onStartupChecksDone();
            runOnUiThread(this::onInitReady);
        }
    }

    /**
     * Started from onStop. The thread sleeps for getAutoLockScreen milliseconds and then sets the
     * lock state, so the next onResume opens the protection screen.
     */
    void startLockTimer() {
        lockTimer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(prefs.getAutoLockScreen());
                    // An interrupt from cancelLockTimer skips this line, so coming back within the
                    // delay leaves the lock state unchanged.
                    setLockState(true);
                } catch (InterruptedException e) {
                }
            }
        });

        lockTimer.start();
    }

    /**
     * Interrupts the thread and drops the reference; a second call does nothing because the field
     * is then null.
     */
    void cancelLockTimer() {
        if (lockTimer != null) {
            lockTimer.interrupt();
            lockTimer = null;
        }
    }

    private void registerCloseReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSE_ALL");
        // Registered as not exported, so only broadcasts from inside the app reach this receiver.
        androidx.core.content.ContextCompat.registerReceiver(this, closeAllReceiver, intentFilter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void registerRecreateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RECREATE_ACTIVITY");
        androidx.core.content.ContextCompat.registerReceiver(this, recreateReceiver, intentFilter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void broadcastDataUpdate() {
        Intent intent = new Intent("action_update_data_list");
        // setPackage limits delivery to this app's own components, matching the non-exported
        // receivers above.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public void sendNoteListUpdateBroadcast() {
        Intent intent = new Intent("action_update_note_list");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public void sendCloseAllBroadcast() {
        Intent intent = new Intent("CLOSE_ALL");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public void sendRecreateBroadcast() {
        Intent intent = new Intent("RECREATE_ACTIVITY");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Default is false, so remote config is fetched only by subclasses that override this.
     */
    protected boolean shouldFetchRemoteConfig() {
        return false;
    }

    private void fetchRemoteConfig() {
        // Both the settings and the fetch use 43200 seconds (12 hours), so a cached result younger
        // than that is used without fetching again.
        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(43200L)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.fetch(43200L)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Activation runs only after a successful fetch. A failure is only logged,
                        // and the earlier values and showAds stay as they were.
                        if (task.isSuccessful()) activateRemoteConfig();
                        else Log.e(TAG, "Remote Config fetch FAILED");
                    }
                });
    }

    private void activateRemoteConfig() {
        remoteConfig.activate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) applyRemoteConfig();
                        else Log.e(TAG, "Error activating RC fields");
                    }
                });
    }

    /**
     * Copies three flags into prefs so later reads need no remote config, and sets showAds for
     * this instance. onConfigApplied then lets subclasses react.
     */
    private void applyRemoteConfig() {
        boolean allowResettingAppRater = remoteConfig.getBoolean("allow_resetting_app_rater");
        prefs.setRcAllowResettingAppRater(allowResettingAppRater);

        showAds = remoteConfig.getBoolean("should_show_ads");
        prefs.setRcShouldShowAds(showAds);

        boolean showDiscountFirstLaunch = remoteConfig.getBoolean("show_discount_first_launch");
        prefs.setRcShowDiscountFirstLaunch(showDiscountFirstLaunch);

        onConfigApplied();
    }

    protected void onConfigApplied() {
    }

    public String getPromoCode() {
        return remoteConfig.getString("premium_yearly_promo_code");
    }

    public boolean shouldShowOtherApps() {
        return remoteConfig.getBoolean("show_other_apps_section");
    }

    /**
     * An expired end time is reset to 0, so later calls return false at once. For example, an end
     * time in the past writes 0 and returns false.
     */
    public boolean isUnlockWindowOpen() {
        long end = prefs.getDiscountEndMillis();
        if (end == 0) return false;
        if (System.currentTimeMillis() < end) return true;
        // Таймер истёк → очищаем
        prefs.setDiscountEndMillis(0);
        return false;
    }

    /**
     * Request code 812 is matched in onActivityResult. Because startActivityForResult is
     * overridden, opening this screen also clears the lock state.
     */
    public void openProtectionScreen() {
        Intent intent = ProtectionActivity.newIntent(this);
        startActivityForResult(intent, 812);
    }

    public void openProtectionForResult(int requestCode) {
        // Stored before launching and saved in onSaveInstanceState, so it survives recreation
        // while the protection screen is in front.
        pendingRequestCode = requestCode;
        Intent intent = ProtectionActivity.newIntentForResult(this);
        startActivityForResult(intent, 763);
    }

    protected void onLockResult(int requestCode) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful result from the protection screen unlocks and is reported; only the 763
        // request carries the pending request code.
        if (resultCode == RESULT_OK && (requestCode == 763 || requestCode == 812)) {
            setLockState(false);
            onLockResult(requestCode == 763 ? pendingRequestCode : -1);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Injection must come first: applyThemeStyle reads prefs, which is null until it is
        // injected.
        getAppComponent().inject(this);

        // The theme is set before super.onCreate so it applies to the views created afterwards.
        applyThemeStyle();
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);

        registerCloseReceiver();
        registerRecreateReceiver();

        if (savedInstanceState != null) {
            savedOrientation = savedInstanceState.getInt("screen_orientation", 0);
            pendingRequestCode = savedInstanceState.getInt("lock_screen_request_code", -1);
        }

        if (shouldFetchRemoteConfig()) fetchRemoteConfig();

        // consumeLaunchFlag is always evaluated, so the flag is cleared on every onCreate.
        // Example: a fresh launch gives isOrientationChanged true and so false here; a
        // same-orientation recreation that did not come from protection gives true.
        boolean shouldHideContent = !consumeLaunchFlag() && !isOrientationChanged();
        setLockState(shouldHideContent);
        // Updated only after the comparison above has used the old value.
        savedOrientation = getOrientation();

        lifecycleHelper.initContext(this);
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled here, so an activity destroyed in the background never sets the
        // lock state from its timer. The two receivers registered in onCreate are also removed.
        cancelLockTimer();
        unregisterReceiver(closeAllReceiver);
        unregisterReceiver(recreateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Clearing here keeps the following onResume from opening the protection screen.
        setLockState(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (allowsAutoLockPrompt() && needsProtection()) {
            openProtectionScreen();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("screen_orientation", savedOrientation);
        outState.putInt("lock_screen_request_code", pendingRequestCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Coming back with the screen on cancels the pending timer; with the screen off the timer
        // keeps running.
        if (shouldAutoLock() && isScreenOn()) cancelLockTimer();
        // Each start begins a billing connection; onConnected then runs the startup checks with a
        // new counter.
        events.startConnection(this);
    }

    @Override
    protected void onStop() {
        // Starts the lock countdown on every stop where auto-lock applies; onStart or onDestroy
        // can cancel it.
        if (shouldAutoLock()) startLockTimer();
        prefs.updateLastAppUsageTime();

        super.onStop();
    }

    @Override
    public void startActivity(Intent intent) {
        // Clearing after the launch means that when the user comes back to this activity, onResume
        // does not ask for the lock.
        super.startActivity(intent);
        setLockState(false);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        setLockState(false);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        // Here the flag is cleared before the call rather than after it; the state is the same
        // once the method returns.
        setLockState(false);
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Both setContentView overloads set up insets on android.R.id.content after the layout is
        // set, so view_status_bar can already be found.
        super.setContentView(layoutResID);
        View container = findViewById(android.R.id.content);
        setupStatusBarInsets(container);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        View container = findViewById(android.R.id.content);
        setupStatusBarInsets(container);
    }

    protected void applyThemeStyle() {
        setTheme(getThemeStyleRes());
    }

    /**
     * Theme 0 and any value outside 1 to 9 fall through to the default style.
     */
    protected int getThemeStyleRes() {
        switch (prefs.getAppTheme()) {
            case 1:
                return 2131886384;
            case 2:
                return 2131886469;
            case 3:
                return 2131886447;
            case 4:
                return 2131887381;
            case 5:
                return 2131886407;
            case 6:
                return 2131886965;
            case 7:
                return 2131886410;
            case 8:
                return 2131886451;
            case 9:
                return 2131886436;
        }
        return 2131886388;
    }

    /**
     * Dialog theme style for the current app theme.
     */
    public int getThemeTitleRes() {
        switch (prefs.getAppTheme()) {
            case 1:
                return 2131886379;
            case 2:
                return 2131886467;
            case 3:
                return 2131886445;
            case 4:
                return 2131887379;
            case 5:
                return 2131886405;
            case 6:
                return 2131886963;
            case 7:
                return 2131886408;
            case 8:
                return 2131886449;
            case 9:
                return 2131886434;
        }
        return 2131886386;
    }

    public int getThemeSubtitleRes() {
        switch (prefs.getAppTheme()) {
            // Theme 1 gives 0, which is not a valid resource id, so callers must check for it
            // before use.
            case 1:
                return 0;
            case 2:
                return 2131886468;
            case 3:
                return 2131886446;
            case 4:
                return 2131887380;
            case 5:
                return 2131886406;
            case 6:
                return 2131886964;
            case 7:
                return 2131886409;
            case 8:
                return 2131886450;
            case 9:
                return 2131886435;
        }
        return 2131886387;
    }

    public int getThemeColorIndex() {
        return ColorPalette.getTextColorRes(prefs.getAppTheme());
    }

    /**
     * True for every theme except 1, including 0.
     */
    public boolean isNonDefaultTheme() {
        return prefs.getAppTheme() != 1;
    }

    public boolean isUnlocked() {
        // True only when both startup flags are false.
        return !isLockPending() && !isLocked();
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean isLocked) {
        locked = isLocked;
    }

    /**
     * True when either startup callback reported true.
     */
    public boolean isLockPending() {
        return startupLockRequested || locked;
    }

    /**
     * Premium from either startup check, the in-app purchase or the subscription.
     */
    public boolean isPremium() {
        // Returns the same value as isLockPending.
        return isLockPending();
    }

    public boolean isFreeUser() {
        // Same as isUnlocked, so always the opposite of isPremium.
        return isUnlocked();
    }

    @SuppressWarnings("deprecation")
    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    private void resetLockType() {
        // Sets the stored theme to 0; it is called only by checkLockStatus.
        prefs.setAppTheme(0);
    }

    @Override
    public void finish() {
        super.finish();
        // Clears the static state after finishing, so the activity that comes back to the front
        // does not ask for the lock.
        setLockState(false);
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public androidx.appcompat.app.AlertDialog.Builder newAlertBuilder() {
        return new androidx.appcompat.app.AlertDialog.Builder(this, getThemeTitleRes());
    }

    public void openPremiumScreen(String proPromoId) {
        Intent intent = PrefPremiumActivity.newIntent(this, proPromoId);
        // Launched through the overridden startActivityForResult, which also clears the lock
        // state.
        startActivityForResult(intent, 904);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void clearEventState() {
        // Ends the billing connection that onStart begins.
        events.endConnection();
    }
}
