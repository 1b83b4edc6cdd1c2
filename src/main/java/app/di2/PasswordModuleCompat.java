/*
 * Static entry point that hands AppPreferences to PasswordModule.providePasswordManager and
 * returns the PasswordListAdapter after Preconditions.requireProvided; the module supplies the
 * Context.
 */
package app.di2;

import app.analytics.AppPreferences;
import app.di3.Preconditions;
import app.di3.Provider;
import ru.talrefen.protectednotes.module.password_manager.PasswordListAdapter;

public abstract class PasswordModuleCompat implements Provider<PasswordListAdapter> {
    public static PasswordListAdapter providePasswordManager(PasswordModule module,
                                                             AppPreferences preferences) {
        return Preconditions.requireProvided(module.providePasswordManager(preferences));
    }
}
