/*
 * Stores app settings, protection state, sync bookkeeping and one-time UI flags as key/value pairs
 * behind one object built from a Context. All values except the auto-lock setting live in a
 * private SharedPreferences file; the auto-lock setting goes to the default shared preferences as
 * a string. Getters supply a default when a key is absent. Several derived checks combine stored
 * flags with the launch counter, the install time, the clock or the system night-mode
 * configuration. Setters use either apply, which updates memory at once and saves to disk in the
 * background, or commit, which saves synchronously before returning; reads in the same process see
 * both writes immediately.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;

import ru.talrefen.protectednotes.module.pref_general.PrefGeneralActivity;

public class AppPreferences {

    /**
     * Each constant is the key its value is stored under. Changing a string leaves the value saved
     * under the old key unread, so existing installs fall back to the getter's default.
     */
    private static final String PREFERENCES = "protected_notes_preferences";
    private static final String PROTECTION_TYPE = "protection_type";
    private static final String LAUNCH_NUMBER = "launch_number";
    private static final String VERSION_CODE = "version_code";
    private static final String APP_THEME = "current_app_theme";
    private static final String IS_SPELL_CHECK_ENABLED = "is_spell_check_enabled";
    private static final String SELECTED_LOCALE = "selected_locale";
    private static final String DISPLAY_PATTERN = "display_pattern";
    private static final String IS_24_HOURS_TIME = "is_24_hours_time_set";
    private static final String AUTO_LOCK_SCREEN = "auto_lock_screen";
    private static final String IS_AUTO_DARK_THEME = "is_auto_dark_theme_enabled";
    private static final String PASSWORD_HASH = "password_hash";
    private static final String FAKE_PASSWORD_HASH = "fake_password_hash";
    private static final String ADDITIONAL_PROTECTION_MODE = "additional_protection_mode";
    private static final String IS_IN_FAKE_PASSWORD_MODE = "is_in_fake_password_mode_now";
    private static final String ENCRYPTION_KEY = "encryption_key";
    private static final String ENABLE_FINGERPRINT = "enable_fingerprint";
    private static final String IS_PASSWORD_HINT_ENABLED = "is_password_hint_enabled";
    private static final String PASSWORD_HINT = "password_hint";
    private static final String INCORRECT_PASSWORD_ENTRY_AMOUNT =
            "incorrect_password_entry_amount";
    private static final String SELF_DESTRUCTION_ATTEMPTS = "self_destruction_attempts";
    private static final String NOTIFY_ABOUT_BURGLAR_PHOTOS = "notify_about_burglar_photos";
    private static final String UPDATE_DATA_IN_CLOUD = "update_data_in_cloud";
    private static final String PHOTO_BURGLAR_ATTEMPTS = "photo_burglar_attempts";
    private static final String SET_PASSWORD_OFFER = "set_password_offer";
    private static final String REPEATED_DISCOUNT = "show_repeated_discount";
    private static final String DISCOUNT_END_MILLIS = "discount_end_millis";
    private static final String SIGN_IN_OFFER = "show_sign_in_offer";
    private static final String OTHER_APPS_OFFER = "show_other_apps_offer";
    private static final String SHOW_APP_TUTORIAL = "show_app_tutorial";
    private static final String REMINDER_CONTENTT = "show_reminder_contentt";
    private static final String SHOW_REMINDER_CONTENT = "show_reminder_content";
    private static final String AUTO_LINKS = "auto_links";
    private static final String PREMIUM_BANNER_THEMES = "show_premium_banner_themes";
    private static final String PREMIUM_BANNER_EXPORT = "show_premium_banner_export";
    private static final String CUSTOMIZE_SETTINGS_BANNER = "show_customize_settings_banner1";
    private static final String SHOW_BANNER_SELECTIVE_PROTECTION =
            "show_banner_selective_protection";
    private static final String HOME_SCREEN_TYPE = "home_screen_type";
    private static final String NOTES_VIEW_TYPE = "notes_view_type";
    private static final String SHOW_FOLDERED_NOTES_IN_LIST =
            "show_foldered_notes_in_list";
    private static final String SHOW_FOLDERED_NOTES_HINT = "show_foldered_notes_hint";
    private static final String ENABLE_DEVICE_SYNC = "enable_device_sync";
    private static final String LAST_SYNC_TIMESTAMP = "last_sync_timestamp";
    private static final String SHOW_ATTACHMENTS_IN_NOTE = "show_attachments_in_note";
    private static final String NOTES_SORT_TYPE = "notes_sort_type";
    private static final String PASSWORDS_SORT_TYPE = "passwords_sort_type";
    private static final String FOLDERS_SORT_TYPE = "folders_sort_type";
    private static final String HINT_MOVE_TO_FOLDER = "show_hint_move_to_folder";
    private static final String HINT_ADD_LABEL = "show_hint_add_label";
    private static final String LABELS_HELP_DIALOG = "show_labels_help_dialog";
    private static final String EXPAND_LABELS_IN_DRAWER = "expand_labels_in_drawer";
    private static final String HINT_SWIPE_NOTE = "show_hint_swipe_note";
    private static final String NOTES_SWIPED_FIRST_TIME = "notes_swiped_first_time";
    private static final String HINT_EXPLORE_BOTTOM_PANEL = "show_hint_explore_bottom_panel";
    private static final String SWIPE_TO_DELETE_ENABLED = "swipe_to_delete_enabled";
    private static final String DEVICE_LIMIT_EXCEEDED = "is_device_limit_exceeded";
    private static final String BACKEND_LATEST_APP_OPEN = "backend_latest_app_open";
    private static final String APP_RATER_LAST_SHOWN = "app_rater_last_shown";
    private static final String SHOW_RATE_APP_DIALOG = "show_rate_app_dialog";
    private static final String SHOW_WHATS_NEW_DIALOG = "show_whats_new_dialog";
    private static final String ARE_ENGAGEMENT_TIPS_ENABLED = "are_engagement_tips_enabled";
    private static final String ENGAGEMENT_TIPS_POSITION = "engagement_tip_position";
    private static final String NOTE_TEXT_SIZE = "note_text_size";
    private static final String SHOW_CONTENT = "show_content";
    private static final String SHOW_LOCK_SCREEN_SETTING = "show_lock_screen";
    private static final String SHOW_DRAGGABLE_NOTES_HINT = "show_draggable_notes_hint";

    // remote config
    private static final String RC_SHOULD_SHOW_ADS = "rc_should_show_ads";
    private static final String RC_ALLOW_RESETTING_APP_RATER = "rc_allow_resetting_app_rater";
    private static final String RC_SHOW_DISCOUNT_FIRST_LAUNCH = "rc_show_discount_first_launch";

    private static final String LAST_APP_USAGE_TIME = "last_app_usage_time";
    private static final String IS_PROTECTED_NOTE_OPEN = "is_protected_note_open";
    private static final String NOTES_LAUNCHED_FROM_PROTECTION_ACTIVITY =
            "notes_launched_from_protection_activity";
    /**
     * This legacy boolean is read and cleared only by isSelectiveProtectionMode, which moves it
     * into the integer protection mode.
     */
    private static final String ENABLE_SELECTIVE_PROTECTION =
            "enable_selective_protection";

    /**
     * Private preference file named by PREFERENCES, holding every value except the auto-lock
     * setting.
     */
    private SharedPreferences prefs;
    /**
     * Default shared preferences, used in this class only for the auto-lock screen string.
     */
    private SharedPreferences defaultPrefs;
    /**
     * Used at call time for resources, the package manager and the night-mode configuration; none
     * of these results is cached.
     */
    private Context context;

    /**
     * Both stores are opened once here. The framework returns the same SharedPreferences instance
     * for the same name within a process, so several AppPreferences objects share one underlying
     * map.
     */
    public AppPreferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns 0 until updateLastAppUsageTime has run once; otherwise epoch milliseconds from
     * System.currentTimeMillis.
     */
    public long getLastAppUsageTime() {
        return prefs.getLong(LAST_APP_USAGE_TIME, 0L);
    }

    public void updateLastAppUsageTime() {
        prefs.edit().putLong(LAST_APP_USAGE_TIME, System.currentTimeMillis()).apply();
    }

    public boolean isShowAttachmentsInNote() {
        return prefs.getBoolean(SHOW_ATTACHMENTS_IN_NOTE, true);
    }

    public void setShowAttachmentsInNote(boolean value) {
        prefs.edit().putBoolean(SHOW_ATTACHMENTS_IN_NOTE, value).apply();
    }

    public boolean isProtectedNoteOpen() {
        return prefs.getBoolean(IS_PROTECTED_NOTE_OPEN, false);
    }

    public void setProtectedNoteOpen(boolean value) {
        prefs.edit().putBoolean(IS_PROTECTED_NOTE_OPEN, value).apply();
    }

    public boolean isNotesLaunchedFromProtectionActivity() {
        return prefs.getBoolean(NOTES_LAUNCHED_FROM_PROTECTION_ACTIVITY, false);
    }

    public void setNotesLaunchedFromProtectionActivity(boolean value) {
        prefs.edit().putBoolean(NOTES_LAUNCHED_FROM_PROTECTION_ACTIVITY, value).apply();
    }

    /**
     * Returns null until setEncryptionKey stores a key.
     */
    public String getEncryptionKey() {
        return prefs.getString(ENCRYPTION_KEY, null);
    }

    /**
     * Uses commit so the key is on disk before the call returns. Passing null removes the entry,
     * after which the getter returns null again.
     */
    public void setEncryptionKey(String key) {
        prefs.edit().putString(ENCRYPTION_KEY, key).commit();
    }

    /**
     * The default 0 means no additional protection. Value 1 is what isSelectiveProtectionMode
     * tests, 2 is required by hasFakePassword, and 3 by isFullProtectionMode.
     */
    public int getAdditionalProtectionMode() {
        return prefs.getInt(ADDITIONAL_PROTECTION_MODE, 0);
    }

    public void setAdditionalProtectionMode(int mode) {
        prefs.edit().putInt(ADDITIONAL_PROTECTION_MODE, mode).apply();
    }

    /**
     * Besides reporting mode 1, this performs a migration with side effects. If the legacy boolean
     * is true, it is cleared and mode 1 is committed, replacing any stored mode. Example: legacy
     * true with mode 3 gives flag false, mode 1, result true.
     */
    public boolean isSelectiveProtectionMode() {

        // migrating from an older version
        boolean isSelectiveProtectionMode = prefs.getBoolean(ENABLE_SELECTIVE_PROTECTION, false);
        if (isSelectiveProtectionMode) {
            // Clearing the legacy flag first makes later calls skip the migration and read the
            // integer mode alone.
            prefs.edit().putBoolean(ENABLE_SELECTIVE_PROTECTION, false).apply();
            setAdditionalProtectionFlag(true);
        }

        // True only for mode 1; modes 0, 2 and 3 give false.
        return getAdditionalProtectionMode() == 1;
    }

    /**
     * Writes the additional protection mode through at once; setAdditionalProtectionMode only
     * applies it.
     */
    public void commitProtectionMode() {
        prefs.edit().putInt(ADDITIONAL_PROTECTION_MODE, getAdditionalProtectionMode()).commit();
    }

    /**
     * True for any nonzero mode, not only the values 1 to 3.
     */
    public boolean isAdditionalProtectionEnabled() {
        return getAdditionalProtectionMode() != 0;
    }

    public boolean isFullProtectionMode() {
        return getAdditionalProtectionMode() == 3;
    }

    /**
     * True commits 1 and false commits 0, so either call discards mode 2 or 3. Once mode 2 is
     * gone, hasFakePassword turns false even though the fake hash stays stored.
     */
    public void setAdditionalProtectionFlag(boolean value) {
        prefs.edit().putInt(ADDITIONAL_PROTECTION_MODE, value ? 1 : 0).commit();
    }

    /**
     * Both conditions are needed: a stored fake hash is ignored unless the mode is 2.
     */
    public boolean hasFakePassword() {
        return getAdditionalProtectionMode() == 2 &&
                getFakePasswordHash() != null;
    }

    /**
     * Storing null removes the key, so getFakePasswordHash returns null and hasFakePassword
     * becomes false.
     */
    public void clearFakePasswordHash() {
        setFakePasswordHash(null);
    }

    /**
     * The stored flag counts only while hasFakePassword holds. Leaving mode 2 or clearing the fake
     * hash ends fake-password mode even though the flag itself stays set.
     */
    public boolean isInFakePasswordMode() {
        return hasFakePassword() && prefs.getBoolean(IS_IN_FAKE_PASSWORD_MODE, false);
    }

    public void setInFakePasswordMode(boolean value) {
        prefs.edit().putBoolean(IS_IN_FAKE_PASSWORD_MODE, value).commit();
    }

    public String getFakePasswordHash() {
        return prefs.getString(FAKE_PASSWORD_HASH, null);
    }

    public void setFakePasswordHash(String passwordHash) {
        prefs.edit().putString(FAKE_PASSWORD_HASH, passwordHash).apply();
    }

    /**
     * Null means no password hash has been stored.
     */
    public String getPasswordHash() {
        return prefs.getString(PASSWORD_HASH, null);
    }

    public void setPasswordHash(String value) {
        prefs.edit().putString(PASSWORD_HASH, value).commit();
    }

    /**
     * -1 is the absent default, and isProtectionEnabled treats exactly that value as protection
     * off.
     */
    public int getProtectionType() {
        return prefs.getInt(PROTECTION_TYPE, -1);
    }

    public void setProtectionType(int value) {
        prefs.edit().putInt(PROTECTION_TYPE, value).commit();
    }

    public boolean isProtectionEnabled() {
        return getProtectionType() != -1;
    }

    public boolean isUpdateDataInCloud() {
        return prefs.getBoolean(UPDATE_DATA_IN_CLOUD, false);
    }

    public void setUpdateDataInCloud(boolean value) {
        prefs.edit().putBoolean(UPDATE_DATA_IN_CLOUD, value).commit();
    }

    /**
     * When automatic dark theme is on (the default) and the system is in night mode, this returns
     * 1 whatever theme is stored; otherwise it returns the stored theme, default 0. Example:
     * stored 2 with auto on gives 1 on a dark system and 2 on a light one.
     */
    public int getAppTheme() {
        if (isAutoDarkThemeEnabled() && isSystemDarkMode()) {
            return 1;
        }
        return prefs.getInt(APP_THEME, 0);
    }

    public void setAppTheme(int value) {
        prefs.edit().putInt(APP_THEME, value).commit();
    }

    public int getVersionCode() {
        return prefs.getInt(VERSION_CODE, 0);
    }

    public void setVersionCode(int value) {
        prefs.edit().putInt(VERSION_CODE, value).apply();
    }

    /**
     * Gives the milliseconds between the package manager's firstInstallTime and now, or -1 if the
     * package cannot be found.
     */
    public long getMillisSinceInstall() {
        long installTime;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            installTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        long nowTime = System.currentTimeMillis();

        return nowTime - installTime;
    }

    public int getDaysSinceInstall() {
        // Integer division by 86,400,000 ms per day truncates toward zero: 3 days 5 hours gives 3,
        // and the -1 failure value gives 0 rather than a negative count.
        return (int) (getMillisSinceInstall() / 24 / 60 / 60 / 1000);
    }

    /**
     * Starts at 1 rather than 0, so the first incrementLaunchNumber stores 2. The modulo and
     * threshold checks in the offer and banner methods below all read this count.
     */
    public int getLaunchNumber() {
        return prefs.getInt(LAUNCH_NUMBER, 1);
    }

    public void incrementLaunchNumber() {
        int launchNumber = getLaunchNumber();
        prefs.edit().putInt(LAUNCH_NUMBER, launchNumber + 1).apply();
    }

    public boolean isSpellCheckEnabled() {
        return prefs.getBoolean(IS_SPELL_CHECK_ENABLED, true);
    }

    public void setSpellCheckEnabled(boolean value) {
        prefs.edit().putBoolean(IS_SPELL_CHECK_ENABLED, value).apply();
    }

    /**
     * Null means no locale has been chosen.
     */
    public String getSelectedLocale() {
        return prefs.getString(SELECTED_LOCALE, null);
    }

    public void setSelectedLocale(String value) {
        prefs.edit().putString(SELECTED_LOCALE, value).commit();
    }

    public boolean isFingerprintEnabled() {
        return prefs.getBoolean(ENABLE_FINGERPRINT, true);
    }

    public void setFingerprintEnabled(boolean value) {
        prefs.edit().putBoolean(ENABLE_FINGERPRINT, value).apply();
    }

    public boolean isDisplayPattern() {
        return prefs.getBoolean(DISPLAY_PATTERN, true);
    }

    public void setDisplayPattern(boolean value) {
        prefs.edit().putBoolean(DISPLAY_PATTERN, value).apply();
    }

    public boolean is24HoursTime() {
        return prefs.getBoolean(IS_24_HOURS_TIME, true);
    }

    public void set24HoursTimeSet(boolean value) {
        prefs.edit().putBoolean(IS_24_HOURS_TIME, value).apply();
    }

    /**
     * Stored as a string in the default preferences, defaulting to "500". Integer.parseInt throws
     * NumberFormatException if a non-numeric string sits under this key.
     */
    public int getAutoLockScreen() {
        String stringPrefs = defaultPrefs.getString(AUTO_LOCK_SCREEN, "500");
        return Integer.parseInt(stringPrefs);
    }

    public void setAutoLockScreen(int value) {
        // Writes the number as a decimal string so getAutoLockScreen can parse it back.
        defaultPrefs.edit().putString(AUTO_LOCK_SCREEN, value + "").apply();
    }

    public boolean isAutoDarkThemeEnabled() {
        return prefs.getBoolean(IS_AUTO_DARK_THEME, true);
    }

    public void setAutoDarkThemeEnabled(boolean value) {
        prefs.edit().putBoolean(IS_AUTO_DARK_THEME, value).commit();
    }

    /**
     * Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits; UI_MODE_NIGHT_UNDEFINED and
     * UI_MODE_NIGHT_NO both count as not dark.
     */
    public boolean isSystemDarkMode() {
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The default is PrefGeneralActivity.getTextSizes() indexed by
     * PrefGeneralActivity.getTextSizeIndex(). It is computed on every call, even when a size is
     * already stored.
     */
    public String getNoteTextSize() {
        final String defaultSize = PrefGeneralActivity.getTextSizes()[PrefGeneralActivity
                .getTextSizeIndex()];
        return prefs.getString(NOTE_TEXT_SIZE, defaultSize);
    }

    /**
     * Returns 16 when the stored or default string is not a plain integer, logging the parse error
     * instead of throwing.
     */
    public int getNoteTextSizeValue() {
        try {
            return Integer.parseInt(getNoteTextSize());
        } catch (NumberFormatException e) {
            Log.e("TAGGG", "NumberFormatException while parsing text size: " + e.getMessage());
            return 16;
        }
    }

    public void setNoteTextSize(String value) {
        prefs.edit().putString(NOTE_TEXT_SIZE, value).commit();
    }

    /**
     * Defaults to an empty string rather than null, so shouldShowPasswordHint can call isEmpty
     * directly. Storing null removes the key, and this default comes back.
     */
    public String getPasswordHint() {
        return prefs.getString(PASSWORD_HINT, "");
    }

    public void setPasswordHint(String value) {
        prefs.edit().putString(PASSWORD_HINT, value).apply();
    }

    /**
     * Needs both the enabled flag (default false) and a non-empty hint; an enabled flag with an
     * empty hint still gives false.
     */
    public boolean shouldShowPasswordHint() {
        return prefs.getBoolean(IS_PASSWORD_HINT_ENABLED, false) && !getPasswordHint().isEmpty();
    }

    public void setPasswordHintEnabled(boolean value) {
        prefs.edit().putBoolean(IS_PASSWORD_HINT_ENABLED, value).apply();
    }

    public boolean isShowContent() {
        return prefs.getBoolean(SHOW_CONTENT, true);
    }

    public void setShowContent(boolean value) {
        prefs.edit().putBoolean(SHOW_CONTENT, value).apply();
    }

    public boolean isShowLockScreen() {
        return prefs.getBoolean(SHOW_LOCK_SCREEN_SETTING, false);
    }

    public void setShowLockScreen(boolean value) {
        prefs.edit().putBoolean(SHOW_LOCK_SCREEN_SETTING, value).apply();
    }

    /**
     * Private, so the counter changes only through the increment and reset methods below.
     */
    private int getIncorrectPasswordEntryAmount() {
        return prefs.getInt(INCORRECT_PASSWORD_ENTRY_AMOUNT, 0);
    }

    /**
     * Pre-increments and returns the new count: stored 0 becomes and returns 1, stored 4 becomes
     * 5. Apply puts the value in memory at once, so an immediate re-read agrees.
     */
    public int incrementIncorrectPasswordEntryAmount() {
        int amount = getIncorrectPasswordEntryAmount();
        prefs.edit().putInt(INCORRECT_PASSWORD_ENTRY_AMOUNT, ++amount).apply();
        return amount;
    }

    public void resetIncorrectPasswordEntryAmount() {
        prefs.edit().putInt(INCORRECT_PASSWORD_ENTRY_AMOUNT, 0).apply();
    }

    /**
     * The resource array is looked up on each call, even when a value is stored.
     */
    public int getSelfDestructionAttempts() {
        // defaults to the first entry of the self-destruction attempts array resource
        return prefs.getInt(SELF_DESTRUCTION_ATTEMPTS,
                context.getResources().getIntArray(2130903053)[0]);
    }

    public void setSelfDestructionAttempts(int value) {
        prefs.edit().putInt(SELF_DESTRUCTION_ATTEMPTS, value).commit();
    }

    public boolean isNotifyAboutBurglarPhotos() {
        return prefs.getBoolean(NOTIFY_ABOUT_BURGLAR_PHOTOS, false);
    }

    public void setNotifyAboutBurglarPhotos(boolean value) {
        prefs.edit().putBoolean(NOTIFY_ABOUT_BURGLAR_PHOTOS, value).apply();
    }

    /**
     * Defaults to 0 when nothing has been stored.
     */
    public int getPhotoBurglarAttempts() {
        return prefs.getInt(PHOTO_BURGLAR_ATTEMPTS, 0);
    }

    public void setPhotoBurglarAttempts(int amount) {
        prefs.edit().putInt(PHOTO_BURGLAR_ATTEMPTS, amount).apply();
    }

    /**
     * Returns true until hideSetPasswordOffer runs; nothing in this class sets it back to true.
     */
    public boolean shouldOfferSetPassword() {
        return prefs.getBoolean(SET_PASSWORD_OFFER, true);
    }

    public void hideSetPasswordOffer() {
        prefs.edit().putBoolean(SET_PASSWORD_OFFER, false).apply();
    }

    public boolean isShowRepeatedDiscount() {
        return prefs.getBoolean(REPEATED_DISCOUNT, true);
    }

    public void hideRepeatedDiscount() {
        prefs.edit().putBoolean(REPEATED_DISCOUNT, false).apply();
    }

    /**
     * All three flags must hold. isRcShowDiscountFirstLaunch defaults to false, so the offer stays
     * hidden until setRcShowDiscountFirstLaunch(true) runs. Either hideRepeatedDiscount or
     * hideReminderContent then turns it off.
     */
    public boolean shouldShowDiscountOffer() {
        return isShowRepeatedDiscount() && isRcShowDiscountFirstLaunch() && isShowReminderContent();
    }

    /**
     * Returns 0 until setDiscountEndMillis stores an end time.
     */
    public long getDiscountEndMillis() {
        return prefs.getLong(DISCOUNT_END_MILLIS, 0L);
    }

    public void setDiscountEndMillis(long value) {
        prefs.edit().putLong(DISCOUNT_END_MILLIS, value).commit();
    }

    /**
     * True on launch numbers divisible by 6 (6, 12, 18 and so on) while the offer is not hidden;
     * the default launch number 1 never qualifies.
     */
    public boolean shouldShowSignInOffer() {
        return prefs.getBoolean(SIGN_IN_OFFER, true) && getLaunchNumber() % 6 == 0;
    }

    public void hideSignInOffer() {
        prefs.edit().putBoolean(SIGN_IN_OFFER, false).apply();
    }

    public void hideOtherAppsOffer() {
        prefs.edit().putBoolean(OTHER_APPS_OFFER, false).apply();
    }

    /**
     * Defaults to false, so the dialog appears only after setShowWhatsNewDialog(true).
     */
    public boolean isShowWhatsNewDialog() {
        return prefs.getBoolean(SHOW_WHATS_NEW_DIALOG, false);
    }

    public void setShowWhatsNewDialog(boolean value) {
        prefs.edit().putBoolean(SHOW_WHATS_NEW_DIALOG, value).apply();
    }

    public boolean isShowAppTutorial() {
        return prefs.getBoolean(SHOW_APP_TUTORIAL, true);
    }

    public void hideAppTutorial() {
        prefs.edit().putBoolean(SHOW_APP_TUTORIAL, false).apply();
    }

    /**
     * This flag is also one of the three gates in shouldShowDiscountOffer.
     */
    public boolean isShowReminderContent() {
        return prefs.getBoolean(SHOW_REMINDER_CONTENT, true);
    }

    /**
     * Reads REMINDER_CONTENTT, a key separate from SHOW_REMINDER_CONTENT. Only
     * setShowReminderContentAlt writes it, and hideReminderContent leaves it untouched.
     */
    public boolean shouldShowReminderContentFlag() {
        return prefs.getBoolean(REMINDER_CONTENTT, true);
    }

    public void hideReminderContent() {
        prefs.edit().putBoolean(SHOW_REMINDER_CONTENT, false).apply();
    }

    public void setShowReminderContentAlt(boolean value) {
        prefs.edit().putBoolean(REMINDER_CONTENTT, value).commit();
    }

    /**
     * Needs the banner not yet hidden, at least 22 launches and a protection type set. Example:
     * launch 22 with protection type -1 gives false.
     */
    public boolean shouldShowSelectiveProtectionBanner() {
        return prefs.getBoolean(SHOW_BANNER_SELECTIVE_PROTECTION, true) &&
                getLaunchNumber() >= 22 && isProtectionEnabled();
    }

    public void hideSelectiveProtectionBanner() {
        prefs.edit().putBoolean(SHOW_BANNER_SELECTIVE_PROTECTION, false).apply();
    }

    public boolean isAutoLinks() {
        return prefs.getBoolean(AUTO_LINKS, true);
    }

    public void setAutoLinks(boolean value) {
        prefs.edit().putBoolean(AUTO_LINKS, value).apply();
    }

    /**
     * Appears from launch 15 on until hidePremiumBannerThemes runs.
     */
    public boolean shouldShowPremiumBannerThemes() {
        return prefs.getBoolean(PREMIUM_BANNER_THEMES, true) && getLaunchNumber() >= 15;
    }

    public void hidePremiumBannerThemes() {
        prefs.edit().putBoolean(PREMIUM_BANNER_THEMES, false).apply();
    }

    public boolean isShowPremiumBannerExport() {
        return prefs.getBoolean(PREMIUM_BANNER_EXPORT, true);
    }

    public void hidePremiumBannerExport() {
        prefs.edit().putBoolean(PREMIUM_BANNER_EXPORT, false).apply();
    }

    public boolean isShowCustomizeSettingsBanner() {
        return prefs.getBoolean(CUSTOMIZE_SETTINGS_BANNER, true);
    }

    public void hideCustomizeSettingsBanner() {
        prefs.edit().putBoolean(CUSTOMIZE_SETTINGS_BANNER, false).apply();
    }

    /**
     * Defaults to home screen type 1, unlike the view and sort types, which mostly default to 0.
     */
    public int getHomeScreenType() {
        return prefs.getInt(HOME_SCREEN_TYPE, 1);
    }

    public void setHomeScreenType(int value) {
        prefs.edit().putInt(HOME_SCREEN_TYPE, value).apply();
    }

    public int getNotesViewType() {
        return prefs.getInt(NOTES_VIEW_TYPE, 0);
    }

    public void setNotesViewType(int value) {
        prefs.edit().putInt(NOTES_VIEW_TYPE, value).apply();
    }

    public boolean isShowFolderedNotesInList() {
        return prefs.getBoolean(SHOW_FOLDERED_NOTES_IN_LIST, true);
    }

    public void setShowFolderedNotesInList(boolean show) {
        prefs.edit().putBoolean(SHOW_FOLDERED_NOTES_IN_LIST, show).apply();
    }

    public boolean isShowFolderedNotesHint() {
        return prefs.getBoolean(SHOW_FOLDERED_NOTES_HINT, true);
    }

    public void hideFolderedNotesHint() {
        prefs.edit().putBoolean(SHOW_FOLDERED_NOTES_HINT, false).apply();
    }

    public boolean isDeviceSyncEnabled() {
        return prefs.getBoolean(ENABLE_DEVICE_SYNC, false);
    }

    public void setDeviceSyncEnabled(boolean value) {
        prefs.edit().putBoolean(ENABLE_DEVICE_SYNC, value).apply();
    }

    /**
     * After this, isSyncDue stays false for the next 15 seconds.
     */
    public void updateLastSyncTimestamp() {
        prefs.edit().putLong(LAST_SYNC_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    /**
     * Stores 1, not 0: hasSynced then reports true and isNeverSynced false, while isSyncDue is
     * true because 1 ms lies far in the past.
     */
    public void resetLastSyncTimestamp() {
        prefs.edit().putLong(LAST_SYNC_TIMESTAMP, 1).commit();
    }

    /**
     * Zero restores the never-synced state read by isNeverSynced and hasSynced.
     */
    public void clearLastSyncTimestamp() {
        prefs.edit().putLong(LAST_SYNC_TIMESTAMP, 0).commit();
    }

    /** Forgets the sync bookkeeping of the local data, which no longer matches what was synced. */
    public void clearLocalData() {
        // Without the key, getLong falls back to 0, so the sync checks below read this the same as
        // clearLastSyncTimestamp.
        prefs.edit().remove(LAST_SYNC_TIMESTAMP).commit();
    }

    /** Forgets the account's flags: device sync, the device limit and the last app open sent. */
    public void clearAccount() {
        // After removal, sync reads as disabled, the device limit as not exceeded, and the last
        // app open as 0.
        prefs.edit().remove(ENABLE_DEVICE_SYNC).remove(DEVICE_LIMIT_EXCEEDED).remove(BACKEND_LATEST_APP_OPEN).commit();
    }

    public boolean isNeverSynced() {
        return prefs.getLong(LAST_SYNC_TIMESTAMP, 0) == 0;
    }

    /**
     * Due when more than 15,000 ms (15 s) have passed since the stored time. With nothing stored
     * (0) or after resetLastSyncTimestamp (1), the gap is the whole epoch time, so a sync is due.
     */
    public boolean isSyncDue() {
        long lastSync = prefs.getLong(LAST_SYNC_TIMESTAMP, 0);
        return System.currentTimeMillis() - lastSync > 15000;
    }

    /**
     * Uses > 0, so the 1 written by resetLastSyncTimestamp counts as synced.
     */
    public boolean hasSynced() {
        return prefs.getLong(LAST_SYNC_TIMESTAMP, 0) > 0;
    }

    /**
     * Notes default to sort type 0, while passwords and folders default to 2.
     */
    public int getNotesSortType() {
        return prefs.getInt(NOTES_SORT_TYPE, 0);
    }

    public void setNotesSortType(int value) {
        prefs.edit().putInt(NOTES_SORT_TYPE, value).apply();
    }

    public int getPasswordsSortType() {
        return prefs.getInt(PASSWORDS_SORT_TYPE, 2);
    }

    public void setPasswordsSortType(int value) {
        prefs.edit().putInt(PASSWORDS_SORT_TYPE, value).apply();
    }

    public int getFoldersSortType() {
        return prefs.getInt(FOLDERS_SORT_TYPE, 2);
    }

    public void setFoldersSortType(int value) {
        prefs.edit().putInt(FOLDERS_SORT_TYPE, value).apply();
    }

    public boolean isShowHintMoveToFolder() {
        return prefs.getBoolean(HINT_MOVE_TO_FOLDER, true);
    }

    public void hideHintMoveToFolder() {
        prefs.edit().putBoolean(HINT_MOVE_TO_FOLDER, false).apply();
    }

    public boolean isShowHintAddLabel() {
        return prefs.getBoolean(HINT_ADD_LABEL, true);
    }

    public void hideHintAddLabel() {
        prefs.edit().putBoolean(HINT_ADD_LABEL, false).apply();
    }

    public boolean isShowLabelsHelpDialog() {
        return prefs.getBoolean(LABELS_HELP_DIALOG, true);
    }

    public void hideLabelsHelpDialog() {
        prefs.edit().putBoolean(LABELS_HELP_DIALOG, false).apply();
    }

    public boolean isExpandLabelsInDrawer() {
        return prefs.getBoolean(EXPAND_LABELS_IN_DRAWER, true);
    }

    public void setExpandLabelsInDrawer(boolean value) {
        prefs.edit().putBoolean(EXPAND_LABELS_IN_DRAWER, value).apply();
    }

    public boolean isShowHintSwipeNote() {
        return prefs.getBoolean(HINT_SWIPE_NOTE, true);
    }

    public void hideHintSwipeNote() {
        prefs.edit().putBoolean(HINT_SWIPE_NOTE, false).apply();
    }

    /**
     * Defaults to true and markNotesSwiped flips it to false, so true means no swipe has been
     * recorded yet.
     */
    public boolean isNotesSwipedFirstTime() {
        return prefs.getBoolean(NOTES_SWIPED_FIRST_TIME, true);
    }

    public void markNotesSwiped() {
        prefs.edit().putBoolean(NOTES_SWIPED_FIRST_TIME, false).apply();
    }

    public boolean isShowHintExploreBottomPanel() {
        return prefs.getBoolean(HINT_EXPLORE_BOTTOM_PANEL, true);
    }

    public void hideHintExploreBottomPanel() {
        prefs.edit().putBoolean(HINT_EXPLORE_BOTTOM_PANEL, false).apply();
    }

    public boolean isSwipeToDeleteEnabled() {
        return prefs.getBoolean(SWIPE_TO_DELETE_ENABLED, true);
    }

    public void setSwipeToDeleteEnabled(boolean value) {
        prefs.edit().putBoolean(SWIPE_TO_DELETE_ENABLED, value).apply();
    }

    public boolean isDeviceLimitExceeded() {
        return prefs.getBoolean(DEVICE_LIMIT_EXCEEDED, false);
    }

    public void setDeviceLimitExceeded(boolean value) {
        prefs.edit().putBoolean(DEVICE_LIMIT_EXCEEDED, value).apply();
    }

    public long getBackendLatestAppOpen() {
        return prefs.getLong(BACKEND_LATEST_APP_OPEN, 0L);
    }

    public void setBackendLatestAppOpen(long value) {
        prefs.edit().putLong(BACKEND_LATEST_APP_OPEN, value).apply();
    }

    /**
     * Three gates apply: the dialog flag still true, more than 100 days since
     * APP_RATER_LAST_SHOWN, and a launch number divisible by 10. With no timestamp stored, the
     * default 0 passes the time gate, so launch 10 on a fresh install qualifies. The long factors
     * matter: 8,640,000,000 ms exceeds the int maximum of 2,147,483,647.
     */
    public boolean shouldShowRateAppDialog() {
        boolean isTimeToShow = System.currentTimeMillis() - prefs.getLong(APP_RATER_LAST_SHOWN, 0L)
                > 100L * 24L * 60L * 60L * 1000L;
        return prefs.getBoolean(SHOW_RATE_APP_DIALOG, true) && isTimeToShow &&
                getLaunchNumber() % 10 == 0;
    }

    /**
     * Uses two separate apply edits. Once the flag is false, shouldShowRateAppDialog stays false
     * whatever the stored timestamp.
     */
    public void onRateAppDialogShown() {
        prefs.edit().putBoolean(SHOW_RATE_APP_DIALOG, false).apply();
        prefs.edit().putLong(APP_RATER_LAST_SHOWN, System.currentTimeMillis()).apply();
    }

    public boolean areEngagementTipsEnabled() {
        return prefs.getBoolean(ARE_ENGAGEMENT_TIPS_ENABLED, true);
    }

    public void setEngagementTipsEnabled(boolean value) {
        prefs.edit().putBoolean(ARE_ENGAGEMENT_TIPS_ENABLED, value).apply();
    }

    /**
     * Defaults to position 0 when nothing has been stored.
     */
    public int getEngagementTipPosition() {
        return prefs.getInt(ENGAGEMENT_TIPS_POSITION, 0);
    }

    public void setEngagementTipPosition(int value) {
        prefs.edit().putInt(ENGAGEMENT_TIPS_POSITION, value).apply();
    }

    public boolean isShowDraggableNotesHint() {
        return prefs.getBoolean(SHOW_DRAGGABLE_NOTES_HINT, true);
    }

    public void hideDraggableNotesHint() {
        prefs.edit().putBoolean(SHOW_DRAGGABLE_NOTES_HINT, false).apply();
    }

    // remote config
    public boolean isRcShowDiscountFirstLaunch() {
        return prefs.getBoolean(RC_SHOW_DISCOUNT_FIRST_LAUNCH, false);
    }

    /**
     * Read back through isRcShowDiscountFirstLaunch by shouldShowDiscountOffer, which stays false
     * until this stores true.
     */
    public void setRcShowDiscountFirstLaunch(boolean value) {
        prefs.edit().putBoolean(RC_SHOW_DISCOUNT_FIRST_LAUNCH, value).apply();
    }

    public void setRcAllowResettingAppRater(boolean allow) {
        prefs.edit().putBoolean(RC_ALLOW_RESETTING_APP_RATER, allow).apply();
    }

    public void setRcShouldShowAds(boolean value) {
        prefs.edit().putBoolean(RC_SHOULD_SHOW_ADS, value).apply();
    }
}
