package app.attrs;

import android.content.Context;

import app.account.BackendInteractor;
import app.analytics.AppPreferences;
import app.analytics.NoteRepository;

import ru.talrefen.protectednotes.R;

/**
 * Picks the engagement tip that the daily tip alarm shows. A tip's id is its index in
 * R.array.engagement_tips.
 */
public class Repository {

    private final Context context;
    private final AppPreferences preferences;
    private final NoteRepository noteRepository;
    private final BackendInteractor backendInteractor;

    public Repository(Context context, AppPreferences preferences, NoteRepository noteRepository,
                      BackendInteractor backendInteractor) {
        this.context = context;
        this.preferences = preferences;
        this.noteRepository = noteRepository;
        this.backendInteractor = backendInteractor;
    }

    /**
     * Tips go out in array order, each once, from the stored position on. A tip about a feature the
     * user already uses is passed over. Returns null when no tip is left.
     */
    public EngagementTip nextTip() {
        String[] messages = context.getResources().getStringArray(R.array.engagement_tips);
        // The stored position carries over between calls, so a tip once passed is never offered
        // again.
        int position = preferences.getEngagementTipPosition();
        while (position < messages.length) {
            // The position moves on before the check. For example, with stored 0, tip 0 not useful
            // and tip 1 useful, the call returns id 1 and stores 2.
            int id = position++;
            if (isUseful(id)) {
                preferences.setEngagementTipPosition(position);
                return new EngagementTip(id, messages[id]);
            }
        }
        // Stored even when nothing is found, so later calls start at the array's end. Tips added
        // to the array later are still reached.
        preferences.setEngagementTipPosition(position);
        return null;
    }

    private boolean isUseful(int id) {
        // These cases follow the order of R.array.engagement_tips, so reordering the array means
        // changing them too.
        switch (id) {
            case 0:
                return !preferences.isProtectionEnabled();
            case 1:
                return noteRepository.countFolders() == 0;
            case 2:
                return noteRepository.countLabels() == 0;
            case 3:
                return noteRepository.getNotesWithReminders().isEmpty();
            case 4:
                return !backendInteractor.isSignedIn();
            default:
                // Tips from id 5 on are always considered useful.
                return true;
        }
    }

    public static class EngagementTip {

        private final int id;
        private final String message;

        public EngagementTip(int id, String message) {
            this.id = id;
            this.message = message;
        }

        public int getId() {
            return id;
        }

        public String getMessage() {
            return message;
        }
    }
}
