package om.tikram.app.feature.onboarding

import java.util.Locale

/**
 * Which trades cannot be quoted without the craftsman's licence statement — electrical and gas —
 * so the qualifications screen keeps those fields non-optional and [continueReady] will not open
 * Continue while one is blank.
 *
 * Absence itself is not allowed to stand in for an answer ([stated]): a field holding only a word
 * like `none` counts as blank.
 */
internal object LicenceStatement {
    /** Answers that state the absence of a licence rather than one, as [absenceKey] folds them. */
    private val ABSENT = setOf(
        "none", "na", "no", "nothing",
        // Arabic: "there is none", "no"
        "لايوجد", "لا",
    )

    /** The trade keys that require a stated licence. */
    const val ELECTRICAL = "elec"
    const val GAS = "gas"
    const val NONE = "none"

    /** The trade keys other than [ELECTRICAL] and [GAS]; none of them requires a stated licence. */
    val OTHER_TRADES = listOf(
        "ac", "plumb", "appl", "water", "clean", "pest", "garden", "paint", "wood", "clay", "pool",
        "movers", "cctv", "handy",
    )

    /** Does [trade] need a stated licence? */
    fun isRequired(trade: String): Boolean = trade == ELECTRICAL || trade == GAS

    /**
     * Can Continue open? Each of electrical and gas that is [offered] needs an actual statement
     * ([stated]), not a blank field or an absence word.
     */
    fun continueReady(offered: Set<String>, electrical: String?, gas: String?): Boolean =
        (!offered.contains(ELECTRICAL) || stated(electrical) != null) &&
            (!offered.contains(GAS) || stated(gas) != null)

    /** The text with only its letters and digits kept, lowercased, to check it against [ABSENT]. */
    private fun absenceKey(text: String): String =
        text.filter { it.isLetterOrDigit() }.lowercase()

    /** Quotation marks [stated] trims off both ends of a statement, along with whitespace. */
    private const val QUOTES = "\"'`\u2018\u2019\u201A\u201B\u201C\u201D\u201E\u201F\u00AB\u00BB\u2039\u203A"

    /**
     * The statement a field actually holds, trimmed of whitespace and quotes, or null when it is
     * empty or only an absence word — `N/A`, `n.a.` and `"لا"` fold to keys in [ABSENT] and so
     * read as the absence they mean.
     */
    fun stated(text: String?): String? {
        // Quotes are stripped first, so `"لا"` and `'none'` reach the absence check bare.
        val clean = text.orEmpty().trim { it.isWhitespace() || it in QUOTES }
        // Punctuation falls away here, so "N/A" and "n.a." both become "na".
        val key = absenceKey(clean)
        // A field of only punctuation, such as "--", folds to an empty key and counts as blank.
        return if (key.isEmpty() || key in ABSENT) null else clean
    }

    /** Does a blank [statement] for [trade] block the quote? Only for a trade [isRequired] names. */
    fun blocksQuote(trade: String?, statement: String?): Boolean = trade != null && isRequired(trade) && stated(statement) == null

    /** The required trades among [trades] that [book] holds no statement for. */
    fun missing(trades: Set<String>, book: LicenceBook): List<String> = trades.filter { isRequired(it) && stated(book.statement(it)) == null }

    /** Does a missing required statement on any of [trades] block the quote? */
    fun blocksQuote(trades: Set<String>, book: LicenceBook): Boolean = missing(trades, book).isNotEmpty()

    /**
     * The licensed trades ([GAS], [ELECTRICAL]) that the [problemPath], the [category] or any of the
     * [cues] point to.
     */
    fun subjects(
        category: String?,
        problemPath: String?,
        cues: List<String> = emptyList(),
    ): Set<String> {
        val sources =
            buildList {
                if (!problemPath.isNullOrBlank()) add(problemPath)
                if (!category.isNullOrBlank()) add(category)
                cues.forEach { if (it.isNotBlank()) add(it) }
            }
        val out = LinkedHashSet<String>(2)
        // Gas is checked first, so when both trades match it comes first in the returned set.
        if (sources.any { it.isGas() }) out.add(GAS)
        if (sources.any { it.isElec() }) out.add(ELECTRICAL)
        return out
    }

    /**
     * The card the screen shows: the statement when there is one, [Card.Unstated] when the job
     * touches a licensed trade, else [Card.Hidden].
     */
    fun card(
        category: String?,
        problemPath: String?,
        statement: String?,
        cues: List<String> = emptyList(),
    ): Card =
        when {
            // A real statement is shown even when the job touches no licensed trade.
            stated(statement) != null -> Card.Stated(stated(statement)!!)
            subjects(category, problemPath, cues).isNotEmpty() -> Card.Unstated
            else -> Card.Hidden
        }

    sealed class Card {
        data object Hidden : Card()

        /** There is work under this trade's licence and the book holds no statement against it yet. */
        data object Unstated : Card()

        data class Stated(val words: String) : Card()
    }

    /** A `gas` key right after `security.`, not followed by further letters. */
    private val SECURITY_GAS = Regex("^security\\.gas(?![a-z])")

    /** A `gas` key after a `.` or `/` separator, not followed by further letters. */
    private val GAS_SEGMENT = Regex("[./]gas(?![a-z])")

    private fun String.isGas(): Boolean {
        val dot = trim().lowercase(Locale.US)
        // Only whole keys match here, because a bare contains("gas") would also hit unrelated
        // words.
        return when (dot) {
            "gas-line", "gas_line", "gas" -> true
            else ->
                SECURITY_GAS.containsMatchIn(dot) ||
                    // Aircon cues never count as gas work
                    (!dot.startsWith("ac.") && !dot.startsWith("ac/") &&
                        (GAS_SEGMENT.containsMatchIn(dot) || dot.contains("gas-")))
        }
    }

    private fun String.isElec(): Boolean {
        val dot = trim().lowercase(Locale.US)
        // Only exact keys or keys with a separator match, so "electronics" is not electrical work.
        return dot == "elec" ||
            dot == "electrical" ||
            dot.startsWith("electrical.") ||
            dot.startsWith("electrical/") ||
            dot.startsWith("elec.") ||
            dot.startsWith("elec/")
    }
}
