/*
 * Hosts the about screens in one content frame and switches between the about fragment and the ad
 * providers list when those fragments call back. The launching intent's data picks the first
 * fragment. Later switches go onto the back stack, so going back returns to the previous screen.
 * Policy and license links start another activity, and the consent dialog opens on top.
 */
package ru.talrefen.protectednotes.module.pref_other;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.BaseActivity;
import ru.talrefen.protectednotes.module.notelist.GdprDialogFragment;

public final class PrefAboutActivity extends BaseActivity
    implements AboutFragment.Listener, AdProvidersFragment.Listener {
  public static final Companion companion = new Companion((DefaultConstructorMarker)null);

  // Shows the about screen, or the ad providers screen when opened through an "ad-providers" link.
  private void showInitialFragment() {
    Uri data = this.getIntent().getData();
    Fragment fragment;
    if (data == null) {
      fragment = AboutFragment.Factory.newInstance();
    } else {
      // If the link's last path segment is anything else, the method returns before any
      // transaction, so no fragment is placed.
      if (!Intrinsics.areEqual(data.getLastPathSegment(), "ad-providers")) {
        return;
      }

      fragment = AdProvidersFragment.Factory.newInstance();
    }
    // The first screen is not added to the back stack, so going back from it finishes the activity
    // instead of leaving an empty frame.
    this.replaceFragment(fragment, false);
  }

  private void replaceFragment(Fragment fragment, boolean addToBackStack) {
    FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
    Intrinsics.checkNotNullExpressionValue(transaction, "supportFragmentManager.beginTransaction()");
    // Replace removes whatever fragment is in the frame, so only one screen shows at a time.
    transaction.replace(R.id.content_frame, fragment);
    if (addToBackStack) {
      transaction.addToBackStack((String)null);
    }
    // commit only schedules the transaction, so the switch happens on the main thread after this
    // call returns.
    transaction.commit();
  }

  @Override
  public void onBackRequested() {
    // If the ad providers screen was pushed from the about screen, this pops back to it. Otherwise
    // the activity closes.
    this.onBackPressed();
  }

  @Override
  public void showGdprDialog() {
    GdprDialogFragment.Factory.newInstance(true).show(this.getSupportFragmentManager(), "gdpr_dialog_tag");
  }

  @Override
  public void showAdProviders() {
    Fragment fragment = AdProvidersFragment.Factory.newInstance();
    // Pushed onto the back stack so that going back returns to the about screen.
    this.replaceFragment(fragment, true);
  }

  @Override
  public void openPrivacyPolicy() {
    this.startActivity(UrlIntents.forUrl(this.getString(R.string.privacy_policy_url)));
  }

  @Override
  public void openLicense() {
    this.startActivity(UrlIntents.forUrl(this.getString(R.string.license_agreement_url)));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_pref_other);
    // With a saved state the fragment manager restores the frame itself, so the first screen is
    // only shown on a fresh start.
    if (savedInstanceState == null) {
      this.showInitialFragment();
    }
  }

  public static final Intent getStartIntent(Context context) {
    return PrefAboutActivity.companion.buildIntent(context);
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }

    public final Intent buildIntent(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      // The intent carries no data, so showInitialFragment opens the about screen.
      return new Intent(context, PrefAboutActivity.class);
    }
  }
}
