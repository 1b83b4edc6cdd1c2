/*
 * Turns a picked PDF or text file into a ParseResult and stores its items as notes. importFile
 * picks the parser from the extension FileUtils reports, and returns null for any other type. Both
 * parsers split the text into non-blank items, each on its own separator. saveItems then saves
 * each item locally and uploads it.
 */
package app.analytics

import android.content.Context
import android.net.Uri
import android.util.Log
import app.account.BackendInteractor
import app.model2.Note
import app.model2.ParseResult
import app.model2.TimedItem
import app.pdf.PdfPageReader
import app.util.FileUtils
import com.lowagie.text.pdf.PdfReader
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class FileImporter(
    private val context: Context,
    private val localCache: NoteRepository,
    private val backendInteractor: BackendInteractor,
) {
    private val tag = "TAGGG : " + FileImporter::class.java.simpleName
    /**
     * Paragraph break for text files: parseText rejoins lines with one newline each, so a blank
     * line in the file becomes this sequence.
     */
    private val paragraphSeparator = "\n\n"
    /**
     * PDF items are split only where a space sits between two newlines.
     */
    private val lineSeparator = "\n \n"

    fun importFile(fileUri: Uri): ParseResult? {
        return when (FileUtils.getFileExtensionFromUri(context, fileUri)) {
            "pdf" -> parsePdf(fileUri)
            "txt" -> parseText(fileUri)
            else -> null
        }
    }

    private fun parsePdf(uri: Uri): ParseResult? {
        try {
            val reader = PdfReader(context.contentResolver.openInputStream(uri))
            val pdfTextExtractor = PdfPageReader(reader)
            var text: String? = null
            // Pages are numbered from 1 through reader.numberOfPages, inclusive.
            for (i in 1..reader.numberOfPages) {
                text += pdfTextExtractor.getPageText(i)
            }

            // Still null only when the PDF has no pages, so the loop never ran.
            if (text == null) return null
            else {
                // the first page is appended to a null string, which leaves a "null" prefix
                if (text.startsWith("null")) {
                    text = text.removePrefix("null")
                }

                val parsedItems = text.splitNonBlank(lineSeparator)

                return ParseResult(text, parsedItems)
            }
        } catch (e: Exception) {
            // Any exception here, not only IOException as in parseText, makes the import return
            // null.
            return null
        }
    }

    private fun parseText(uri: Uri): ParseResult? {
        try {
            val stringBuilder = StringBuilder()
            val reader = BufferedReader(InputStreamReader(context.contentResolver.openInputStream(uri)))

            var line: String?
            while (reader.readLine().also { line = it } != null) {
                stringBuilder.append(line)
                stringBuilder.append('\n')
            }

            reader.close()

            val parsedText = stringBuilder.toString()
            // Example: lines "a", "", "b" give "a\n\nb\n", which splits into "a" and "b\n", so
            // items keep a trailing newline.
            val parsedItems = parsedText.splitNonBlank(paragraphSeparator)

            return ParseResult(parsedText, parsedItems)
        } catch (e: IOException) {
            Log.e(tag, "Error: ${e.message}")
            return null
        }
    }

    /**
     * An empty string splits into one blank piece, so for empty input the result is an empty list.
     */
    private fun String.splitNonBlank(separator: String): ArrayList<String> {
        return this.split(separator)
            .filterTo(ArrayList()) { it.isNotBlank() }
    }

    fun saveItems(parsedItems: List<String>, folder: TimedItem?) {
        for (item in parsedItems) {
            val newNote = Note()
                .apply {
                    title = ""
                    content = item
                    folderId = folder?.id ?: -1L
                }

            // The id from the local save is set before the upload, so the uploaded note carries
            // it.
            val itemId = localCache.saveNote(newNote)
            newNote.id = itemId
            backendInteractor.uploadNote(newNote)
        }
    }

    companion object
}
