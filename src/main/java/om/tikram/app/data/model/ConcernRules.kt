package om.tikram.app.data.model

/** Limits and rules for filing a concern: the text length bounds, the pause
 *  window and the categories that warrant an immediate block. */
object ConcernRules {
    const val MIN_TEXT = 1
    const val MAX_TEXT = 4000
    const val WINDOW_DAYS = 7
    const val EMAIL = "concerns@support.example"

    /** Categories that warrant an immediate block, matched on trimmed
     *  lowercase. */
    private val IMMEDIATE = setOf("elec", "electrical", "gas")

    fun categoryIsImmediate(category: String?): Boolean =
        category?.trim()?.lowercase() in IMMEDIATE

    /**
     * Marking danger makes the concern immediate whatever the category.
     */
    fun immediate(category: String?, markedDanger: Boolean): Boolean =
        markedDanger || categoryIsImmediate(category)

    /**
     * Length is counted after trimming, so whitespace-only text fails, and "  hi " counts as 2.
     */
    fun textOk(text: String): Boolean = text.trim().length in MIN_TEXT..MAX_TEXT
}
