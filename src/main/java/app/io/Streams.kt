/*
 * Copies an InputStream into an OutputStream in fixed-size chunks and returns the number of bytes
 * moved. readBytes uses that copy to load a whole stream into memory. Neither method closes a
 * stream.
 */
package app.io

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object Streams {
    @Throws(IOException::class)
    fun copyTo(input: InputStream, out: OutputStream, bufferSize: Int = 8192): Long {
        val buffer = ByteArray(bufferSize)
        var bytesCopied = 0L

        var bytesRead = input.read(buffer)
        while (bytesRead >= 0) {
            out.write(buffer, 0, bytesRead)
            bytesCopied += bytesRead
            bytesRead = input.read(buffer)
        }

        return bytesCopied
    }

    @Throws(IOException::class)
    fun readBytes(input: InputStream): ByteArray {
        // available() is only an estimate, so the buffer starts at 8192 bytes or more and grows as
        // data arrives.
        val out = ByteArrayOutputStream(maxOf(8192, input.available()))
        copyTo(input, out)
        return out.toByteArray()
    }
}
