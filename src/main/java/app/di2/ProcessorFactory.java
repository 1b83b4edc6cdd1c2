/*
 * Supplies a DataStore built by AppModule.provideImporter from a Context, a DeviceInfo and a
 * BillingManager. The module and three providers are fixed at construction. Each get() pulls all
 * three values in that order and passes them to the static provideDataStore, which returns the
 * module's result through Preconditions.requireProvided.
 */
package app.di2;

import android.content.Context;

import app.analytics.BillingManager;
import app.attrs.DataStore;
import app.di3.Preconditions;
import app.di3.Provider;
import app.util.DeviceInfo;

public final class ProcessorFactory implements Provider {
    private final AppModule module;

    private final Provider contextProvider;

    private final Provider deviceInfoProvider;

    private final Provider billingManagerProvider;

    public ProcessorFactory(AppModule module, Provider contextProvider,
            Provider deviceInfoProvider, Provider billingManagerProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.deviceInfoProvider = deviceInfoProvider;
        this.billingManagerProvider = billingManagerProvider;
    }

    public static ProcessorFactory create(AppModule module, Provider contextProvider,
            Provider deviceInfoProvider, Provider billingManagerProvider) {
        return new ProcessorFactory(module, contextProvider, deviceInfoProvider, billingManagerProvider);
    }

    public static DataStore provideDataStore(AppModule module, Context context,
            DeviceInfo deviceInfo, BillingManager billingManager) {
        return Preconditions.requireProvided(module.provideImporter(context, deviceInfo, billingManager));
    }

    @Override
    public DataStore get() {
        // A provider holding the wrong type fails its cast with ClassCastException before the
        // module is called. No DataStore is kept, so the next get() repeats all three lookups.
        return provideDataStore(module, (Context) contextProvider.get(), (DeviceInfo) deviceInfoProvider.get(), (BillingManager) billingManagerProvider.get());
    }
}
