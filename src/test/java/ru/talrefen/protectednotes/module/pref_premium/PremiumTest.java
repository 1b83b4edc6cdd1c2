package ru.talrefen.protectednotes.module.pref_premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.analytics.AppPreferences;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.SplashActivity;
import ru.talrefen.protectednotes.module.login.OnboardingActivity;

/**
 * Under the host no Play store answers: the billing client never connects, so plans cannot be
 * priced, a purchase ends unpaid, and the start-up checks find no premium.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Test
    public void storeUnreachablePlansShowPurchaseEndsUnpaidAndPremiumThemeIsDowngraded() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppPreferences prefs = new AppPreferences(splash);
        prefs.setAppTheme(2);
        prefs.setDeviceSyncEnabled(true);
        prefs.setAdditionalProtectionMode(2);
        prefs.setFakePasswordHash("hash");

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        onboarding.openPremiumScreen("test_path");
        Intent open = shadowOf(onboarding).getNextStartedActivity();
        PrefPremiumActivity premium = Robolectric.buildActivity(PrefPremiumActivity.class, open).setup().get();

        // The plans are loaded off the main thread; their error comes back to it.
        View errorBlock = premium.findViewById(R.id.pref_premium_error_block);
        for (int i = 0; i < 500 && errorBlock.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ViewPager plans = premium.findViewById(R.id.viewpager);
        String[] titles = premium.getResources().getStringArray(R.array.premium_plan_title);
        assertEquals(titles.length, plans.getAdapter().getCount());
        assertEquals(titles[0], ((TextView) plans.getChildAt(0).findViewById(R.id.page_title)).getText().toString());
        assertEquals(View.VISIBLE, errorBlock.getVisibility());
        assertEquals(View.GONE, premium.findViewById(R.id.pref_premium_results_block).getVisibility());
        String failed = premium.getString(R.string.error_message_billing_general);
        assertEquals(failed, ((TextView) premium.findViewById(R.id.pref_premium_text_error)).getText().toString());

        // A purchase of the yearly plan, as the plan's button asks for it.
        PrefPremiumFragment fragment = (PrefPremiumFragment) premium.getSupportFragmentManager()
                .findFragmentById(R.id.pref_premium_container);
        fragment.billingHelper.launchPurchaseFlow(premium, new SkuDetails(
                "{\"productId\":\"sub_premium_yearly_v3\",\"type\":\"subs\",\"price\":\"USD 19.99\"}"));
        ShadowLooper.idleMainLooper();
        TextView message = premium.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(failed, message.getText().toString());
        assertFalse(premium.isLocked());
        assertFalse(premium.isFinishing());

        // The start-up checks, once billing reports a connection, find no premium.
        premium.onConnected();
        ShadowLooper.idleMainLooper();
        assertEquals(0, prefs.getAppTheme());
        assertFalse(prefs.isDeviceSyncEnabled());
        assertEquals(0, prefs.getAdditionalProtectionMode());
        assertNull(prefs.getFakePasswordHash());
        assertTrue(premium.isUnlocked());
    }
}
