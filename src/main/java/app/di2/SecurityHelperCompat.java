/*
 * Static entry point that passes NoteRepository, BackendInteractor and SchedulersFactory to
 * PasswordModule.provideSecurityHelper, which adds the module Context's Resources. It returns the
 * PasswordListPresenter after Preconditions.requireProvided.
 */
package app.di2;

import app.account.BackendInteractor;
import app.attrs.SchedulersFactory;
import app.di3.Preconditions;
import app.di3.Provider;
import passwords.presenter.PasswordListPresenter;

public abstract class SecurityHelperCompat implements Provider<PasswordListPresenter> {
    public static PasswordListPresenter provideSecurityHelper(PasswordModule module,
                                                              app.analytics.NoteRepository noteRepository, BackendInteractor backendInteractor, SchedulersFactory schedulersFactory) {
        return Preconditions.requireProvided(module.provideSecurityHelper(noteRepository, backendInteractor, schedulersFactory));
    }
}
