/*
 * Holds a static helper that obtains a Navigator from NavigationModule.provideNavigator, given a
 * CryptoHelper, a NotesDbHelper and AppPreferences, and returns it through
 * Preconditions.requireProvided.
 */
package app.di2;

import app.analytics.AppPreferences;
import app.analytics.CryptoHelper;
import app.analytics.NotesDbHelper;
import app.di3.Preconditions;
import app.di3.Provider;
import app.navigation.Navigator;

public abstract class NavigationBinding implements Provider {

    public static Navigator bindNavigator(NavigationModule navigationModule, CryptoHelper cryptoHelper, NotesDbHelper dbHelper, AppPreferences prefs) {
        return (Navigator) Preconditions.requireProvided(navigationModule.provideNavigator(cryptoHelper, dbHelper, prefs));
    }

}
