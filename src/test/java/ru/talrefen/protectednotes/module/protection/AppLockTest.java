/*
 * Sets up each lock type on the data protection screen, then unlocks through ProtectionActivity.
 * Each test checks what the lock screen starts, whether it finishes and the wrong-entry counter
 * kept in shared preferences. chooseLockType drives the settings screen to the setup step for a
 * given bottom-sheet row. openLockScreen builds the lock screen with a note id of 42 and a tip id
 * of 7, which assertNotesOpened expects to see passed on to NotesActivity. Premium features are
 * unlocked with recordPremiumPurchase followed by onConnected, and the input helpers tap buttons,
 * type text or send touch events, idling the main looper after each.
 */
package ru.talrefen.protectednotes.module.protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.Robo.find;
import static host.Robo.idle;
import static host.Robo.recordPremiumPurchase;
import static host.Robo.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.analytics.AppPreferences;
import app.model2.Note;
import app.pattern.PatternView;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.editnote.ImagesGalleryActivity;
import ru.talrefen.protectednotes.module.notelist.NotesActivity;
import ru.talrefen.protectednotes.module.pref_data_protection.PrefDataProtectionActivity;

/**
 * The app lock as a user meets it: a lock type chosen and set up on the data protection settings
 * screen, then the lock screen opened as Splash opens it and the code entered.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * The application context; preferences the activities write are read back through prefs.
     */
    private Context context;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        // Runs before each test, so every test gets its own preferences wrapper over the fresh
        // application.
        context = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(context);
    }

    @After
    public void tearDown() {
        // BaseActivity keeps the premium flag in a static field.
        new ProtectionActivity().setLocked(false);
    }

    /**
     * Clicks the view, then idles the main looper so work the click posted finishes before the
     * next step.
     */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void typePin(Activity activity, String pin) {
        int[] buttons = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
                R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
        // Each digit picks its button through c - '0', so "1357" taps btn_1, btn_3, btn_5 and
        // btn_7; a non-digit would index outside the array.
        for (char c : pin.toCharArray()) tap(activity, buttons[c - '0']);
        // The wrong-PIN reset runs 400 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /**
     * A null repeat leaves et_password_repeat untouched, which is how the lock screen, with its
     * single field, is filled.
     */
    private static void typePassword(Activity activity, String password, String repeat) {
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        if (repeat != null) ((EditText) activity.findViewById(R.id.et_password_repeat)).setText(repeat);
        tap(activity, R.id.btn_password_ok);
    }

    /** Drags a finger over the dots in order (0 top left .. 8 bottom right). */
    private static void drawPattern(Activity activity, String dots) {
        PatternView view = activity.findViewById(R.id.pattern_view);
        // Side of one cell of the 3 by 3 grid, taken from the view's shorter side; a 900 by 1200
        // view gives 300-pixel cells.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        assertTrue("pattern view is laid out", cell > 0);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length(); i++) {
            int dot = dots.charAt(i) - '0';
            // Centre of the dot's cell, with column dot % 3 and row dot / 3; with 300-pixel cells,
            // dot 7 sits at (450, 750).
            float x = (dot % 3 + 0.5f) * cell, y = (dot / 3 + 0.5f) * cell;
            // The first dot starts the gesture with DOWN, later dots extend it with MOVE, and an
            // UP at the last dot ends it; every event shares one timestamp.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            if (i == dots.length() - 1) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle();
    }

    /**
     * Settings screen: the protection row, "continue without" an account, then the row of the
     * lock type in the bottom sheet (1 password, 2 PIN, 3 pattern). Leaves the setup screen shown.
     */
    private ActivityController<PrefDataProtectionActivity> chooseLockType(int row) {
        ActivityController<PrefDataProtectionActivity> controller =
                Robolectric.buildActivity(PrefDataProtectionActivity.class).setup();
        PrefDataProtectionActivity settings = controller.get();
        idle();
        // Tapping the protection row first asks about an account, and the negative button carries
        // on without one.
        tap(settings, R.id.container_protection);
        AlertDialog noAccount = (AlertDialog) ShadowDialog.getLatestDialog();
        noAccount.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The lock type bottom sheet is a dialog fragment tagged protection_type_tag, and its list
        // row is picked with the position doubling as the id.
        DialogFragment sheet = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("protection_type_tag");
        ListView rows = sheet.getDialog().findViewById(R.id.list_view_dialog);
        rows.performItemClick(null, row, row);
        idle();
        return controller;
    }

    private ActivityController<ProtectionActivity> openLockScreen() {
        // The extras 42 and 7 are the values assertNotesOpened checks were passed on to
        // NotesActivity.
        Intent lock = ProtectionActivity.createLockIntent(context).putExtra("note_id", 42L).putExtra("tip_id", 7);
        ActivityController<ProtectionActivity> controller = Robolectric.buildActivity(ProtectionActivity.class, lock).setup();
        idle();
        return controller;
    }

    /**
     * Setup asks for the PIN twice, so typing it twice completes it; as in the PIN test, the
     * stored protection type is then 1.
     */
    private void setUpPin(PrefDataProtectionActivity settings, String pin) {
        typePin(settings, pin);
        typePin(settings, pin);
        assertEquals(1, prefs.getProtectionType());
    }

    /** Picks a row of the single-choice dialog the settings screen shows. */
    private static void choose(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    /**
     * Reads the counter straight from the protected_notes_preferences file, giving 0 when it was
     * never written.
     */
    private int wrongAttempts() {
        SharedPreferences raw = context.getSharedPreferences("protected_notes_preferences", Context.MODE_PRIVATE);
        return raw.getInt("incorrect_password_entry_amount", 0);
    }

    /**
     * Passes when the lock screen started NotesActivity with openLockScreen's extras, set the
     * launched-from-protection flag and is finishing.
     */
    private Intent assertNotesOpened(ProtectionActivity lock) {
        Intent started = shadowOf(lock).getNextStartedActivity();
        assertNotNull("notes opened", started);
        assertEquals(NotesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(42L, started.getLongExtra("note_id", -100L));
        assertEquals(7, started.getIntExtra("tip_id", -1));
        assertTrue(prefs.isNotesLaunchedFromProtectionActivity());
        assertTrue(lock.isFinishing());
        return started;
    }

    /**
     * Passes when nothing was started, the lock screen is still open and the stored wrong-entry
     * count equals attempts.
     */
    private void assertRefusedAndCounted(ProtectionActivity lock, int attempts) {
        assertNull("nothing opened", shadowOf(lock).getNextStartedActivity());
        assertFalse(lock.isFinishing());
        assertEquals(attempts, wrongAttempts());
    }

    @Test
    public void pinSetInSettingsOpensTheNotesAndAWrongPinIsCounted() {
        PrefDataProtectionActivity settings = chooseLockType(2).get();
        // The first entry sets the PIN and the second confirms it.
        typePin(settings, "1357");
        typePin(settings, "1357");
        assertEquals(1, prefs.getProtectionType());
        // Back on the settings screen, the lock type sheet stays closed.
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("protection_type_tag"));

        ProtectionActivity lock = openLockScreen().get();
        typePin(lock, "2468");
        assertRefusedAndCounted(lock, 1);
        // "Show notes list" under full protection must not get past the lock.
        tap(lock, R.id.action_text);
        // The count stays at 1, so the action_text tap neither opens the notes nor counts as a
        // wrong entry.
        assertRefusedAndCounted(lock, 1);
        typePin(lock, "1357");
        assertNotesOpened(lock);
        // A correct PIN resets the counter to 0.
        assertEquals(0, wrongAttempts());
    }

    @Test
    public void passwordSetInSettingsOpensTheNotesAndAWrongOneIsCounted() {
        PrefDataProtectionActivity settings = chooseLockType(1).get();
        typePassword(settings, "correct horse", "correct horse");
        // A password gives protection type 0.
        assertEquals(0, prefs.getProtectionType());

        ProtectionActivity lock = openLockScreen().get();
        // "Correct horse" differs from the real password only in case and is refused, so the
        // comparison is case-sensitive.
        typePassword(lock, "Correct horse", null);
        assertRefusedAndCounted(lock, 1);
        typePassword(lock, "correct horse", null);
        assertNotesOpened(lock);
    }

    @Test
    public void patternSetInSettingsOpensTheNotesAndAWrongOneIsCounted() {
        PrefDataProtectionActivity settings = chooseLockType(3).get();
        // "03678" runs down the left column through 0, 3 and 6, then along the bottom row to 8; it
        // is drawn twice, to set and to confirm.
        drawPattern(settings, "03678");
        drawPattern(settings, "03678");
        // A pattern gives protection type 2.
        assertEquals(2, prefs.getProtectionType());

        ProtectionActivity lock = openLockScreen().get();
        // "03674" shares the first four dots but ends on the centre dot, and is refused.
        drawPattern(lock, "03674");
        assertRefusedAndCounted(lock, 1);
        drawPattern(lock, "03678");
        assertNotesOpened(lock);
    }

    @Test
    public void startedForAResultTheRightPinReturnsOkAndBackLeavesItLocked() {
        setUpPin(chooseLockType(2).get(), "1357");

        ProtectionActivity lock = Robolectric.buildActivity(ProtectionActivity.class,
                ProtectionActivity.newIntentForResult(context)).setup().get();
        idle();
        // Pressing back while locked must not finish the screen.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());

        typePin(lock, "1357");
        // In result mode the right PIN sets RESULT_OK and finishes the screen without starting
        // NotesActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertTrue(lock.isFinishing());
        assertNull(shadowOf(lock).getNextStartedActivity());
    }

    @Test
    public void withoutProtectionTheLockScreenOpensTheNotesAtOnce() {
        // Nothing is set up in a fresh environment, where the protection type is -1, and the lock
        // screen goes straight on to the notes.
        assertEquals(-1, prefs.getProtectionType());
        ProtectionActivity lock = openLockScreen().get();
        assertNotesOpened(lock);
    }

    @Test
    public void freeUsersGetThePremiumOfferInsteadOfTheFakePassword() {
        PrefDataProtectionActivity settings = chooseLockType(2).get();
        setUpPin(settings, "1357");

        // Without a purchase the fake password row shows fake_password_dialog, and the additional
        // protection mode stays 0.
        tap(settings, R.id.container_fake_password);
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("fake_password_dialog"));
        assertEquals(0, prefs.getAdditionalProtectionMode());
    }

    @Test
    public void fakePasswordSetInSettingsOpensTheNotesInFakeModeWithoutTheProtectedOnes() {
        PrefDataProtectionActivity settings = chooseLockType(2).get();
        setUpPin(settings, "1357");
        // recordPremiumPurchase stores a purchase, and onConnected then makes the settings screen
        // act on it.
        recordPremiumPurchase(context);
        settings.onConnected();
        idle();
        Note diary = new Note();
        diary.setTitle("Diary");
        // Diary is marked for selective protection, while Shopping is an ordinary note.
        diary.setSelectiveProtection(true);
        settings.router.saveNote(diary);
        Note shopping = new Note();
        shopping.setTitle("Shopping");
        settings.router.saveNote(shopping);

        tap(settings, R.id.container_fake_password);
        // A single entry sets the fake PIN, and the additional protection mode becomes 2.
        typePin(settings, "2468");
        assertEquals(2, prefs.getAdditionalProtectionMode());

        ProtectionActivity lock = openLockScreen().get();
        // The fake PIN opens the notes like the real one but turns fake password mode on.
        typePin(lock, "2468");
        assertNotesOpened(lock);
        assertTrue(prefs.isInFakePasswordMode());
        // A new NotesActivity in fake mode must list only Shopping; waitFor first waits for the
        // list to fill.
        RecyclerView list = Robolectric.buildActivity(NotesActivity.class).setup().get().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());

        lock = openLockScreen().get();
        // The real PIN afterwards turns fake mode off.
        typePin(lock, "1357");
        assertNotesOpened(lock);
        assertFalse(prefs.isInFakePasswordMode());
    }

    @Test
    public void selfDestructionDeletesTheNotesAtTheChosenNumberOfFailures() {
        PrefDataProtectionActivity settings = chooseLockType(2).get();
        setUpPin(settings, "1357");
        recordPremiumPurchase(context);
        settings.onConnected();
        idle();
        tap(settings, R.id.container_self_destruction);
        // Row 0 of the self-destruction dialog sets mode 3 with a limit of 5 attempts.
        choose(0);
        assertEquals(3, prefs.getAdditionalProtectionMode());
        assertEquals(5, prefs.getSelfDestructionAttempts());

        Note note = new Note();
        note.setTitle("Bank");
        note.setContent("PIN 0000");
        settings.router.saveNote(note);

        ProtectionActivity lock = openLockScreen().get();
        // Four wrong PINs are counted and the note survives; the fifth reaches the limit of 5,
        // deletes every note and starts nothing.
        for (int i = 1; i <= 4; i++) typePin(lock, "2468");
        assertEquals(4, wrongAttempts());
        assertEquals(1, lock.router.getAllNotes().size());
        typePin(lock, "2468");
        assertTrue(lock.router.getAllNotes().isEmpty());
        assertNull(shadowOf(lock).getNextStartedActivity());
    }

    @Test
    public void intruderPhotoIsTakenFromTheChosenFailedAttempt() {
        // A photo needs a front camera and the camera permission, so both are provided, with
        // camera 0 facing front.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        PrefDataProtectionActivity settings = chooseLockType(2).get();
        setUpPin(settings, "1357");
        recordPremiumPurchase(context);
        settings.onConnected();
        idle();
        tap(settings, R.id.container_intruder_photo);
        // Row 2 stores 2 as the failed attempt at which the photo is taken.
        choose(2);
        assertEquals(2, prefs.getPhotoBurglarAttempts());

        File photos = new File(context.getFilesDir(), "intruder_photos");
        ProtectionActivity lock = openLockScreen().get();
        typePin(lock, "2468");
        // After one wrong PIN the intruder_photos folder is either missing or empty.
        assertFalse(photos.exists() && photos.list().length > 0);
        typePin(lock, "2469");
        // The second wrong PIN leaves exactly one photo.
        assertEquals(1, photos.list().length);
    }

    @Test
    public void theIntruderPhotoShownAfterARotationIsTheOneDeleted() throws Exception {
        File photos = new File(context.getFilesDir(), "intruder_photos");
        // Two small JPEGs are written, and each name parsed as a number becomes that file's
        // modification time, so older has the smaller time.
        photos.mkdirs();
        File older = new File(photos, "1700000000000.jpg");
        File newer = new File(photos, "1700000100000.jpg");
        for (File photo : new File[]{older, newer}) {
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photo.setLastModified(Long.parseLong(photo.getName().split("\\.")[0]));
        }
        ActivityController<ImagesGalleryActivity> gallery = Robolectric.buildActivity(ImagesGalleryActivity.class,
                ImagesGalleryActivity.Companion.createIntent(context)).setup();
        // The pager moves to item 1, then recreate destroys and rebuilds the activity as a
        // rotation would.
        find(gallery.get().getWindow().getDecorView(), ViewPager.class).setCurrentItem(1, false);
        gallery.recreate();

        Toolbar toolbar = gallery.get().findViewById(R.id.toolbar);
        // After recreation the title must still read position 2 of 2, so the pager position
        // survived.
        assertEquals(context.getString(R.string.gallery_title, 2, 2), toolbar.getTitle().toString());
        // Deleting from the toolbar asks for confirmation; the older file being the one removed
        // shows item 1, the photo shown, is the older one.
        toolbar.getMenu().performIdentifierAction(R.id.item_delete_image_file, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(older.exists());
        assertTrue(newer.exists());
    }
}
