/*
 * Holds a static helper that gets a NoteManager from ManagerModule.provideNoteManager, given a
 * CryptoHelper, a NotesDbHelper and AppPreferences, and returns it through
 * Preconditions.requireProvided.
 */
package app.di2;

import app.analytics.AppPreferences;
import app.analytics.CryptoHelper;
import app.analytics.NotesDbHelper;
import app.di3.Preconditions;
import app.di3.Provider;
import app.notes.NoteManager;

public abstract class ManagerBinding implements Provider {

    public static NoteManager bindManager(ManagerModule managerModule, CryptoHelper cryptoHelper, NotesDbHelper dbHelper, AppPreferences prefs) {
        return (NoteManager) Preconditions.requireProvided(managerModule.provideNoteManager(cryptoHelper, dbHelper, prefs));
    }

}
