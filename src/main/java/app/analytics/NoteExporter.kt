/*
 * Writes a list of notes into a new file in the app's cache directory, as PDF or plain text, and
 * returns that file, or null when an IOException or a DocumentException is caught. Both formats
 * get their file from createOutputFile, whose name depends on whether exactly one titled note is
 * exported. For PDF, a Document is tied to a PdfWriter on the file, opened, given metadata and one
 * title and one content paragraph per note, then closed to finish the output.
 */
package app.analytics

import android.content.Context
import android.util.Log
import app.model2.Note
import com.lowagie.text.Chunk
import com.lowagie.text.Document
import com.lowagie.text.DocumentException
import com.lowagie.text.Font
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.PdfWriter
import ru.talrefen.protectednotes.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NoteExporter(private val context: Context) {

    private val tag = "TAGG : " + NoteExporter::class.java.simpleName

    /**
     * Stored without a dot; buildFileName joins them to the name.
     */
    private val pdfExtension = "pdf"
    private val txtExtension = "txt"

    private fun writePdfBody(document: Document, notes: List<Note>) {
        // The font is loaded from assets with Cp1251 encoding and embedded, so Cyrillic titles and
        // text render in the PDF.
        val baseFont = BaseFont.createFont("assets/arialbd.ttf", "Cp1251", true)
        val headerFont = Font(
            baseFont,
            16f,
            Font.BOLD
        )
        val bodyFont = Font(
            baseFont,
            14f
        )

        for (note in notes) {
            document.add(Paragraph(note.title, headerFont))
            document.add(Paragraph(note.content, bodyFont))
            // Chunk.NEWLINE separates consecutive notes.
            document.add(Chunk.NEWLINE)
        }
    }

    private fun writePdfHeader(document: Document) {
        val developer = context.getString(R.string.text_developer_credits)
        document.apply {
            addTitle("Notes")
            addCreator("Using: $developer")
        }
    }

    /**
     * A file with the same name is reused, and the FileOutputStream opened on it afterwards
     * overwrites its content.
     */
    private fun createOutputFile(notes: List<Note>, extension: String): File {
        val file = File(context.cacheDir, buildFileName(notes, extension))
        if (!file.exists()) {
            file.createNewFile()
        }
        Log.d(tag, "New file created: ${file.absolutePath}")
        return file
    }

    /**
     * A single note with a non-empty title is named after its sanitized title plus the time. For
     * example, "Shopping: list" exported at 14:05:09 becomes "Shopping list 14-05-09.txt". Several
     * notes, no notes or an untitled note use the string resource formatted with the time instead.
     */
    private fun buildFileName(notes: List<Note>, extension: String): String {
        val formatter = SimpleDateFormat("HH-mm-ss", Locale.getDefault())
        val name = formatter.format(Date())
        return if (notes.size != 1 || notes[0].title.isEmpty()) {
            context.getString(R.string.title_notes, name) + extension
        } else {
            sanitizeFileName(notes[0].title) + " $name.$extension"
        }
    }

    /**
     * Removes each of \ : / * ? " < > | and ' and keeps every other character; a title made only
     * of these leaves an empty stem before the time.
     */
    private fun sanitizeFileName(name: String): String {
        return name.replace("\\", "")
            .replace(":", "")
            .replace("/", "")
            .replace("*", "")
            .replace("?", "")
            .replace("\"", "")
            .replace("<", "")
            .replace(">", "")
            .replace("|", "")
            .replace("'", "")
    }

    /**
     * Closing the document writes out the PDF, so the file is complete only after close.
     * Exceptions other than the two caught ones propagate to the caller.
     */
    fun exportPdf(noteList: List<Note>): File? {
        try {
            val document = Document()

            val file = createOutputFile(noteList, pdfExtension)

            PdfWriter.getInstance(document, FileOutputStream(file))
            document.open()

            writePdfHeader(document)
            writePdfBody(document, noteList)

            document.close()

            return file

        } catch (ex: IOException) {
            Log.e(tag, "IOException while creating PDF: ${ex.message}")
            return null
        } catch (e: DocumentException) {
            Log.e(tag, "DocumentException while creating PDF: ${e.message}")
            return null
        }
    }

    /**
     * Writes with the default charset: each note's title, a newline, its content, then a blank
     * line before the next note.
     */
    fun exportTxt(noteList: List<Note>): File? {
        try {
            val file = createOutputFile(noteList, txtExtension)
            val writer = OutputStreamWriter(FileOutputStream(file))
            noteList.forEach {
                writer.write(it.title)
                writer.write("\n")
                writer.write(it.content)
                writer.write("\n\n")
            }
            writer.close()
            return file

        } catch (ex: IOException) {
            Log.e(tag, "IOException while creating TXT: ${ex.message}")
            return null
        }
    }
}
