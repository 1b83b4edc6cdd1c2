/*
 * Static entry point that forwards NoteInteractor, SchedulersFactory, AppPreferences and
 * EventTracker to ComponentModule.provideComponentB. It returns the
 * app.module.dialogs.NotesPresenter after passing it through Preconditions.requireProvided.
 */
package app.di2;

import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.attrs.SchedulersFactory;
import app.di3.Preconditions;
import app.di3.Provider;
import app.module.dialogs.NoteInteractor;
import app.module.dialogs.NotesPresenter;

public abstract class ComponentBCompat implements Provider<NotesPresenter> {
  public static NotesPresenter provideComponentB(ComponentModule module,
      NoteInteractor noteInteractor, SchedulersFactory schedulersFactory, AppPreferences preferences, EventTracker eventTracker) {
    return Preconditions.requireProvided(module.provideComponentB(noteInteractor, schedulersFactory, preferences, eventTracker));
  }
}
