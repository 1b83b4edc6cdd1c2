/*
 * Builds the password list's adapter and presenter around one Context captured at construction.
 * The adapter receives the Context itself, and the presenter receives only its Resources.
 * provideSecurityHelper calls getResources on the Context, so it must be non-null there.
 */
package app.di2;

import android.content.Context;

import app.analytics.AppPreferences;
import app.attrs.SchedulersFactory;
import app.account.BackendInteractor;
import passwords.presenter.PasswordListPresenter;
import ru.talrefen.protectednotes.module.password_manager.PasswordListAdapter;

public class PasswordModule {
    private final Context context;

    public PasswordModule(Context context) {
        this.context = context;
    }

    public PasswordListAdapter providePasswordManager(AppPreferences resourceHelper) {
        return new PasswordListAdapter(context, resourceHelper);
    }

    public PasswordListPresenter provideSecurityHelper(app.analytics.NoteRepository saver, BackendInteractor interactor, SchedulersFactory schedulersFactory) {
        return new PasswordListPresenter(saver, interactor, schedulersFactory, context.getResources());
    }
}
