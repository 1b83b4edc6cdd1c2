package app.module.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.talrefen.protectednotes.module.notelist.NotesActivity;

// Forwards back stack changes to the notes activity
public final class FragmentLifecycleListener implements FragmentManager.OnBackStackChangedListener {
    public final NotesActivity activity;

    public FragmentLifecycleListener(NotesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(Fragment fragment, boolean b) {
        FragmentManager.OnBackStackChangedListener.super.a(fragment, b);
    }

    @Override
    public void b(Fragment fragment, boolean b) {
        FragmentManager.OnBackStackChangedListener.super.b(fragment, b);
    }

    @Override
    public final void onBackStackChanged() {
        // Every back stack change reloads the notes in the activity.
        NotesActivity.reloadNotesStatic(activity);
    }

}
