/*
 * Creates a new SessionManager from AppPreferences and a BackendInteractor on each call, and keeps
 * no state.
 */
package app.di2;

import app.session.SessionManager;
import app.account.BackendInteractor;
import app.analytics.AppPreferences;

public class SessionModule2 {

    public SessionManager provideSession(AppPreferences prefs, BackendInteractor backendInteractor) {
        return new SessionManager(prefs, backendInteractor);
    }
}
