/*
 * Builds a ThemeProvider from CryptoHelper, NotesDbHelper and AppPreferences, plus the Resources
 * and int fixed at construction. The int is passed through unchanged as the provider's last
 * constructor argument.
 */
package app.di2;

import android.content.res.Resources;

import app.analytics.AppPreferences;
import app.analytics.CryptoHelper;
import app.analytics.NotesDbHelper;
import app.protection.ThemeProvider;

public class ThemeModule {
    private final Resources resources;
    private final int defaultThemeId;

    public ThemeModule(Resources resources, int defaultThemeId) {
        this.resources = resources;
        this.defaultThemeId = defaultThemeId;
    }

    public ThemeProvider provideTheme(CryptoHelper cryptoHelper, NotesDbHelper cacheFetcher, AppPreferences configurer) {
        return new ThemeProvider(resources, cryptoHelper, cacheFetcher, configurer, defaultThemeId);
    }
}
