package ru.talrefen.protectednotes.module.pref_premium;

import static host.Robo.idle;
import static host.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;

import app.analytics.AppPreferences;
import app.util.DateTimeUtils;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.SplashActivity;
import ru.talrefen.protectednotes.module.login.OnboardingActivity;
import ru.talrefen.protectednotes.module.premium_status.PremiumStatusActivity;

/**
 * The store's billing service is the stand-in of stubs/com/android/billingclient: the plans show its
 * catalogue's prices, a purchase ends unpaid and the start-up checks find no premium, until the test records
 * a purchase; the next start's check then grants premium and the status screen shows the subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Test
    public void plansShowTheStorePricesAPurchaseEndsUnpaidAndARecordedOneGrantsPremium() {
        // The splash screen is built first because the intent it starts is what opens the
        // onboarding screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppPreferences prefs = new AppPreferences(splash);
        // These premium-only settings are switched on so the later checks can show the start-up
        // checks reset them.
        prefs.setAppTheme(2);
        prefs.setDeviceSyncEnabled(true);
        prefs.setAdditionalProtectionMode(2);
        prefs.setFakePasswordHash("hash");

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        onboarding.openPremiumScreen("test_path");
        Intent open = shadowOf(onboarding).getNextStartedActivity();
        PrefPremiumActivity premium = Robolectric.buildActivity(PrefPremiumActivity.class, open).setup().get();

        // The plans are priced off the main thread: yearly, monthly and the unlimited purchase.
        View results = premium.findViewById(R.id.pref_premium_results_block);
        // Prices arrive off the main thread, so the test waits for the results block before it
        // reads any price.
        waitFor(() -> results.getVisibility() == View.VISIBLE);
        assertEquals("USD 19.99", text(premium.findViewById(R.id.pref_premium_text_title)));
        assertEquals("USD 2.99", text(premium.findViewById(R.id.pref_premium_text_price)));
        assertEquals("USD 49.99", text(premium.findViewById(R.id.pref_premium_text_button)));
        ViewPager plans = premium.findViewById(R.id.viewpager);
        // The pager has one page per entry in premium_plan_title.
        assertEquals(premium.getResources().getStringArray(R.array.premium_plan_title).length,
                plans.getAdapter().getCount());

        // The yearly plan's button: the store's sheet is left unpaid, without an error.
        premium.findViewById(R.id.pref_premium_block_first_option).performClick();
        idle();
        assertNull(premium.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text));
        assertFalse(premium.isFinishing());
        assertTrue(premium.isUnlocked());

        // The start-up checks found no premium: the premium settings were taken back.
        assertEquals(0, prefs.getAppTheme());
        assertFalse(prefs.isDeviceSyncEnabled());
        assertEquals(0, prefs.getAdditionalProtectionMode());
        assertNull(prefs.getFakePasswordHash());

        // GregorianCalendar months count from zero, so 0 is the first month of the year.
        long bought = new GregorianCalendar(2026, 0, 15).getTimeInMillis();
        BillingClient.addPurchase(premium, BillingClient.SkuType.SUBS, "{\"productId\":\"sub_premium_yearly_v3\","
                + "\"purchaseState\":1,\"purchaseTime\":" + bought + ",\"autoRenewing\":true,\"purchaseToken\":\"t1\"}");
        // A newly built status screen runs the start-up check again, and this time that check
        // finds the recorded purchase.
        PremiumStatusActivity status = Robolectric.buildActivity(PremiumStatusActivity.class).setup().get();
        idle();
        assertTrue(status.isPremium());
        assertFalse(status.isFinishing());
        // The renewal falls one calendar month after the purchase, on the same day: month index 0
        // becomes 1.
        String renews = DateTimeUtils.formatDate(status, new GregorianCalendar(2026, 1, 15).getTimeInMillis());
        assertEquals(status.getString(R.string.subscription_active_expires, renews), text(status.findViewById(R.id.statusText)));
        assertEquals(View.VISIBLE, status.findViewById(R.id.renewSubscription).getVisibility());
    }

    private static String text(View view) {
        // Any view that is not a TextView fails here with a ClassCastException.
        return ((TextView) view).getText().toString();
    }
}
