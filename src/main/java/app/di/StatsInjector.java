package app.di;

import app.stats.StatsFragment;

/**
 * Child injector for the statistics fragment, built with a NavigationModule.
 */
public interface StatsInjector {

    //  Inject dependencies into fields of existing view
    void inject(StatsFragment notesListFragment);

}
