/*
 * Gets a file extension from a plain name or from a content URI's display name and uses it to test
 * for the pnb extension. The URI path lowercases the result, so the test ignores case.
 */
package app.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.util.Locale

class FileUtils {

  companion object {

    fun getFileExtension(fileName: String): String? {
      // Uses the last dot, so "photo.backup.pnb" yields "pnb" and a name with no dot
      // yields null.
      val startIndex = fileName.lastIndexOf(".")
      return if (startIndex != -1) fileName.substring(
        startIndex + 1,
        fileName.length
      ) else null
    }

    fun getFileExtensionFromUri(context: Context, fileUri: Uri): String {
      // A null cursor from the resolver gives an empty extension rather than an exception.
      val cursor = context.contentResolver.query(fileUri, null, null, null, null) ?: return ""
      val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
      cursor.moveToFirst()
      val name = cursor.getString(nameIndex)
      cursor.close()
      // Root locale keeps lowercasing stable whatever the device language is.
      return getFileExtension(name)?.lowercase(Locale.ROOT) ?: ""
    }

    fun isPnbFile(context: Context, fileUri: Uri): Boolean {
      return getFileExtensionFromUri(context, fileUri) == "pnb"
    }
  }


}
