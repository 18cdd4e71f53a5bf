package om.tikram.app.voice

/**
 * The words the live path heard, shaped for one line of text: trimmed, and when too long, only
 * the tail behind an ellipsis.
 */
object LiveWords {

    /** Default width of the line, in characters. */
    const val LINE_CHARS = 72

    fun line(words: String, maxChars: Int = LINE_CHARS): String {
        val clean = words.trim()
        // A maxChars of 1 or less returns the whole trimmed text.
        if (maxChars <= 1 || clean.length <= maxChars) return clean
        // The ellipsis counts toward maxChars: 100 chars at 72 give the ellipsis plus the last 71.
        return "…" + clean.takeLast(maxChars - 1)
    }
}
