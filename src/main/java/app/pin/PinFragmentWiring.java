/*
 * Static setters that assign the fragment's package-private presenter and settings fields from
 * outside the fragment.
 */
package app.pin;

import app.analytics.AppPreferences;

public abstract class PinFragmentWiring {
    public static void setSettings(PinFragment fragment, AppPreferences settings) {
        fragment.settings = settings;
    }

    public static void setPresenter(PinFragment fragment, PinPresenter presenter) {
        fragment.presenter = presenter;
    }
}
