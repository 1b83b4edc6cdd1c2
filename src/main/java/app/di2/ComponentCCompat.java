/*
 * Static entry point that hands Context, NoteRepository and BackendInteractor to
 * ComponentModule.provideComponentC and returns the FileImporter after
 * Preconditions.requireProvided.
 */
package app.di2;

import android.content.Context;

import app.account.BackendInteractor;
import app.di3.Preconditions;
import app.di3.Provider;
import app.analytics.FileImporter;

public abstract class ComponentCCompat implements Provider<FileImporter> {
  public static FileImporter provideComponentC(ComponentModule module, Context context,
      app.analytics.NoteRepository noteRepository, BackendInteractor backendInteractor) {
    return Preconditions.requireProvided(module.provideComponentC(context, noteRepository, backendInteractor));
  }
}
