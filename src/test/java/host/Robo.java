package host;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tests' shared helpers: driving the main looper, waiting for background work, finding views. */
public final class Robo {

    private Robo() {
    }

    /** Runs the main thread's due tasks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's due tasks, after letting the clock move by the given milliseconds. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits (up to 5 s) for work on a background thread, running the main thread's tasks between looks. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 0);
    }

    /** As {@link #waitFor(BooleanSupplier)}, letting the clock move by stepMillis at each look. */
    public static void waitFor(BooleanSupplier condition, long stepMillis) {
        // Up to 100 looks 50 ms apart: about 5 s. The condition is checked before the first sleep,
        // so a met condition returns at once.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // With stepMillis 0 only tasks already due run; delayed tasks need a positive step.
            idle(stepMillis);
        }
        // Checked once more after the last look, so the last idle's effect still counts.
        assertTrue(condition.getAsBoolean());
    }

    /** The first view of the given type, depth first from root (root included); null if none. */
    public static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, view -> true);
    }

    /** The first view of the given type that passes the test, depth first from root (root included); null if none. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<? super T> test) {
        // The root is tested before its children, so it wins over a matching descendant.
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The billing stand-in records a premium subscription (a test's own call): the next start-up check grants premium. */
    public static void recordPremiumPurchase(Context context) {
        BillingClient.addPurchase(context, BillingClient.SkuType.SUBS,
                "{\"productId\":\"sub_premium_yearly_v3\",\"purchaseState\":1,\"purchaseToken\":\"test\"}");
    }
}
