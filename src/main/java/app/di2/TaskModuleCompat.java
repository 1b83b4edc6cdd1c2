/*
 * Static entry point that passes NoteRepository, BackendInteractor and SchedulersFactory to
 * TaskModule.provideTask, which adds the stored item id and Bundle. It returns the
 * PasswordEditPresenter after Preconditions.requireProvided.
 */
package app.di2;

import app.account.BackendInteractor;
import app.attrs.SchedulersFactory;
import app.di3.Preconditions;
import app.di3.Provider;
import passwords.presenter.PasswordEditPresenter;

public abstract class TaskModuleCompat implements Provider<PasswordEditPresenter> {
  public static PasswordEditPresenter provideTask(TaskModule module,
      app.analytics.NoteRepository noteRepository, BackendInteractor backendInteractor, SchedulersFactory schedulersFactory) {
    return Preconditions.requireProvided(module.provideTask(noteRepository, backendInteractor, schedulersFactory));
  }
}
