/*
 * Adds a suppressed exception to a cause, using the platform addSuppressed when the reported SDK
 * is KITKAT or later and ThrowableSuppressor otherwise. The SDK level is read once by reflection.
 * If it can't be read or isn't positive, every call takes the platform path.
 */
package app.compat

import android.os.Build
import app.throwable.ThrowableSuppressor

abstract class SdkAwareThrowable : ThrowableSuppressor() {
    private object SdkVersion {
        val sdkInt: Int? = runCatching {
            val clazz = Class.forName("android.os.Build\$VERSION")
            clazz.getField("SDK_INT").get(null) as? Int
        }
            .getOrNull()
            ?.takeIf { it > 0 }
    }

    private fun isSdkAtLeast(version: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt ?: return true
        return sdkInt >= version
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }
}
