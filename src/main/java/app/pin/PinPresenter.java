/*
 * Collects up to four keypad digits and, once four are in, either checks them as an existing PIN
 * or runs the set-new-PIN flow, driving the attached PinView for every visible change. In check
 * mode the digits are compared against the inherited token when one is set, otherwise against the
 * saved valid and fake password hashes. In new-PIN mode the first entry is kept in firstPin and a
 * second entry must match it. Mode 2 is the exception: there the first entry is hashed and saved
 * at once as the fake password. attachView must be called before any digit is added, since every
 * step calls through view.
 */
package app.pin;

import android.content.Context;

import app.analytics.AppPreferences;
import app.analytics.CryptoHelper;
import app.analytics.NotesDbHelper;
import app.biometric.BaseBiometricAuthenticator;

import java.util.ArrayList;
import java.util.List;

import ru.talrefen.protectednotes.R;

public class PinPresenter extends BaseBiometricAuthenticator {
	private NotesDbHelper storage;
	private Context context2;
	private PinView view;
	private CryptoHelper hasher;
	private boolean newPinMode;
	private String firstPin;
	private int mode2;
	/**
	 * Holds Integer digits in entry order and never more than four, because addDigit refuses a
	 * fifth.
	 */
	private List enteredDigits;


	public PinPresenter(CryptoHelper hasherIn, NotesDbHelper storageIn, AppPreferences prefManagerIn,
						Context contextIn, boolean newPinModeIn, int modeIn, int activityLockModeIn, String expectedTokenIn) {
		super(prefManagerIn, contextIn, newPinModeIn, activityLockModeIn, expectedTokenIn);
		this.hasher = hasherIn;
		this.storage = storageIn;
		this.context2 = contextIn;
		this.newPinMode = newPinModeIn;
		this.mode2 = modeIn;

		enteredDigits = new ArrayList<Integer>(4);
	}

	/**
	 * On failure the digits are cleared at once and the view is asked for a delayed reset; the
	 * title shows the password hint only when preferences allow it.
	 */
	private void verifyEntry() {
		String enteredPin = currentInput();
		if (checkInput(enteredPin)) {
			// entered pin is accepted
			view.onPinAccepted(enteredPin);
		} else {
			enteredDigits.clear();
			view.onWrongPin();
			view.scheduleReset();

			if (prefManager.shouldShowPasswordHint()) {
				view.setTitle(prefManager.getPasswordHint());
			}
		}
	}

	private void saveNewPin() {
		// firstPin is the raw first entry; it is hashed the same way as saved passwords so the two
		// can be compared.
		String newPinHash = hasher.sha1Base64(firstPin);

		// Entered password can't match the saved (valid) password. Reset.
		if (matchesSavedPassword(newPinHash)) {
			// Clearing firstPin makes the next four digits count as a fresh first entry.
			firstPin = null;
			enteredDigits.clear();
			view.onWrongPin();
			view.scheduleReset();
			view.enableTitleClick();
			view.setTitle(context2.getResources().getString(R.string.pin_title_not_match));
		} else {
			// The mode is stored before the hash, and the view is notified only after both are
			// saved.
			prefManager.setAdditionalProtectionMode(mode2);
			prefManager.setFakePasswordHash(newPinHash);
			view.notifyModeChanged(mode2);
		}
	}

	private void confirmNewPin() {
		// firstPin stays null until the first four digits are in, so it tells which half of the
		// flow this is.
		if (isFirstEntry()) {
			firstPin = currentInput();
			if (isModeTwo()) {
				saveNewPin();
			} else {
				enteredDigits.clear();
				view.resetDotsAndPin();
				view.setTitle(context2.getResources().getString(R.string.pin_title_repeat));
				view.disableTitleClick();
			}
		} else {
			String secondPin = currentInput();

			if (firstPin.equals(secondPin)) {
				// Both entries match. Pass the pin to the view
				firstPin = null;
				view.onPinRepeated(secondPin);
			} else {
				// firstPin is kept here, so the next four digits are compared against the same
				// first entry until a title tap restarts the flow.
				view.setTitle(context2.getResources().getString(R.string.password_type_not_match_toast));
				view.enableTitleClick();
				view.onWrongPin();
				view.scheduleReset();

				enteredDigits.clear();
			}
		}
	}

	private void updateDots() {
		// Runs after a digit is removed, and the new size names the dot to clear: going from three
		// digits to two leaves size 2 and resets dot 3.
		int resId = newPinMode ? R.drawable.dark_gray_circle_stroke : R.drawable.gray_circle;

		switch (enteredDigits.size()) {
			case 1:
				view.setDot2Image(resId);
				break;
			case 2:
				view.setDot3Image(resId);
				break;
			case 3:
				view.setDot4Image(resId);
				break;
			case 0:
				view.setDot1Image(resId);
				break;
		}
	}

	public void updateTitle() {
		if (mode2 == 2) {
			view.setTitle(context2.getResources().getString(R.string.password_title_generate));
		} else {
			view.setTitle(context2.getResources().getString(R.string.password_title_select));
		}
	}

	private boolean isFirstEntry() {
		return firstPin == null;
	}

	/**
	 * Fills the dot for the digit that was just entered
	 */
	private void updateNewPinDots() {
		// The new size names the dot to fill; for example, the first digit gives size 1 and fills
		// dot 1.
		int resId = newPinMode ? R.drawable.colored_circle : R.drawable.colored_circle_light_theme;

		switch (enteredDigits.size()) {
			case 1:
				view.setDot1Image(resId);
				break;
			case 2:
				view.setDot2Image(resId);
				break;
			case 3:
				view.setDot3Image(resId);
				break;
			case 4:
				view.setDot4Image(resId);
				break;
		}
	}

	/**
	 * Checks if current PIN matches hash
	 */
	private boolean matchesSavedHash(String enteredPin) {
		String hash = hasher.sha1Base64(enteredPin);
		// A null hash counts as no match.
		return hash != null && hash.equals(token);
	}

	private boolean verifyPassword(String enteredHash) {
		String validPasswordHash = prefManager.getPasswordHash();
		String fakePasswordHash = prefManager.getFakePasswordHash();

		// Check mode with no saved valid hash is treated as a broken state and throws.
		if (validPasswordHash == null) {
			throw new IllegalStateException("There is no saved password hash, but we are allowed to enter password");
		}

		String hash = hasher.sha1Base64(enteredHash);

		if (hash == null) {
			return false;
		}

		// The valid hash is tried first, so if both hashes are equal the valid branch wins. The
		// fake hash only counts while isModeEnabled returns true. updateAuthEnabled gets false for
		// the valid password and true for the fake one.
		if (hash.equals(validPasswordHash)) {    // entered valid password
			updateAuthEnabled(false);
			return true;

		} else if (hash.equals(fakePasswordHash) && isModeEnabled()) {    // entered fake password
			updateAuthEnabled(true);
			return true;
		}

		// entered password does not match valid or fake password
		return false;
	}

	/**
	 * Joins the digits in order; for example, 1, 2, 3, 4 gives "1234", and an empty list gives an
	 * empty string.
	 */
	private String currentInput() {
		StringBuilder builder = new StringBuilder();
		for (Object digit : enteredDigits) {
			builder.append(digit);
		}
		return builder.toString();
	}

	private boolean matchesSavedPassword(String newPinHash) {
		String savedPw = prefManager.getPasswordHash();
		return savedPw != null && savedPw.equals(newPinHash);
	}

	private boolean isModeTwo() {
		return mode2 == 2;
	}

	private boolean checkInput(String enteredPin) {
		// When token is set, the check compares the PIN's hash directly against it instead of
		// against the saved password hashes.
		return token == null ? verifyPassword(enteredPin) : matchesSavedHash(enteredPin);
	}

	private boolean isBelowMaxLength() {
		return enteredDigits.size() < 4;
	}

	@Override
	public void clearCallback() {
		super.clearCallback();
		this.view = null;
	}

	public void attachView(PinView viewIn) {
		// view is assigned before updateTitle, which calls through it.
		super.setCallback(viewIn);
		this.view = viewIn;
		updateTitle();
	}

	/**
	 * Deletes last digit if any
	 */
	public void deleteDigit() {
		if (enteredDigits.size() > 0) {
			enteredDigits.remove(enteredDigits.size() - 1);
			updateDots();
		}
	}

	public void addDigit(int digit) {
		// Once four digits are held, further taps are ignored until something clears the list.
		if (enteredDigits.size() >= 4) {
			return;
		}

		// Add digit and update dots
		enteredDigits.add(digit);
		updateNewPinDots();

		// If pin has required length check it
		if (isBelowMaxLength()) {
			return;
		}

		// Pin has required length. Create new or check entered
		if (newPinMode) {
			confirmNewPin();
		} else {
			verifyEntry();
		}
	}

	public void restartEntry() {
		// Drops the first entry too, so a new-PIN flow starts over from its first step.
		firstPin = null;
		enteredDigits.clear();
		view.resetDotsAndPin();
		updateTitle();
	}

	public void clearDigits() {
		// Clears only the digits; firstPin and the dots are left to the caller.
		enteredDigits.clear();
	}
}
