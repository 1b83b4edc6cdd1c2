/*
 * Static entry point that passes Context, NoteRepository and BackendInteractor to
 * ViewModelModule.provideFileImporter and returns the FileImporter after
 * Preconditions.requireProvided. ViewModelModule holds no state, so any instance serves.
 */
package app.di2;

import android.content.Context;

import app.account.BackendInteractor;
import app.analytics.FileImporter;
import app.di3.Preconditions;
import app.di3.Provider;

public abstract class ViewModelModuleCompat implements Provider<FileImporter> {
    public static FileImporter provideFileImporter(ViewModelModule module, Context context,
                                                   app.analytics.NoteRepository noteRepository, BackendInteractor backendInteractor) {
        return Preconditions.requireProvided(module.provideFileImporter(context, noteRepository, backendInteractor));
    }
}
