/*
 * Follows a first launch on fresh Robolectric preferences. SplashActivity must hand over to
 * onboarding and finish. Tapping skip and then start must clear the tutorial flag, start
 * ProtectionActivity and finish onboarding.
 */
package ru.talrefen.protectednotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.analytics.AppPreferences;
import ru.talrefen.protectednotes.module.login.OnboardingActivity;
import ru.talrefen.protectednotes.module.protection.ProtectionActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsOnboardingAndFinishingItMarksTutorialShown() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity returns the intent the splash recorded, and that intent is reused
        // below so onboarding gets the same extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        onboarding.findViewById(R.id.skip).performClick();
        // Skip comes first; the test then taps tv_start on the screen that skip leads to.
        onboarding.findViewById(R.id.tv_start).performClick();
        // Work posted by the click runs here, before the preferences and the next activity are
        // checked.
        ShadowLooper.idleMainLooper();

        // A new AppPreferences reads the stored value, so this confirms the flag was saved and not
        // just held in memory.
        assertFalse(new AppPreferences(onboarding).isShowAppTutorial());
        assertEquals(ProtectionActivity.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
    }
}
