/*
 * Runs one image attachment round trip through Robolectric activities. A note is imported by share
 * and opened in NoteEditorActivity. A faked content uri supplies a picture, which is then opened,
 * shared and deleted in ImagesGalleryActivity. Background work is waited out with Robo.waitFor and
 * idle, which move the clock 800 ms per step. Results between activities are handed over by hand,
 * because each activity here is built separately. The stored file found after attaching is kept in
 * imageFile and checked again at the end.
 */
package ru.talrefen.protectednotes.module.editnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.Robo.find;
import static host.Robo.idle;
import static host.Robo.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.import_note.ImportActivity;

/**
 * A picture picked in the editor is stored encrypted, shows as a thumbnail, opens in the gallery decrypted
 * (page and shared copy show the picture), and deleting it from the gallery removes its file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageAttachmentTest {

    @Test
    public void pickedImageIsStoredEncryptedAndShownDecryptedInTheGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The picture the user picks: a red square, as the phone's gallery would hand it over.
        File picture = new File(app.getCacheDir(), "picked.png");
        // A 64 by 64 solid red bitmap lets later checks test both size and colour after encryption
        // and decryption.
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Each open of the uri gets a new stream on the cache file, so the app may read the
        // picture more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(picture);
            } catch (FileNotFoundException e) {
                // The supplier cannot throw a checked exception, so a missing file fails the test
                // as an AssertionError.
                throw new AssertionError(e);
            }
        });

        // A note shared to the app, then opened in the editor.
        Intent share = new Intent(app, ImportActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Trip").putExtra(Intent.EXTRA_TEXT, "photos");
        ActivityController<ImportActivity> importing = Robolectric.buildActivity(ImportActivity.class, share).setup();
        // Moving the clock 800 ms lets the import's delayed and background work save the note
        // before it is read.
        idle(800);
        // The database starts empty, so the first note listed is the one just imported.
        long id = importing.get().router.getAllNotes().get(0).getId();
        importing.pause().stop().destroy();
        Intent edit = new Intent(app, NoteEditorActivity.class).putExtra(NoteEditorActivity.EXTRA_NOTE_ID, id);
        NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class, edit).setup().get();
        // The editor loads the note off the main thread, so the test polls until the shared text
        // "photos" shows in the content field.
        waitFor(() -> "photos".equals(((EditText) editor.findViewById(R.id.content_edit_text)).getText().toString()), 800);

        // Attach: the gallery entry of the attachment dialog, answered with the picture.
        editor.findViewById(R.id.button_add_attachment).performClick();
        idle(800);
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row view comes from the adapter, so the click carries a real view for position 0.
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        idle(800);
        ShadowActivity shadowEditor = shadowOf(editor);
        // getNextStartedActivityForResult consumes the recorded start, so the next call at the
        // thumbnail tap sees only the gallery intent.
        Intent pick = shadowEditor.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The result carries the registered uri as its data, the way a picker reply would, and
        // enters the editor's result handling.
        shadowEditor.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        ViewGroup grid = editor.findViewById(R.id.grid_images);
        // A cell counts only once its image view has a drawable, so a cell added before its
        // picture loads does not pass.
        waitFor(() -> grid.getChildCount() == 1
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.image_attach)).getDrawable() != null, 800);
        File[] stored = new File(app.getFilesDir(), "images").listFiles();
        assertEquals(1, stored.length);
        File imageFile = stored[0];
        byte[] storedBytes = Files.readAllBytes(imageFile.toPath());
        // A plain JPEG starts with the bytes 0xFF 0xD8; the stored file must not. The decrypted
        // copy below must start with them.
        assertFalse("stored as plain JPEG", storedBytes[0] == (byte) 0xFF && storedBytes[1] == (byte) 0xD8);

        // Tap the thumbnail: the gallery opens at this image.
        grid.getChildAt(0).performClick();
        Intent open = shadowEditor.getNextStartedActivityForResult().intent;
        assertEquals(ImagesGalleryActivity.class.getName(), open.getComponent().getClassName());
        ImagesGalleryActivity gallery = Robolectric.buildActivity(ImagesGalleryActivity.class, open).setup().get();
        Toolbar toolbar = gallery.findViewById(R.id.toolbar);
        // The title reads "1 of 1" because the gallery opened at the only image.
        assertEquals("1 of 1", toolbar.getTitle().toString());
        waitFor(() -> findImageWithBitmap(gallery.findViewById(R.id.scroll_gallery_view)) != null, 800);
        Bitmap shown = ((BitmapDrawable) findImageWithBitmap(gallery.findViewById(R.id.scroll_gallery_view))
                .getDrawable()).getBitmap();
        // The width stays 64, matching the picked square, so the page shows the picture at full
        // size.
        assertEquals(64, shown.getWidth());
        // The centre pixel (32, 32) may differ from pure red by up to 7 per channel, because the
        // decrypted image is a JPEG and JPEG is lossy.
        assertClose(Color.RED, shown.getPixel(32, 32));

        // Share from the gallery: the copy handed out is the decrypted JPEG, the same picture as the page.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.item_share, 0));
        Intent chooser = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // The share starts a chooser, whose EXTRA_INTENT holds the send intent carrying the shared
        // uri in EXTRA_STREAM.
        Uri shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertNotNull(shared);
        // The decrypted copy is named after the stored file: a stored file named x becomes
        // tmp_x.jpg in the cache directory.
        byte[] decrypted = Files.readAllBytes(new File(app.getCacheDir(), "tmp_" + imageFile.getName() + ".jpg").toPath());
        assertEquals((byte) 0xFF, decrypted[0]);
        assertEquals((byte) 0xD8, decrypted[1]);
        // The copy must differ byte for byte from the stored file, and must still decode to
        // exactly the bitmap the page shows.
        assertFalse(Arrays.equals(decrypted, storedBytes));
        assertTrue(BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length).sameAs(shown));

        // Delete from the gallery: the editor drops the image and its file goes.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.item_delete_image_memory, 0));
        // Deleting asks for confirmation first; the dialog's positive button is pressed on the
        // next line.
        idle(800);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(800);
        assertTrue(gallery.isFinishing());
        // Robolectric does not pass one built activity's result to another, so the gallery's
        // result code and intent are given to the editor here, under the same intent that started
        // the gallery.
        shadowEditor.receiveResult(open, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        // Removing the file and updating the grid may run in the background, so both are polled
        // together.
        waitFor(() -> !imageFile.exists() && grid.getChildCount() == 0, 800);
    }

    /**
     * Only image views whose direct parent is a ViewPager count, so other image views are skipped.
     * The method returns null until a page holds a bitmap.
     */
    private static ImageView findImageWithBitmap(View view) {
        return find(view, ImageView.class, image -> image.getDrawable() instanceof BitmapDrawable
                && image.getParent() instanceof androidx.viewpager.widget.ViewPager);
    }

    /**
     * Red, green and blue must each be within 7 of the expected value, and alpha is not compared.
     * On failure the message is the actual colour in hex.
     */
    private static void assertClose(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }
}
