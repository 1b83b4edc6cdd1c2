/*
 * Supplies an ErrorMessageResolver built by AppModule.provideFormatter from Resources. get() reads
 * the resources provider, casts its value to Resources and delegates to the static
 * provideErrorMessageResolver, which returns the module's result through
 * Preconditions.requireProvided. Nothing is kept between calls.
 */
package app.di2;

import android.content.res.Resources;

import app.account.ErrorMessageResolver;
import app.di3.Preconditions;
import app.di3.Provider;

public final class ThemeFactory implements Provider {
    private final AppModule module;

    private final Provider resourcesProvider;

    public ThemeFactory(AppModule module, Provider resourcesProvider) {
        this.module = module;
        this.resourcesProvider = resourcesProvider;
    }

    public static ThemeFactory create(AppModule module, Provider resourcesProvider) {
        return new ThemeFactory(module, resourcesProvider);
    }

    public static ErrorMessageResolver provideErrorMessageResolver(AppModule module,
            Resources resources) {
        return Preconditions.requireProvided(module.provideFormatter(resources));
    }

    @Override
    public ErrorMessageResolver get() {
        return provideErrorMessageResolver(module, (Resources) resourcesProvider.get());
    }
}
