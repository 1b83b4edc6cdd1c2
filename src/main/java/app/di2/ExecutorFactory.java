/*
 * Supplies the SchedulersFactory returned by AppModule.provideFactory, checked through
 * Preconditions.requireProvided on every get(). It reads no other providers, so building one needs
 * only the module.
 */
package app.di2;

import app.attrs.SchedulersFactory;
import app.di3.Preconditions;
import app.di3.Provider;

public final class ExecutorFactory implements Provider {
    private final AppModule module;

    public ExecutorFactory(AppModule module) {
        this.module = module;
    }

    public static ExecutorFactory create(AppModule module) {
        return new ExecutorFactory(module);
    }

    public static SchedulersFactory provideSchedulersFactory(AppModule module) {
        return Preconditions.requireProvided(module.provideFactory());
    }

    @Override
    public SchedulersFactory get() {
        return provideSchedulersFactory(module);
    }
}
