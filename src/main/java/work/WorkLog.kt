package work

/**
 * Example: a 25-character tag keeps its first 20, giving a 23-character result.
 */
object WorkLog {
    /**
     * Prefixes the tag with "WM-", keeping at most 20 of its characters.
     */
    fun tagWithPrefix(tag: String): String = "WM-" + tag.take(20)
}
