/*
 * Builds ready-to-launch Intents for opening a link, emailing the developer with device details,
 * opening the app's store listing, requesting exact-alarm permission, and sharing a backup file or
 * note text. Each method only builds and returns an Intent, and the caller starts it. Several
 * methods return null when the action cannot apply, so callers must check before launching.
 */
package app.attrs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.analytics.BillingManager;
import app.util.DeviceInfo;

import ru.talrefen.protectednotes.R;

import java.io.File;

public class DataStore {

    private final Context context;
    private final DeviceInfo analytics;
    private final BillingManager preferences;

    public DataStore(Context context, DeviceInfo analytics, BillingManager preferences) {
        this.context = context;
        this.analytics = analytics;
        this.preferences = preferences;
    }

    public Intent createViewIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        return intent;
    }

    /**
     * The support flag only picks the subject line. The body lists app version, device name and
     * Android release, each on its own line, and ends with a blank line so the user writes below
     * it.
     */
    public Intent createEmailIntent(boolean support) {
        String message = context.getString(R.string.contact_email_message_1)
                + " " + analytics.getAppVersion() + "\n"
                + context.getString(R.string.contact_email_message_2) + " " + DeviceInfo.getDeviceName() + "\n"
                + context.getString(R.string.contact_email_message_3) + " " + Build.VERSION.RELEASE + "\n\n";
        String title;

        if (support) title = context.getString(R.string.title_contact_support_subject);
        else title = context.getString(R.string.title_contact_feedback_subject);

        // Subject and body go through Uri.encode so spaces, newlines and ampersands don't break
        // the mailto query. ACTION_SENDTO with a mailto URI targets email apps.
        String uriText = "mailto:" + context.getString(R.string.about_email) + "?subject=" + Uri.encode(title) +
                "&body=" + Uri.encode(message);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(uriText));

        return intent;
    }

    public Intent createMarketIntent() {
        // The market scheme opens the store app directly. createMarketFallbackIntent gives the web
        // page for when no app handles this one.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public Intent createMarketFallbackIntent() {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public Intent createExactAlarmIntent() {
        // Below API 31 there is no such settings action, so null is returned.
        if (DeviceInfo.isAtLeastSdk31()) {
            return new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
        } else return null;
    }

    public Intent createShareFileIntent(File file) {
        // The file must lie under a path exposed by the provider with this authority, or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, "com.example.notesapp.provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.backup_email_subject));
        // No handling activity yields null rather than a chooser with nothing to pick.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            return Intent.createChooser(intent, context.getString(R.string.title_backup_send_by));
        } else return null;
    }

    public Intent createShareTextIntent(String title, String text) {
        // Empty text yields null, and a null text throws NullPointerException here.
        if (text.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return Intent.createChooser(intent, context.getString(R.string.title_share_note));
        } else return null;
    }
}
