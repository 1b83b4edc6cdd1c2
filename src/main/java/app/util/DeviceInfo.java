/*
 * Wraps an application Context to read device identity, app version and network state and to show
 * the soft keyboard. Static helpers report device name, animation settings, API level checks and
 * whether the manufacturer is in a fixed list. Instance methods need the Context passed to the
 * constructor, and the static ones take what they need as arguments.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class DeviceInfo {
	private final Context context;

	public DeviceInfo(Context appContext) {
		this.context = appContext;
	}

    public String getAndroidId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getAppVersion()
	{
		String result;
		// Any failure while reading package info is logged and turned into a null result rather
		// than thrown.
		try {
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch(Exception ex) {
			Log.e("TAGGG", "Cannot get app version");
			result = null;
		}

		return result;
	}

	public boolean isOffline() {
		return !isConnected();
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);

		// No active network gives false, and a network that is still connecting already counts as
		// connected.
		NetworkInfo network = cm.getActiveNetworkInfo();
		return network != null && network.isConnectedOrConnecting();
	}

	public void showKeyboard(EditText editText) {
		InputMethodManager keyboard = (InputMethodManager)
				context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The service lookup is checked for null before asking for an implicit keyboard show on
		// the given field.
		if (keyboard != null) keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The startsWith test is case-sensitive. When the model already begins with the
		// manufacturer, the model alone is returned.
		if (model.startsWith(manufacturer)) {
			return model;
		} else if (manufacturer.equalsIgnoreCase("HTC")) {
			return "HTC " + model;
		} else {
			String result = manufacturer + " " + model;
			// Capitalizes only the first character, so manufacturer "maker" and model "M2" give
			// "Maker M2".
			return result.substring(0, 1).toUpperCase() + result.substring(1);
		}
	}

	public static boolean isAnimationsEnabled(Context context) {
		float duration_animator_scale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1);
		float transition_animation_scale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, 1);
		// Missing settings default to 1. Animations count as enabled only when both the animator
		// duration scale and the transition scale are nonzero.
		return duration_animator_scale != 0 && transition_animation_scale != 0;
	}

	public static boolean isAtLeastSdk26() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	public static boolean isAtLeastSdk28() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
	}

    public static boolean isAtLeastSdk30() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isAtLeastSdk31() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

	public static boolean isAtLeastSdk33() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
	}

	public static boolean isAtLeastSdk35() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
	}

	public static boolean isKnownProblemDevice() {
		String make = Build.MANUFACTURER;
		// Compares the lower-cased manufacturer against fixed substrings, so a partial match
		// anywhere in the name counts. A null manufacturer gives false.
		return make != null && (
				make.toLowerCase().contains("blackberry")
						|| make.toLowerCase().contains("cherry")
						|| make.toLowerCase().contains("oukitel")
						|| make.toLowerCase().contains("micromax")
						|| make.toLowerCase().contains("samsung")
						|| make.toLowerCase().contains("doogee"));
	}
}
