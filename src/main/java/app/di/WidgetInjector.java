package app.di;

import notes.sync.NotesWidget;

/**
 * Child injector for the notes widget, built with a ResourcesModule.
 */
public interface WidgetInjector {

    //  Inject dependencies into fields of existing view
    void inject(NotesWidget notesWidget);

}
