/*
 * Supplies a TextHighlighter built by AppModule.provideResources from Resources and
 * AppPreferences. The constructor stores the module with one provider for each input. get() reads
 * the Resources provider first and the preferences provider second, casts both and delegates to
 * the static provideTextHighlighter, which returns the module's result through
 * Preconditions.requireProvided.
 */
package app.di2;

import android.content.res.Resources;

import app.analytics.AppPreferences;
import app.di3.Preconditions;
import app.di3.Provider;
import app.util.TextHighlighter;

public final class ResourceStoreFactory implements Provider {
    private final AppModule module;

    private final Provider resourcesProvider;

    private final Provider prefsProvider;

    public ResourceStoreFactory(AppModule module, Provider resourcesProvider,
            Provider prefsProvider) {
        this.module = module;
        this.resourcesProvider = resourcesProvider;
        this.prefsProvider = prefsProvider;
    }

    public static ResourceStoreFactory create(AppModule module, Provider resourcesProvider,
            Provider prefsProvider) {
        return new ResourceStoreFactory(module, resourcesProvider, prefsProvider);
    }

    public static TextHighlighter provideTextHighlighter(AppModule module, Resources resources,
            AppPreferences prefs) {
        return Preconditions.requireProvided(module.provideResources(resources, prefs));
    }

    @Override
    public TextHighlighter get() {
        return provideTextHighlighter(module, (Resources) resourcesProvider.get(), (AppPreferences) prefsProvider.get());
    }
}
