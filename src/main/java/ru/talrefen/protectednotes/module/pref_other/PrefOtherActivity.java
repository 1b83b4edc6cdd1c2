/*
 * Hosts the "other settings" screens by swapping fragments into one content frame, and acts as the
 * navigation listener for the main, settings and ad providers fragments. The first fragment is
 * chosen from the launching intent's data URI. Later fragments are pushed onto the back stack, so
 * goBack or the back key returns to the previous page. Launcher.start is the entry point used
 * without a URI.
 */
package ru.talrefen.protectednotes.module.pref_other;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.BaseActivity;
import ru.talrefen.protectednotes.module.notelist.GdprConsentDialog;

public final class PrefOtherActivity extends BaseActivity
        implements SettingsFragment.Listener, AdProvidersFragment.Listener,
        PrefMainFragment.Listener {

    public static final Launcher launcher = new Launcher();

    public static final class Launcher {

        private Launcher() {
        }

        public void start(Context context) {
            Intent intent = new Intent(context, PrefOtherActivity.class);
            context.startActivity(intent);
        }
    }

    // -----------------------------------------------------------------------------------------
    //                                          Activity
    // -----------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pref_other);
        // When the activity is recreated, the fragment manager restores the fragment already
        // shown, so the initial fragment is placed only on first creation.
        if (savedInstanceState == null) showInitialFragment();
    }

    private void showInitialFragment() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            // A URI whose last path segment is "ad-providers" opens the ad providers list
            // directly.
            if ("ad-providers".equals(uri.getLastPathSegment())) {
                showFragment(AdProvidersFragment.Factory.create(), false);
            }
        } else {
            // Without a URI the main preferences page is shown.
            showFragment(PrefMainFragment.Factory.create(), false);
        }
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        // The initial fragment is not added to the back stack, so pressing back on it leaves the
        // activity instead of showing an empty frame.
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
    }

    // -----------------------------------------------------------------------------------------
    //                                          Fragment Listener
    // -----------------------------------------------------------------------------------------

    @Override
    public void openSettingsFragment() {
        showFragment(SettingsFragment.Factory.create(), true);
    }

    @Override
    public void openPrivacyPolicy() {
        startActivity(urlIntents.createViewIntent(getString(R.string.privacy_policy_url)));
    }

    @Override
    public void showGdprDialog() {
        // The tag names this dialog in the fragment manager.
        GdprConsentDialog.Factory.create(true).show(getFragmentManager(), "gdpr_dialog_tag");
    }

    @Override
    public void openAdProviders() {
        showFragment(AdProvidersFragment.Factory.create(), true);
    }

    @Override
    public void goBack() {
        // Routing through back-press handling pops the fragment back stack exactly as the hardware
        // back key does.
        onBackPressed();
    }
}
