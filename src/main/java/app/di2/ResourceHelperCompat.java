/*
 * Static entry point returning ResourceModule's FolderAdapter, built from the module's Resources,
 * after Preconditions.requireProvided.
 */
package app.di2;

import app.di3.Preconditions;
import app.di3.Provider;
import app.folders.FolderAdapter;

public abstract class ResourceHelperCompat implements Provider<FolderAdapter> {
    public static FolderAdapter provideResourceHelper(ResourceModule module) {
        return Preconditions.requireProvided(module.provideResourceHelper());
    }
}
