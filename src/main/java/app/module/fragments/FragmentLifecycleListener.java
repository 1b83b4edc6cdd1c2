/*
 * Reloads the notes of one NotesActivity every time the fragment back stack changes. The started
 * and committed callbacks only pass through to the interface defaults.
 */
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
    public void onBackStackChangeStarted(Fragment fragment, boolean b) {
        // Both per-fragment callbacks defer to the interface defaults; only onBackStackChanged
        // does work here.
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeStarted(fragment, b);
    }

    @Override
    public void onBackStackChangeCommitted(Fragment fragment, boolean b) {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeCommitted(fragment, b);
    }

    @Override
    public final void onBackStackChanged() {
        // Runs on every change, whether a fragment was pushed or popped.
        NotesActivity.reloadNotesStatic(activity);
    }

}
