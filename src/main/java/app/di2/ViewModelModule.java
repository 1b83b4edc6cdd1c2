/*
 * Builds a new FileImporter from Context, NoteRepository and BackendInteractor, the same
 * construction ComponentModule.provideComponentC performs.
 */
package app.di2;

import android.content.Context;

import app.account.BackendInteractor;
import app.analytics.FileImporter;

public class ViewModelModule {

    public FileImporter provideFileImporter(Context context, app.analytics.NoteRepository repository,
                                            BackendInteractor interactor) {
        return new FileImporter(context, repository, interactor);
    }
}
