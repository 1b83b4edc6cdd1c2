/*
 * Covers sign-up, sign-in and two-way note sync through the email login screen and the Firebase
 * APIs. An account is created, marked verified, then refused with a wrong password and accepted
 * with the right one. After a premium purchase is recorded and device sync is turned on, a note
 * saved from the import screen is expected at users/<uid>/notes/<noteId> in Firestore. A change
 * written to that document is expected back in the local database. tearDown clears the premium
 * flag and the signed-in user so no state carries over between tests.
 */
package ru.talrefen.protectednotes.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.Robo.find;
import static host.Robo.idle;
import static host.Robo.recordPremiumPurchase;
import static host.Robo.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.analytics.AppPreferences;
import app.model2.Note;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.import_note.ImportActivity;
import ru.talrefen.protectednotes.module.notelist.NotesActivity;

/**
 * An account is created and signed in on the login screen; with sync on, a note saved in the editor reaches
 * the store and a note changed in the store reaches the local database; a wrong password is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    @After
    public void tearDown() {
        // BaseActivity keeps the premium flag in a static field.
        new NotesActivity().setLocked(false);
        // Signing out leaves no current user, so the next test starts from the login state.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void accountSignsInNotesSyncBothWaysAndAWrongPasswordIsRefused() {
        LoginEmailActivity signUp = login("anna@example.com", "secret1", R.id.btn_sign_up);
        // A successful sign-up finishes the login screen with RESULT_OK for its caller.
        assertTrue(signUp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());

        // The link of the verification email is opened; a new sign-in sees it.
        FirebaseAuth.markEmailVerified("anna@example.com");
        FirebaseAuth.getInstance().signOut();
        LoginEmailActivity wrong = login("anna@example.com", "secret2", R.id.btn_sign_in);
        // A refused sign-in keeps the screen open and shows the invalid-credentials message in one
        // of its TextViews.
        assertFalse(wrong.isFinishing());
        assertNotNull(find(wrong.getWindow().getDecorView(), TextView.class,
                text -> wrong.getString(R.string.error_invalid_credentials).equals(text.getText().toString())));
        LoginEmailActivity signIn = login("anna@example.com", "secret1", R.id.btn_sign_in);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The uid of the signed-in account is the key of its document in the "users" collection.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // Sync is on for a premium, verified account.
        recordPremiumPurchase(RuntimeEnvironment.getApplication());
        new AppPreferences(RuntimeEnvironment.getApplication()).setDeviceSyncEnabled(true);

        Intent share = new Intent(RuntimeEnvironment.getApplication(), ImportActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Groceries").putExtra(Intent.EXTRA_TEXT, "milk");
        ActivityController<ImportActivity> editing = Robolectric.buildActivity(ImportActivity.class, share).setup();
        ImportActivity editor = editing.get();
        EditText title = editor.findViewById(R.id.edit_title);
        waitFor(() -> title != null && "Groceries".equals(title.getText().toString()));
        title.setText("Groceries list");
        idle(600);
        editor.onBackPressed();
        editing.pause().stop().destroy();
        // The note is saved asynchronously after back, so the test waits until the router lists
        // it.
        waitFor(() -> editor.router.getAllNotes().size() == 1);
        Note note = editor.router.getAllNotes().get(0);
        // Each note's document is named by the note's numeric id as a string, for example "7".
        DocumentReference remote = FirebaseFirestore.getInstance().collection("users").document(uid)
                .collection("notes").document(String.valueOf(note.getId()));
        // remoteTitle stays null until the upload has created the document, so the test polls
        // rather than reading once.
        waitFor(() -> remoteTitle(remote) != null);
        assertEquals("Groceries list", remoteTitle(remote));

        // The notes screen is created before the remote write; the test then waits for its router
        // to return the new title.
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        // Another device renames the note: its document is written again with the new title.
        Map<String, Object> changed = new HashMap<>();
        DocumentSnapshot stored = snapshot(remote);
        // Firestore's set without merge replaces the whole document. Each stored field is
        // therefore copied so that only the title differs.
        for (String key : new String[]{"id", "content", "labels", "folder_id", "date_created", "last_modified",
                "date_delete", "color", "display_type", "is_selectively_protected", "image_ids", "recording_ids", "is_pinned"}) {
            changed.put(key, stored.get(key));
        }
        changed.put("title", "Groceries for Sunday");
        remote.set(changed);
        waitFor(() -> "Groceries for Sunday".equals(notes.router.getNoteById(note.getId()).getTitle()));
    }

    private static LoginEmailActivity login(String email, String password, int button) {
        // A fresh login screen is built per call, so one attempt's state does not leak into the
        // next.
        LoginEmailActivity activity = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(button).performClick();
        // The auth call completes asynchronously; idle(100) gives it time to finish or fail before
        // the caller checks the activity.
        idle(100);
        return activity;
    }

    private static DocumentSnapshot snapshot(DocumentReference remote) {
        List<DocumentSnapshot> result = new ArrayList<>();
        // The success callback runs on the main looper, so idle(0) is needed before the list can
        // hold the snapshot.
        remote.get().addOnSuccessListener(result::add);
        idle(0);
        // If the read has not succeeded by then, null is returned instead of blocking.
        return result.isEmpty() ? null : result.get(0);
    }

    private static String remoteTitle(DocumentReference remote) {
        DocumentSnapshot snapshot = snapshot(remote);
        // Returns null both when no snapshot arrived and when the document does not exist yet, so
        // callers can poll on one null check.
        return snapshot == null || !snapshot.exists() ? null : (String) snapshot.get("title");
    }
}
