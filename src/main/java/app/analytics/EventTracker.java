/*
 * Sends usage events to Firebase Analytics and exceptions to Crashlytics, and every public logging
 * method does nothing unless FeatureFlags.isEnabled() is true. When the flag is on at
 * construction, a background thread reads the database, preferences, account state, image
 * directory and install age. It turns the counts into text buckets and sets them as user
 * properties, then asks BillingManager for premium status to set one more property. Most event
 * methods log a fixed name with no parameters; a few attach values passed in, or counts read at
 * call time through the same private helpers the property report uses.
 */
package app.analytics;

import app.util.EncryptedImageRepository;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.account.BackendInteractor;
import app.attrs.FeatureFlags;

public class EventTracker {

    /**
     * Fetched from the Context in the constructor even when the flag is off; all events and user
     * properties go through it.
     */
    private FirebaseAnalytics analytics;
    /**
     * Source for the note and folder counts and for the label check.
     */
    private NotesDbHelper noteDatabase;
    private AppPreferences preferences;
    private BackendInteractor accountManager;
    private Context context;
    private EncryptedImageRepository fileStorage;
    private BillingManager purchaseManager;

    /**
     * Takes the collaborators that the user-property report and the count-carrying events read;
     * the Context is used to get the FirebaseAnalytics instance.
     */
    public EventTracker(
            Context context,
            NotesDbHelper noteDatabase,
            AppPreferences preferences,
            BackendInteractor accountManager,
            EncryptedImageRepository fileStorage,
            BillingManager purchaseManager) {

        this.analytics = FirebaseAnalytics.getInstance(context);
        this.noteDatabase = noteDatabase;
        this.preferences = preferences;
        this.accountManager = accountManager;
        this.context = context;
        this.fileStorage = fileStorage;
        this.purchaseManager = purchaseManager;

        // Fields are assigned before the thread starts because reportUserProperties reads them.
        // The thread is not joined, so the constructor returns at once and the properties are set
        // later, with the database and file-system reads kept off the calling thread.
        if (FeatureFlags.isEnabled()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reportUserProperties();
                }
            }).start();
        }
    }

    /**
     * Writes the eight values under fixed property names, then hands setSubscribed to checkPremium
     * as a callback. As a result, is_subscribed is written whenever BillingManager calls back, not
     * together with the others.
     */
    private void sendUserProperties(
            String protectionType,
            String homeScreenType,
            String hasLabels,
            String notesAmountRange,
            String signInAccount,
            String imagesAmountRange,
            String foldersAmountRange,
            String usingForBilledPeriod
    ) {
        analytics.setUserProperty("protection_type", protectionType);
        analytics.setUserProperty("home_screen_type", homeScreenType);
        analytics.setUserProperty("labels_usage", hasLabels);
        analytics.setUserProperty("actual_notes_amount", notesAmountRange);
        analytics.setUserProperty("sign_in_status", signInAccount);
        analytics.setUserProperty("images_amount", imagesAmountRange);
        analytics.setUserProperty("folders_amount", foldersAmountRange);
        analytics.setUserProperty("using_for_25_days", usingForBilledPeriod);
        purchaseManager.checkPremium(subEnabled -> setSubscribed(subEnabled));
    }

    /**
     * Collects every value before sending any. For example, 25 live notes, 3 images, 7 folders and
     * 30 days since install give "21-30 notes", "1-5 images", "6-10 folders" and "True".
     */
    private void reportUserProperties() {
        String protectionType = getProtectionType();
        String homeScreenType = getHomeScreenType();
        String hasLabels = hasLabels() ? "Enabled" : "Disabled";
        int notesAmount = getNotesAmount();
        String notesAmountRange = getNotesAmountRange(notesAmount);
        String signInAccount = getSignInStatus();
        int imagesAmount = getImagesAmount();
        String imagesAmountRange = getImagesAmountRange(imagesAmount);
        int foldersAmount = getFoldersAmount();
        String foldersAmountRange = getFoldersAmountRange(foldersAmount);
        String usingForBilledPeriod = isUsingFor25Days();

        sendUserProperties(
                protectionType,
                homeScreenType,
                hasLabels,
                notesAmountRange,
                signInAccount,
                imagesAmountRange,
                foldersAmountRange,
                usingForBilledPeriod
        );
    }

    /**
     * Counts notes whose date_delete column is 0. A corrupt database is reported through
     * logException and counted as 0, which lands in the lowest bucket.
     */
    private int getNotesAmount() {
        try {
            Cursor cursor = noteDatabase.queryNotes("date_delete = 0", 0);
            int result = cursor.getCount();
            cursor.close();
            return result;
        } catch (SQLiteDatabaseCorruptException e) {
            logException("Analytics: DB Error while getting notes amount", e);
            return 0;
        }
    }

    /**
     * Buckets are inclusive at both ends: 10 gives "0-10 notes", 11 gives "11-20 notes", and any
     * count above 40 gives "More than 40".
     */
    private String getNotesAmountRange(int notesAmount) {
        if ((notesAmount >= 0) && (notesAmount <= 10)) {
            return "0-10 notes";
        } else if ((notesAmount >= 11) && (notesAmount <= 20)) {
            return "11-20 notes";
        } else if ((notesAmount >= 21) && (notesAmount <= 30)) {
            return "21-30 notes";
        } else if ((notesAmount >= 31) && (notesAmount <= 40)) {
            return "31-40 notes";
        } else {
            return "More than 40";
        }
    }

    /**
     * Turns an additional-protection mode code into a readable name for
     * logAdditionalProtectionEnabled; codes outside 0 to 3 become "Unknown".
     */
    private String getProtectionModeName(int modeCode) {
        switch (modeCode) {
            case 0: {
                return "Disabled";
            }
            case 1: {
                return "Selective password";
            }
            case 2: {
                return "Fake password";
            }
            case 3: {
                return "Self-destruction";
            }
            default: {
                return "Unknown";
            }
        }
    }

    /**
     * Counts the rows returned by queryFolders with a null first argument. As in getNotesAmount, a
     * corrupt database is logged and yields 0.
     */
    private int getFoldersAmount() {
        try {
            Cursor cursor = noteDatabase.queryFolders(null, 1);
            int result = cursor.getCount();
            cursor.close();
            return result;
        } catch (SQLiteDatabaseCorruptException e) {
            logException("DB Error while getting folders amount", e);
            return 0;
        }
    }

    /**
     * Buckets are inclusive and of uneven width: 5 gives "0-5 folders", 15 falls in the 11-20
     * bucket, 40 falls in the 21-40 bucket and 41 gives "More than 40".
     */
    private String getFoldersAmountRange(int foldersAmount) {
        if ((foldersAmount >= 0) && (foldersAmount <= 5)) {
            return "0-5 folders";
        } else if ((foldersAmount >= 6) && (foldersAmount <= 10)) {
            return "6-10 folders";
        } else if ((foldersAmount >= 11) && (foldersAmount <= 20)) {
            return "11-20 notes";
        } else if ((foldersAmount >= 21) && (foldersAmount <= 40)) {
            return "21-40 notes";
        } else {
            return "More than 40";
        }
    }

    /**
     * Only codes 1, 2, 11 and 12 have names; any other stored value is reported as "Unknown".
     */
    private String getHomeScreenType() {
        int type = preferences.getHomeScreenType();
        switch (type) {
            case 1: {
                return "Notes";
            }
            case 2: {
                return "Reminders";
            }
            case 11: {
                return "Folders";
            }
            case 12: {
                return "Passwords";
            }
            default: {
                return "Unknown";
            }
        }
    }

    /**
     * Counts every entry in the images directory without filtering by type. File.list returns null
     * when the path is not a readable directory, and that case is treated as 0.
     */
    private int getImagesAmount() {
        int result = 0;
        String[] images = fileStorage.getImagesDir().list();
        if (images != null) result = images.length;
        return result;
    }

    /**
     * Zero has its own bucket, separate from 1 to 5; for example, 16 gives "16-30 images" and 31
     * gives "More than 30".
     */
    private String getImagesAmountRange(int imagesAmount) {
        if (imagesAmount == 0) {
            return "0 images";
        } else if ((imagesAmount >= 1) && (imagesAmount <= 5)) {
            return "1-5 images";
        } else if ((imagesAmount >= 6) && (imagesAmount <= 15)) {
            return "6-15 images";
        } else if ((imagesAmount >= 16) && (imagesAmount <= 30)) {
            return "16-30 images";
        } else {
            return "More than 30";
        }
    }

    /**
     * -1 means no protection; 0, 1 and 2 name the lock kind, and any other value is "Unknown".
     */
    private String getProtectionType() {
        int id = preferences.getProtectionType();
        switch (id) {
            case -1: {
                return "Disabled";
            }
            case 0: {
                return "Password";
            }
            case 1: {
                return "PIN";
            }
            case 2: {
                return "Pattern";
            }
            default: {
                return "Unknown";
            }
        }
    }

    /**
     * Email verification is only checked for a signed-in account, which gives three possible
     * values.
     */
    private String getSignInStatus() {
        if (accountManager.isSignedIn()) {
            if (accountManager.isEmailVerified()) {
                return "Signed in and verified";
            } else {
                return "Signed in, not verified";
            }
        } else {
            return "Signed out";
        }
    }

    /**
     * Only needs to know whether any label exists, so it checks that the cursor has a first row
     * instead of counting the rows.
     */
    private boolean hasLabels() {
        boolean result = false;
        Cursor cursor = noteDatabase.queryLabels(null);
        if (cursor.moveToFirst()) {
            result = true;
        }
        cursor.close();

        return result;
    }

    /**
     * The threshold is inclusive: 25 days gives "True" and 24 gives "False".
     */
    private String isUsingFor25Days() {
        int days = preferences.getDaysSinceInstall();
        if (days >= 25) {
            return "True";
        } else {
            return "False";
        }
    }

    /**
     * Callback for checkPremium; the boolean becomes the text "True" or "False", the same form
     * using_for_25_days uses.
     */
    private void setSubscribed(boolean subEnabled) {
        String value;
        if (subEnabled) {
            value = "True";
        } else {
            value = "False";
        }

        analytics.setUserProperty("is_subscribed", value);
    }

    /**
     * Parameterless events like this one pass a null Bundle, and every logging method returns
     * without effect when FeatureFlags.isEnabled() is false at call time.
     */
    public void logDrawerLabelClicked() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("drawer_label_clicked", null);
    }

    /**
     * Days since install and the note count are read when the method runs, so the note query hits
     * the database on the calling thread. Signed-in state is sent as 1 or 0, so averaging over
     * events gives the signed-in share. images_amount comes from the caller, not from the images
     * directory.
     */
    public void logSubPurchaseComplete(int imagesQuantity, String purchaseType, String screenTag) {
        if (FeatureFlags.isEnabled()) {
            int days = preferences.getDaysSinceInstall();
            int notesAmount = getNotesAmount();

            Bundle params = new Bundle();
            params.putInt("days_from_installation", days);
            params.putInt("actual_notes_amount", notesAmount);
            params.putInt("signed_users_share", accountManager.isSignedIn() ? 1 : 0);
            params.putInt("images_amount", imagesQuantity);
            params.putString("user_path", screenTag);
            params.putString("purchase_type", purchaseType);

            analytics.logEvent("sub_purchase_complete", params);
        }
    }

    public void logOpenDrawerFolders() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("open_drawer_folders", null);
    }

    public void logSubRestoreClicked() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("sub_restore_clicked", null);
    }

    public void logOpenDrawerHelp() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("open_drawer_help", null);
    }

    public void logThemeChanged() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("theme_changed", null);
    }

    public void logOpenDrawerNotes() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("open_drawer_notes", null);
    }

    public void logUndoClicked() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("undo_clicked", null);
    }

    public void logOpenDrawerPasswords() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("open_drawer_passwords", null);
    }

    /**
     * The unlimited, yearly, yearly-discount and monthly purchase-complete events carry no
     * parameters; logSubPurchaseComplete is the purchase event that attaches details.
     */
    public void logUnlimitedPurchaseComplete() {
        if (FeatureFlags.isEnabled())
            analytics.logEvent("unlimited_purchase_complete", null);
    }

    public void logOpenDrawerReminders() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("open_drawer_reminders", null);
    }

    public void logYearlyDiscountPurchaseComplete() {
        if (FeatureFlags.isEnabled())
            analytics.logEvent("yearly_discount_purchase_complete", null);
    }

    public void logOpenDrawerSettings() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("open_drawer_settings", null);
    }

    public void logYearlyPurchaseComplete() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("yearly_purchase_complete", null);
    }

    public void logOpenDrawerTrash() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("open_drawer_trash", null);
    }

    public void logEditExistingNote() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("edit_existing_note", null);
    }

    public void logEditExistingPassword() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("edit_existing_password", null);
    }

    public void logEngagementTipClicked() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("engagement_tip_clicked", null);
    }

    public void logEngagementTipShown() {
        //Log engagement tip show moment to the analytics
        if (FeatureFlags.isEnabled()) analytics.logEvent("engagement_tip_shown", null);
    }

    /**
     * Records the exception with Crashlytics as a non-fatal report; getNotesAmount and
     * getFoldersAmount send their corrupt-database errors here.
     */
    public void logException(String exceptionReason, Exception e) {
        if (FeatureFlags.isEnabled()) FirebaseCrashlytics.getInstance().recordException(e);
    }

    public void logExportFile(String path) {
        if (FeatureFlags.isEnabled()) {
            Bundle params = new Bundle();
            params.putString("type", path);
            analytics.logEvent("export_file", params);
        }
    }

    public void logImportFile(String path) {
        if (FeatureFlags.isEnabled()) {
            Bundle params = new Bundle();
            params.putString("type", path);
            analytics.logEvent("import_file", params);
        }
    }

    public void logRepeatedDiscountShown() {
        if (FeatureFlags.isEnabled())
            analytics.logEvent("repeated_discount_shown", null);
    }

    /**
     * photos_share is 1 when the image came from phone storage and 0 otherwise; the image count is
     * read from the directory at call time.
     */
    public void logImageAdded(boolean phoneStorage) {
        if (FeatureFlags.isEnabled()) {
            int imagesAmount = getImagesAmount();
            Bundle params = new Bundle();
            params.putInt("photos_share", phoneStorage ? 1 : 0);
            params.putInt("images_amount", imagesAmount);
            analytics.logEvent("image_added", params);
        }
    }

    /**
     * Sends only whether the user is signed in, as 1 or 0, under the same key that
     * logSubPurchaseComplete uses.
     */
    public void logImageLimitExceeded() {
        if (FeatureFlags.isEnabled()) {
            Bundle params = new Bundle();
            params.putInt("signed_users_share", accountManager.isSignedIn() ? 1 : 0);
            analytics.logEvent("image_limit_exceeded", params);
        }
    }

    public void logOpenImageViewer() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("open_image_viewer", null);
    }

    public void logImportActivityOpened() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("import_activity_opened", null);
    }

    /**
     * The attempt threshold is sent unchanged under "attempts".
     */
    public void logIntruderPhotoEnabled(int threshold) {
        if (FeatureFlags.isEnabled()) {
            Bundle params = new Bundle();
            params.putInt("attempts", threshold);
            analytics.logEvent("intruder_photo_enabled", params);
        }
    }

    public void logLabelListChanged() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("label_list_changed", null);
    }

    public void logLoginComplete() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("login_complete", null);
    }

    public void logMonthlyPurchaseComplete() {
        if (FeatureFlags.isEnabled())
            analytics.logEvent("monthly_purchase_complete", null);
    }

    /**
     * The folder count is read at call time through getFoldersAmount, so a corrupt database sends
     * 0.
     */
    public void logNewFolderCreated() {
        if (FeatureFlags.isEnabled()) {
            int foldersNumber = getFoldersAmount();
            Bundle params = new Bundle();
            params.putInt("amount", foldersNumber);

            analytics.logEvent("new_folder_created", params);
        }
    }

    public void logNewNoteCreated() {
        if (FeatureFlags.isEnabled()) {
            int notesAmount = getNotesAmount();
            Bundle params = new Bundle();
            params.putInt("actual_notes_amount", notesAmount);

            analytics.logEvent("new_note_created", null);
        }
    }

    public void logNoteColorChanged() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("note_color_changed", null);
    }

    public void logNoteEditSearchTapped() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("note_edit_search_tapped", null);
    }

    public void logNoteListSearchTapped() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("note_list_search_tapped", null);
    }

    public void logNoteMovedToFolder() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("note_moved_to_folder", null);
    }

    public void logNotePinnedToTop() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("note_pinned_to_top", null);
    }

    public void logOnboardingCompleted(int pagesAmount) {
        if (FeatureFlags.isEnabled()) {
            Bundle params = new Bundle();
            params.putInt("pages_watched", pagesAmount);

            analytics.logEvent("onboarding_completed", params);
        }
    }

    public void logOpenExistingNote() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("open_existing_note", null);
    }

    /**
     * Sends the raw protection code as an int, unlike the protection_type user property, which
     * getProtectionType turns into a name.
     */
    public void logPasswordProtectionEnabled(int protectionType) {
        if (FeatureFlags.isEnabled()) {
            Bundle params = new Bundle();
            params.putInt("protection_type", protectionType);
            analytics.logEvent("password_protection_enabled", params);
        }
    }

    /**
     * Called from AttachmentWriter after an export attempt. success_ratio is 1 or 0, so its
     * average over events is the success rate.
     */
    public void logPhoneMemoryExport(boolean success) {
        if (FeatureFlags.isEnabled()) {
            Bundle params = new Bundle();
            params.putInt("success_ratio", success ? 1 : 0);
            analytics.logEvent("phone_memory_export", params);
        }
    }

    /**
     * Import counterpart of logPhoneMemoryExport, with the same 1-or-0 encoding.
     */
    public void logPhoneMemoryImport(boolean success) {
        if (FeatureFlags.isEnabled()) {
            Bundle params = new Bundle();
            params.putInt("success_ratio", success ? 1 : 0);
            analytics.logEvent("phone_memory_import", params);
        }
    }

    public void logPixalockOfferClicked() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("pixalock_offer_clicked", null);
    }

    /**
     * screenTag goes under user_path, the same key logSubPurchaseComplete uses, so both events
     * carry the same path value for a given screenTag.
     */
    public void logPremiumScreenShown(String screenTag) {
        if (FeatureFlags.isEnabled()) {
            Bundle params = new Bundle();
            params.putString("user_path", screenTag);
            analytics.logEvent("premium_screen_shown", params);
        }
    }

    public void logPromoCodeEntered() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("promo_code_entered", null);
    }

    public void logPremiumButtonClicked() {
        //Log the premium button click to the analytics
        if (FeatureFlags.isEnabled()) analytics.logEvent("premium_button_clicked", null);
    }

    public void logRateAppDialogShown() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("rate_app_dialog_shown", null);
    }

    public void logAccountCreated() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("account_created", null);
        }
    }

    public void logRateAppOpen() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("rate_app_open", null);
        }
    }

    public void logDeleteAccount() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("delete_account", null);
        }
    }

    /**
     * The size is passed in by the caller in kilobytes; nothing is measured here.
     */
    public void logRecordingAdded(int sizeKb) {
        if (FeatureFlags.isEnabled()) {
            Bundle params = new Bundle();
            params.putInt("sizeKb", sizeKb);

            analytics.logEvent("recording_added", params);
        }
    }

    public void logAddLabelClicked() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("add_label_clicked", null);
        }
    }

    /**
     * content_visibility_ratio is 1 when sharing is on and 0 when it is off.
     */
    public void logReminderCreated(boolean isShareOn) {
        if (FeatureFlags.isEnabled()) {
            Bundle params = new Bundle();
            params.putInt("content_visibility_ratio", isShareOn ? 1 : 0);
            analytics.logEvent("reminder_created", params);
        }
    }

    /**
     * Unlike logPasswordProtectionEnabled, this sends the mode as a name: code 2 becomes "Fake
     * password" and an unlisted code becomes "Unknown".
     */
    public void logAdditionalProtectionEnabled(int modeCode) {
        if (FeatureFlags.isEnabled()) {
            Bundle params = new Bundle();
            params.putString("mode_string", getProtectionModeName(modeCode));
            analytics.logEvent("additional_protection_enabled", params);
        }
    }

    public void logReminderDialogOpen() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("reminder_dialog_open", null);
    }

    public void logChecklistTypeChanged() {
        if (FeatureFlags.isEnabled()) analytics.logEvent("checklist_type_changed", null);
    }

    public void logSignInCompleted() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("sign_in_completed", null);
        }
    }

    public void logCloudSync() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("cloud_sync", null);
        }
    }

    public void logSignInOfferShown() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("sign_in_offer_shown", null);
        }
    }

    public void logCreateNoteClicked() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("create_note_clicked", null);
        }
    }

    public void logSignInScreenOpened() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("sign_in_screen_opened", null);
        }
    }

    public void logCreatePasswordClicked() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("create_password_clicked", null);
        }
    }

    public void logSignOut() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("sign_out", null);
        }
    }

    public void logCurrentDeviceSelected() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("current_device_selected", null);
        }
    }

    public void logSortTypeChanged() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("sort_type_changed", null);
        }
    }

    public void logDeviceLimitPremiumClicked() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("device_limit_premium_clicked", null);
        }
    }

    public void logSubCancelClicked() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("sub_cancel_clicked", null);
        }
    }

    public void logDeviceSyncLimitShown() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("device_sync_limit_shown", null);
        }
    }

    /**
     * Like the other subscription events, this is sent with no parameters and only while the
     * feature flag is on.
     */
    public void logSubDetailsClicked() {
        if (FeatureFlags.isEnabled()) {
            analytics.logEvent("sub_details_clicked", null);
        }
    }
}
