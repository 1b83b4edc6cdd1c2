/*
 * Walks the settings hub to its sub-screens the way a user taps through them, with open() turning
 * each tap's recorded start intent into a built activity. The tests cover the data protection row,
 * the language, theme and help flows, and the about screen's rate row when only a browser can
 * handle the store link. Robolectric records started activities instead of launching them, so each
 * hop builds the next screen from its intent and idles the main looper before and after.
 */
package ru.talrefen.protectednotes.module.pref_main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocaleManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.LocaleList;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.analytics.AppPreferences;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.help.HelpActivity;
import ru.talrefen.protectednotes.module.pref_data_protection.PrefDataProtectionActivity;
import ru.talrefen.protectednotes.module.pref_premium.PrefPremiumActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the view on the screen and starts the screen it opens, as Android would. */
    private static Activity open(Activity screen, int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        // The click's recorded intent names the next screen; its class is loaded by reflection and
        // must be an Activity subclass, or asSubclass throws.
        Intent next = shadowOf(screen).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Idling again lets work posted during the new screen's setup run before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void dataProtectionRowOpensTheProtectionSettings() throws Exception {
        Activity hub = Robolectric.buildActivity(PrefMainActivity.class).setup().get();
        Activity protection = open(hub, R.id.row_pref_data_protection);
        assertEquals(PrefDataProtectionActivity.class, protection.getClass());
        assertFalse(protection.isFinishing());
    }

    @Test
    public void languageThemeAndHelpFromTheSettingsHub() throws Exception {
        Activity hub = Robolectric.buildActivity(PrefMainActivity.class).setup().get();
        AppPreferences prefs = new AppPreferences(hub);

        // Language: the row sends the user to the system's per-app language setting; what the
        // system stores there is the language the next general screen shows.
        Activity general = open(hub, R.id.row_pref_general);
        // The language row shows a dialog, and confirming it with the positive button starts the
        // system settings screen.
        general.findViewById(R.id.rl_pref_language).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(general).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI's scheme-specific part is this package's name, so the system screen opened
        // is this app's own details page.
        assertEquals(hub.getPackageName(), settings.getData().getSchemeSpecificPart());
        // The per-app locale is set through LocaleManager, and a newly opened general screen must
        // then name it German.
        hub.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("de"));
        Activity nextGeneral = open(hub, R.id.row_pref_general);
        assertEquals("German", ((TextView) nextGeneral.findViewById(R.id.tv_pref_language)).getText().toString());

        // Themes: a premium theme opens the premium screen for a free user; a free one is applied.
        Activity themes = open(hub, R.id.row_pref_themes);
        // rowTheme2 is a premium theme: for a free user it starts PrefPremiumActivity and leaves
        // the stored theme at 0.
        themes.findViewById(R.id.rowTheme2).performClick();
        assertEquals(PrefPremiumActivity.class.getName(), shadowOf(themes).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, prefs.getAppTheme());
        // rowTheme1 is applied straight away and stored as 1.
        themes.findViewById(R.id.rowTheme1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, prefs.getAppTheme());
        // The theme is checked on a newly built hub, whose resolved colorPrimary must equal the
        // theme_1_primary color resource.
        Activity nextHub = Robolectric.buildActivity(PrefMainActivity.class).setup().get();
        TypedValue primary = new TypedValue();
        nextHub.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(nextHub.getColor(R.color.theme_1_primary), primary.data);

        // Help: the questions and the feedback button; feedback is a mail to support.
        Activity help = open(nextHub, R.id.row_pref_help);
        assertEquals(HelpActivity.class, help.getClass());
        ViewGroup items = help.findViewById(R.id.root_container);
        assertEquals(help.getString(R.string.faq_q1), ((TextView) items.getChildAt(0).findViewById(R.id.tv_question)).getText().toString());
        // The last child of root_container is the feedback button.
        items.getChildAt(items.getChildCount() - 1).performClick();
        Intent mail = shadowOf(help).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Only the part before "?" is compared, so any query parameters on the mailto URI are
        // ignored.
        assertEquals("mailto:" + help.getString(R.string.about_email), mail.getData().toString().split("\\?")[0]);
    }

    @Test
    public void aboutScreensRateRowOpensTheStoresWebPageWhenNoStoreAppIsInstalled() throws Exception {
        Activity hub = Robolectric.buildActivity(PrefMainActivity.class).setup().get();
        Activity about = open(hub, R.id.row_pref_about);
        // Only a browser is installed, so only the store's web page can open.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + hub.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        // Only this intent resolves, to a package named browser, so no installed app can handle a
        // store-app intent.
        shadowOf(hub.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities(true), starting an activity that nothing resolves throws, as on a
        // device, so the row has to fall back to the web intent.
        shadowOf(hub.getApplication()).checkActivities(true);
        // The intent started by the tv_ad_privacy click must carry the web URL as its data.
        about.findViewById(R.id.tv_ad_privacy).performClick();
        assertEquals(web.getData(), shadowOf(about).getNextStartedActivity().getData());
    }
}
