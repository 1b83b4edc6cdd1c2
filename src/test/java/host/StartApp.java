/*
 * Drives the app as a user would from one test run. follow starts an activity and then each
 * activity it launches, until none is launched. start then taps every requested view on the screen
 * where follow stopped and follows any activity a tap starts. print writes the final screen's
 * visible views as an indented tree and renders the screen to a PNG. The screen variable is the
 * only state carried between taps, so each tap acts on the most recently followed activity.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's start command (see README): starts the manifest's launcher with the real application,
 * follows each activity a screen starts as Android would, taps the views named in -Dclicks (view
 * id names, comma-separated) on the screen it rests on, and prints that screen (activity, visible
 * texts and view ids) and draws it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the package manager, so the run starts from the same
        // activity the manifest marks for launch.
        Activity screen = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // With no clicks property, "".split(",") gives one empty string. That is why empty names
        // are skipped, which also skips the blanks in "a,,b".
        for (String name : System.getProperty("clicks", "").split(",")) {
            if (name.isEmpty()) continue;
            // Names are resolved as id resources of the current screen's package;
            // "row_pref_general", for example, becomes R.id.row_pref_general.
            View view = screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
            System.out.println("tap " + name);
            view.performClick();
            // Idling the main looper runs work the click posted, such as an activity start, before
            // the started intent is checked.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // A tap that starts nothing leaves screen unchanged, so the next name is looked up on
            // the same activity.
            if (next != null) screen = follow(next);
        }
        print(screen);
    }

    /** Starts the activity of the intent and each one it starts in turn; returns the last. */
    private static Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        while (intent != null) {
            System.out.println("start " + intent.getComponent().getClassName());
            // The class comes from the intent's component name, which lets the chain go through
            // activities this test never names.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity consumes the recorded start, so each launched activity is
            // built once and the loop ends when the latest activity started nothing.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private static void print(Activity screen) throws Exception {
        System.out.println("screen " + screen.getClass().getName() + (screen.isFinishing() ? " (finishing)" : ""));
        View root = screen.getWindow().getDecorView();
        printViews(root, "  ");
        // Android refuses to create a 0 by 0 bitmap, so an unmeasured root still yields a 1 by 1
        // image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drawn to target/screen.png");
    }

    private static void printViews(View view, String indent) {
        // Returning here skips the whole subtree, so children of a gone, invisible or fully
        // clipped view are never printed.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        // Views without an id carry View.NO_ID (-1), and only positive ids are looked up by name.
        String id = view.getId() > 0 && view.getResources() != null ? idName(view) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        // A view is printed only if it has a resolvable id or non-empty text, but its children are
        // visited either way. Indentation therefore counts unprinted levels too.
        if (id != null || (text != null && !text.isEmpty())) {
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text != null && !text.isEmpty() ? " \"" + text + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printViews(group.getChildAt(i), indent + "  ");
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
