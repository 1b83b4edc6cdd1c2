/*
 * Gives File an extension property holding the text after the last dot, or an empty string when
 * there is no dot.
 */
package app.io

import java.io.File

abstract class FileExtensions : FileNameBase() {
    companion object {
        val File.extension: String
            get() = name.substringAfterLast('.', "")
    }
}
