/*
 * Callback interface for the PIN flow's lifecycle, failure and progress events.
 */
package app.pin;

public interface PinListener {

	void onSuccess();

	void onError();

	void onCancel();

	void onReset();

	void onStart2();

	void onStop();

	void onDismiss();

	void onProgress(int percent);
}
