/*
 * Contract for a foreground request keyed by a UUID, answered asynchronously with a Guava
 * ListenableFuture.
 */
package app.work;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface WorkForegroundSetter {
    ListenableFuture setForegroundAsync(
            Context context,
            UUID foregroundRequestId,
            androidx.work.b_2 foregroundInfo);
}
