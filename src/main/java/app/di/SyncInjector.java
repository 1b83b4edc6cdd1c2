package app.di;

import app.pin.PinFragment;

/**
 * Child injector for PIN entry, built with a PinModule.
 */
public interface SyncInjector {

    //  Inject dependencies into fields of existing view
    void inject(PinFragment pinFragment);

}
