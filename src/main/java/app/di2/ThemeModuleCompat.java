/*
 * Static entry point that passes CryptoHelper, NotesDbHelper and AppPreferences to
 * ThemeModule.provideTheme and returns the ThemeProvider after Preconditions.requireProvided; the
 * Resources and int come from the module.
 */
package app.di2;

import app.analytics.AppPreferences;
import app.analytics.CryptoHelper;
import app.analytics.NotesDbHelper;
import app.di3.Preconditions;
import app.di3.Provider;
import app.protection.ThemeProvider;

public abstract class ThemeModuleCompat implements Provider<ThemeProvider> {
    public static ThemeProvider provideTheme(ThemeModule module, CryptoHelper cryptoHelper, NotesDbHelper notesDbHelper,
                                             AppPreferences preferences) {
        return Preconditions.requireProvided(module.provideTheme(cryptoHelper, notesDbHelper, preferences));
    }
}
