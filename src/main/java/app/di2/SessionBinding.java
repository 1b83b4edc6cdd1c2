/*
 * Holds a static helper that obtains a SessionManager from SessionModule2.provideSession, given
 * AppPreferences and a BackendInteractor, and returns it through Preconditions.requireProvided.
 */
package app.di2;

import app.session.SessionManager;
import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.di3.Preconditions;
import app.di3.Provider;

public abstract class SessionBinding implements Provider {

    public static SessionManager bindSession(SessionModule2 sessionModule, AppPreferences prefs, BackendInteractor backendInteractor) {
        return (SessionManager) Preconditions.requireProvided(sessionModule.provideSession(prefs, backendInteractor));
    }

}
