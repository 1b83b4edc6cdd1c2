package app.di;

import notes.sync.NotesFragment;

/**
 * Child injector for the notes widget, built with a ResourcesModule.
 */
public interface WidgetInjector {

    //  Inject dependencies into fields of existing view
    void inject(NotesFragment notesWidget);

}
