/*
 * Pairs an imported text with the list of items split from it.
 */
package app.model2

class ParseResult(
    val parsedText: String,
    val parsedItems: ArrayList<String>
)
