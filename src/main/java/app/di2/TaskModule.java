/*
 * Builds a PasswordEditPresenter for the item id and arguments Bundle fixed at construction, so a
 * different item needs a new module. AppComponent takes it for passwordEditInjector, which fills
 * PasswordEditActivity.
 */
package app.di2;

import android.os.Bundle;

import app.attrs.SchedulersFactory;
import app.account.BackendInteractor;
import passwords.presenter.PasswordEditPresenter;

public class TaskModule {
    private Bundle arguments;
    private long itemId;

    public TaskModule(Bundle arguments, long itemId) {
        this.arguments = arguments;
        this.itemId = itemId;
    }

    public PasswordEditPresenter provideTask(app.analytics.NoteRepository repository, BackendInteractor connection, SchedulersFactory schedulersFactory) {
        return new PasswordEditPresenter(itemId, repository, connection, schedulersFactory, arguments);
    }
}
