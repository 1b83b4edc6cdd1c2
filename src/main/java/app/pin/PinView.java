package app.pin;

import app.biometric.BasePinView;

/**
 * View side of PinPresenter; each dot setter takes a drawable resource id for the dot of that
 * number.
 */
public interface PinView extends BasePinView {

	void setDot1Image(int resId);

	void setDot2Image(int resId);

	void setDot3Image(int resId);

	void setDot4Image(int resId);

	void resetDotsAndPin();

	void notifyModeChanged(int mode);

	void setTitle(String title);

	void enableTitleClick();

	void disableTitleClick();

	void scheduleReset();

	/**
	 * Called when the repeated pin matches the first pin input.
	 */
	void onPinRepeated(String encryptedPassword);

	/**
	 * Called when the entered pin is wrong.
	 */
	void onWrongPin();
}
