/*
 * Same contract shape as WorkForegroundSetter, but the request carries a WorkUpdate instead.
 */
package app.work;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface WorkForegroundSetterCompat {
    ListenableFuture setForegroundAsyncCompat(
            Context context, UUID request, WorkUpdate info);
}
