/*
 * Copies every character from a Reader into a Writer in fixed-size chunks and returns the count.
 * readText collects a whole Reader into a String through the same copy. Neither method closes the
 * reader or the writer.
 */
package app.io

import java.io.IOException
import java.io.Reader
import java.io.StringWriter
import java.io.Writer

object ReaderStreams {
    @Throws(IOException::class)
    fun copyTo(reader: Reader, out: Writer, bufferSize: Int = 8192): Long {
        val buffer = CharArray(bufferSize)
        var charsCopied = 0L
        var charsRead = reader.read(buffer)

        // read returns -1 only at the end of the stream, so that value ends the loop.
        while (charsRead >= 0) {
            out.write(buffer, 0, charsRead)
            charsCopied += charsRead
            charsRead = reader.read(buffer)
        }

        return charsCopied
    }

    @Throws(IOException::class)
    fun readText(reader: Reader): String {
        val out = StringWriter()
        copyTo(reader, out)
        return out.toString()
    }
}
