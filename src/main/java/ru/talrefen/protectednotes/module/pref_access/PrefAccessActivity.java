/*
 * Runs a flow for choosing and setting up a note protection type. It starts on
 * ProtectionChoiceFragment, shows a warning dialog before the first selection, and then swaps in
 * the PIN, pattern or password fragment in one container, using the back stack. When a password is
 * created or changed, it shows PasswordSetupFragment, returns the password in the activity result,
 * and blocks further back navigation. The up arrow and the hardware back key both go through
 * handleBack.
 */
package ru.talrefen.protectednotes.module.pref_access;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.util.DialogUtils;
import ru.talrefen.protectednotes.module.BaseActivity;
import ru.talrefen.protectednotes.module.pref_access.pin.PinFragmentFactory;
import ru.talrefen.protectednotes.module.protection.ProtectionListener;
import ru.talrefen.protectednotes.module.protection.password.PasswordFragmentFactory;
import ru.talrefen.protectednotes.module.protection.pattern.PatternFragmentFactory;
import ru.talrefen.protectednotes.module.protection.setup.PasswordSetupFragment;

public class PrefAccessActivity extends BaseActivity implements PrefAccessListener, ProtectionListener {

    private static final String TAG = "TAGG : " + PrefAccessActivity.class.getSimpleName();

    /**
     * The intent carries no extras; the caller gets the password from the "new_password" extra of
     * the RESULT_OK intent.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, PrefAccessActivity.class);
    }

    /**
     * Package-private, so other classes in this package can read or set it. It is saved under
     * "warningShown", so recreating the activity does not bring the dialog back.
     */
    boolean warningShown;
    /**
     * Not saved in instance state. Once true, nothing here resets it, so back stays blocked for
     * the life of this instance.
     */
    private boolean backButtonLocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pref_access);
        android.support.v7.app.a_2 actionBar = f();
        if (actionBar != null) actionBar.a(true);

        // Only on first creation; after recreation the fragment manager restores the shown
        // fragment, and replacing it here would discard it.
        if (savedInstanceState == null) {
            // Kept off the back stack, so back on the choice screen finds zero entries and
            // finishes the activity instead of leaving an empty container.
            replaceFragment(ProtectionChoiceFragment.newInstance(), false);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBack();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getBoolean gives false when the key is absent.
        warningShown = savedInstanceState.getBoolean("warningShown");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("warningShown", warningShown);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onProtectionTypeSelected(int type) {
        if (warningShown) {
            showProtectionFragment(type);
        } else {
            showWarningDialog(type);
        }
    }


    @Override
    public void onPasswordCreated(String password, int type) {
        handlePasswordResult(password, type);
    }

    @Override
    public void onPasswordChanged(String password, int type) {
        handlePasswordResult(password, type);
    }

    /**
     * Returns the new password as the activity result and shows the setup fragment;
     * the orientation and the back button are locked afterwards
     */
    private void handlePasswordResult(String password, int type) {
        lockCurrentOrientation();
        // The setup fragment replaces the current one without a back stack entry, and back is
        // locked right after, so the user cannot return to the entry screen.
        getFragmentManager().beginTransaction().replace(R.id.dialog_fragment_container,
                PasswordSetupFragment.newInstance(type, password)).commit();

        backButtonLocked = true;
        Intent result = new Intent();
        result.putExtra("new_password", password);
        setResult(RESULT_OK, result);
    }

    private void showWarningDialog(int type) {
        DialogUtils.showDialog(this,
                getString(R.string.dialog_warning_title),
                getString(R.string.dialog_password_warning),
                true,
                new WarningClickListener(this, type));
    }

    /**
     * Type codes are 0 for PIN, 1 for pattern and 2 for password; any other value throws
     * IllegalArgumentException.
     */
    final void showProtectionFragment(int type) {
        switch (type) {
            case 0:
                showFragment(new PinFragmentFactory());
                break;
            case 1:
                showFragment(PatternFragmentFactory.create());
                break;
            case 2:
                showFragment(PasswordFragmentFactory.create());
                break;
            default:
                throw new IllegalArgumentException("Incorrect type: " + type);
        }
    }


    public void showFragment(Fragment fragment) {
        replaceFragment(fragment, true);
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.dialog_fragment_container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }


    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        if (!backButtonLocked) {
            // Example: on the choice screen, picking PIN puts one entry on the stack; back pops to
            // the choice screen, and back again sees 0 entries and finishes.
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                finish();
            } else {
                getFragmentManager().popBackStack();
            }
        } else {
            Log.d(TAG, "Back button locked");
        }
    }

    // keeps the screen in its current orientation (1 = portrait, 0 = landscape)
    private void lockCurrentOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        // Every orientation value other than 1 requests 0, so an undefined orientation is also
        // held as landscape.
        if (currentOrientation == 1) {
            setRequestedOrientation(1);
        } else {
            setRequestedOrientation(0);
        }
    }

}
