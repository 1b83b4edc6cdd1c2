/*
 * Exposes the stream's internal array without copying; its length is the capacity, so only the
 * first size() bytes are written data.
 */
package app.io

import java.io.ByteArrayOutputStream

class ExposedByteArrayOutputStream(size: Int) : ByteArrayOutputStream(size) {
    val buffer: ByteArray
        get() = buf
}
