package app.pdf

import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor

/**
 * Reads the text of one page of a PDF, through iText's text extractor.
 */
class PdfPageReader(reader: PdfReader) {

    private val extractor = PdfTextExtractor(reader)

    /**
     * iText numbers pages from 1.
     */
    fun getPageText(page: Int): String = extractor.getTextFromPage(page)
}
