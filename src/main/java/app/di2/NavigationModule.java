/*
 * Keeps a Context, an int mode and a String tag fixed at construction, and adds them to the three
 * injected services whenever it builds a Navigator.
 */
package app.di2;

import android.content.Context;

import app.analytics.AppPreferences;
import app.analytics.CryptoHelper;
import app.analytics.NotesDbHelper;
import app.navigation.Navigator;

public class NavigationModule {

    private Context context;
    private int mode;
    private String tag;

    public NavigationModule(Context context, int mode, String tag) {
        this.context = context;
        this.mode = mode;
        this.tag = tag;
    }


    public Navigator provideNavigator(
            CryptoHelper cryptoHelper, NotesDbHelper dbHelper, AppPreferences prefs) {

        // Each call creates a new Navigator, but all of them share the same context, mode and tag
        // from this module instance.
        return new Navigator(cryptoHelper, dbHelper, prefs, context, mode, tag);
    }

}
