/*
 * Shows a four-dot PIN keypad, either to enter an existing PIN or to set a new one, and reports
 * the outcome to its hosting activity. onCreate reads the arguments written by the factory methods
 * and injects the presenter and preferences. onCreateView then picks the layout, wires the keypad
 * and attaches itself as the presenter's view. Each key press goes to PinPresenter, which calls
 * back through the PinView methods here to redraw dots, change the title or report a result.
 * Results are forwarded to the PinHost captured in onAttach, and the presenter's view link is
 * dropped again in onDestroyView.
 */
package app.pin;

import app.analytics.AppPreferences;
import app.biometric.PinHost;
import app.di2.PinModule;
import app.util.ColorPalette;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.talrefen.protectednotes.NotepadApp;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.protection.ProtectionActivity;

public class PinFragment extends Fragment implements PinView {

	private static final String TAG = "TAGG : " + PinFragment.class.getSimpleName();

	PinPresenter presenter;
	AppPreferences settings;

	private PinHost host;
	private View rootView;
	private ImageView dot1;
	private ImageView dot2;
	private ImageView dot3;
	private ImageView dot4;
	private TextView titleView;
	private TextView actionTextView;
	/**
	 * These four are copied from the arguments in onCreate and passed to PinModule; setNewPin also
	 * selects the dark layout and the new-PIN dot styles.
	 */
	private boolean setNewPin;
	private int additionalProtectionMode;
	private int activityLockMode;
	private String decryptImportedNotesHash;

	/**
	 * Maps the saved app theme to a background drawable; settings is set by injection in onCreate,
	 * so this is only usable after that.
	 */
	private int getThemeBackground() {
		return ColorPalette.getIconRes(settings.getAppTheme());
	}

	private void bindViews() {
		titleView = rootView.findViewById(R.id.tv_title);
		dot1 = rootView.findViewById(R.id.dot1);
		dot2 = rootView.findViewById(R.id.dot2);
		dot3 = rootView.findViewById(R.id.dot3);
		dot4 = rootView.findViewById(R.id.dot4);
		// The digit keys and backspace all share keypadListener, which dispatches by view id.
		rootView.findViewById(R.id.btn_2).setOnClickListener(keypadListener);
		rootView.findViewById(R.id.btn_3).setOnClickListener(keypadListener);
		rootView.findViewById(R.id.btn_4).setOnClickListener(keypadListener);
		rootView.findViewById(R.id.btn_5).setOnClickListener(keypadListener);
		rootView.findViewById(R.id.btn_6).setOnClickListener(keypadListener);
		rootView.findViewById(R.id.btn_7).setOnClickListener(keypadListener);
		rootView.findViewById(R.id.btn_8).setOnClickListener(keypadListener);
		rootView.findViewById(R.id.btn_9).setOnClickListener(keypadListener);
		rootView.findViewById(R.id.btn_0).setOnClickListener(keypadListener);
		rootView.findViewById(R.id.btn_1).setOnClickListener(keypadListener);

		actionTextView = rootView.findViewById(R.id.action_text);
		// setupBackspace reads presenter state, so bindViews can only run after injection in
		// onCreate has set presenter.
		setupActionText();
		setupBackspace();
	}

	/**
	 * True only when hosted by ProtectionActivity and that activity reports a password; any other
	 * host gives false.
	 */
	private boolean isInProtectionActivity() {
		boolean result = false;

		if (getActivity() instanceof ProtectionActivity) {
			result = ((ProtectionActivity) getActivity()).hasPassword();
		}

		return result;
	}

	/**
	 * Entry mode for an existing PIN: setNewPin is false, the additional protection mode is 0, and
	 * the given mode is stored as the activity lock mode alongside the hash.
	 */
	public static PinFragment newInstanceForImport(int mode, String encryptedHash) {
		return newInstance(false, 0, mode, encryptedHash);
	}

	/**
	 * Packs the four settings into the argument bundle so they survive re-creation; onCreate reads
	 * them back with the same keys.
	 */
	private static PinFragment newInstance(boolean setNewPin, int additionalPasswordMode,
										   int activityLockMode, String encryptedHash) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("set_new_pin", setNewPin);
		bundle.putInt("additional_protection_mode", additionalPasswordMode);
		bundle.putInt("activity_lock_mode", activityLockMode);
		bundle.putString("decrypt_imported_notes_hash", encryptedHash);
		PinFragment fragment = new PinFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * New-PIN mode with no hash; mode becomes the additional protection mode.
	 */
	public static PinFragment newInstanceForNewPin(int mode, int activityLockMode) {
		return newInstance(true, mode, activityLockMode, null);
	}

	// shows all four dots as empty
	private void resetDots() {
		dot1.setImageResource(R.drawable.pin);
		dot2.setImageResource(R.drawable.pin);
		dot3.setImageResource(R.drawable.pin);
		dot4.setImageResource(R.drawable.pin);
	}

	/**
	 * Sets the backspace button color when a new pin is being set and attaches the keypad listener
	 */
	private void setupBackspace() {
		ImageView imageView = rootView.findViewById(R.id.btn_backspace);
		// Outside new-PIN mode the icon keeps its layout colour; in new-PIN mode the tint depends
		// on whether the presenter reports an auth type other than none.
		if (setNewPin) {
			if (presenter.isAuthNotNone()) {
				imageView.setColorFilter(getResources().getColor(R.color.colorPrimary));
			} else {
				imageView.setColorFilter(getResources().getColor(R.color.light_gray_text_light_theme));
			}
		}
		imageView.setOnClickListener(keypadListener);
	}

	private void shakeDots() {
		View layout = rootView.findViewById(R.id.top_layout);
		Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
		layout.startAnimation(shake);
	}

	private boolean isProtectionActivity() {
		return getActivity() instanceof ProtectionActivity;
	}

	/**
	 * Sets the action text depending on the hosting activity and forwards its clicks to the host
	 */
	private void setupActionText() {

		// Three cases: a protection host with a password shows the list action, a protection host
		// without one shows go-to-app, and any other host gets no text. The click handler
		// re-checks the password at click time instead of relying on the label chosen here.
		if (isProtectionActivity()) {
			if (isInProtectionActivity()) {
				actionTextView.setText(R.string.action_show_list);
			} else {
				actionTextView.setText(R.string.action_go_to_app);
			}
		} else {
			actionTextView.setText(null);
		}

		actionTextView.setTextColor(getResources().getColor(R.color.light_gray_text_light_theme));
		actionTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInProtectionActivity()) {
					host.onActionTextClickedWithPassword();
				} else {
					host.onActionTextClicked();
				}
			}
		});
	}

	@Override
	public void notifyModeChanged(int mode) {
		host.onProtectionModeSet(mode);
	}

	@Override
	public void onWrongPin() {
		// Dots are emptied at once and shaken, and the host is told separately; the delayed full
		// reset is requested by the presenter.
		resetDots();
		shakeDots();
		host.onWrongPin();
	}

	@Override
	public void resetDotsAndPin() {
		// Uses the same drawables as the presenter's updateDots, so dots cleared here and by
		// backspace look alike. Clearing the presenter's digits keeps the drawn dots and the input
		// count in step.
		final int resId = setNewPin ? R.drawable.dark_gray_circle_stroke : R.drawable.gray_circle;
		dot1.setImageResource(resId);
		dot2.setImageResource(resId);
		dot3.setImageResource(resId);
		dot4.setImageResource(resId);
		presenter.clearDigits();
	}

	@Override
	public void setDot4Image(int resId) {
		dot4.setImageResource(resId);
	}

	@Override
	public void setTitle(String title) {
		titleView.setText(title);
	}

	@Override
	public void onPinAccepted(String encryptedPassword) {
		host.onPasswordEntered(encryptedPassword, 1);
	}

	@Override
	public void disableTitleClick() {
		titleView.setOnClickListener(null);
	}

	@Override
	public void enableTitleClick() {
		// While this listener is set, tapping the title starts entry over and drops any first PIN
		// already typed.
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.restartEntry();
			}
		});
	}

	@Override
	public void setDot2Image(int resId) {
		dot2.setImageResource(resId);
	}

	/**
	 * Resets dots and entered digits after a short delay
	 */
	@Override
	public void scheduleReset() {
		// The Handler binds to the calling thread's looper. After 400 ms it clears the dots and
		// digits again, so any digits typed during that window are dropped too.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				resetDotsAndPin();
			}
		}, 400);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement PinHost.
		host = (PinHost) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read before injection because PinModule is built from them.
		Bundle bundle = getArguments();
		if (bundle != null) {
			setNewPin = bundle.getBoolean("set_new_pin", false);
			additionalProtectionMode = bundle
					.getInt("additional_protection_mode", 0);
			// Without a bundle the fields keep their Java defaults. If a key is missing, the
			// activity lock mode falls back to 3 and the others to false, 0 or null.
			activityLockMode = bundle.getInt("activity_lock_mode", 3);
			decryptImportedNotesHash = bundle.getString("decrypt_imported_notes_hash");
		}

		((NotepadApp) getActivity().getApplication()).getAppComponent()
				.syncInjector(new PinModule(getActivity(), setNewPin, additionalProtectionMode,
						activityLockMode, decryptImportedNotesHash)).inject(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// New-PIN mode uses the dark layout as it is; entry mode applies the theme background to
		// the background view.
		if (setNewPin) {
			rootView = inflater.inflate(R.layout.fragment_pin_dark, container, false);
		} else {
			rootView = inflater.inflate(R.layout.fragment_pin, container, false);
			ViewGroup backgroundLayout = rootView.findViewById(R.id.background);
			backgroundLayout.setBackgroundResource(getThemeBackground());
		}

		// Views are bound before attachView, because attaching sets the title through setTitle and
		// that needs titleView.
		bindViews();
		presenter.attachView(this);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// The presenter's link to this view is cleared before super tears the view down.
		presenter.clearCallback();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		presenter.onStart();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume and passes this fragment as the view.
		presenter.authenticateIfAvailable(this);
	}

	@Override
	public void setDot3Image(int resId) {
		dot3.setImageResource(resId);
	}

	@Override
	public void onPinRepeated(String newPinHash) {
		host.onPasswordEntered(newPinHash, 1);
	}

	@Override
	public void setDot1Image(int resId) {
		dot1.setImageResource(resId);
	}

	private View.OnClickListener keypadListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Ids not listed here are ignored; backspace removes the last digit.
			switch (view.getId()) {
				case R.id.btn_0:
					presenter.addDigit(0);
					break;
				case R.id.btn_1:
					presenter.addDigit(1);
					break;
				case R.id.btn_2:
					presenter.addDigit(2);
					break;
				case R.id.btn_3:
					presenter.addDigit(3);
					break;
				case R.id.btn_4:
					presenter.addDigit(4);
					break;
				case R.id.btn_5:
					presenter.addDigit(5);
					break;
				case R.id.btn_6:
					presenter.addDigit(6);
					break;
				case R.id.btn_7:
					presenter.addDigit(7);
					break;
				case R.id.btn_8:
					presenter.addDigit(8);
					break;
				case R.id.btn_9:
					presenter.addDigit(9);
					break;
				case R.id.btn_backspace:
					presenter.deleteDigit();
					break;
			}
		}
	};
}
