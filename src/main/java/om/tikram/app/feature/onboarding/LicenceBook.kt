package om.tikram.app.feature.onboarding

import java.util.Locale

/**
 * One licence statement per trade, keyed by the trade's lowercase key and stored as a single
 * `trade text` line each.
 */
internal data class LicenceBook(val byTrade: Map<String, String> = emptyMap()) {
    /** The statement held against [trade], or null. */
    fun statement(trade: String?): String? = trade?.let { byTrade[it.trim().lowercase(Locale.US)] }

    /** This book with [trade]'s statement set to [text] — a blank [text] drops it, unless [required]. */
    fun put(
        trade: String,
        text: String,
        required: Boolean,
    ): LicenceBook {
        // Lowercased with Locale.US so " Gas " and "GAS" both land on "gas" whatever the device
        // locale is.
        val key = trade.trim().lowercase(Locale.US)
        // A key that is not all letters is ignored, because decode would drop it anyway and a
        // space in it would break the row.
        if (!KEY.matches(key)) return this
        // Line breaks are flattened so each statement stays on one encoded row.
        val value = text.replace('\n', ' ').replace('\r', ' ').trim()
        return if (value.isEmpty()) {
            // A blank entry for a required trade leaves the current statement in place rather than
            // clearing it.
            if (required) this else LicenceBook(byTrade - key)
        } else {
            LicenceBook(byTrade + (key to value))
        }
    }

    /** This book as one line per statement — `trade text`, sorted by trade, rows joined by a newline. */
    fun encode(): String =
        byTrade.toSortedMap().entries.joinToString("\n") { (trade, text) ->
            "$trade ${text.replace('\n', ' ').trim()}"
        }

    companion object {
        private val KEY = Regex("[a-z]+")

        /**
         * Reads what [encode] made. A row with no separator, an odd key, or an empty statement is
         * dropped rather than guessed at.
         */
        fun decode(raw: String?): LicenceBook {
            if (raw.isNullOrBlank()) return LicenceBook()
            val byTrade = LinkedHashMap<String, String>()
            for (row in raw.lineSequence()) {
                val line = row.trim()
                if (line.isEmpty()) continue
                val at = line.indexOf(' ')
                // The line is trimmed, so -1 (no space at all) is the only case this drops.
                if (at <= 0) continue
                val trade = line.substring(0, at)
                val text = line.substring(at + 1).trim()
                // A later row for the same trade overwrites an earlier one.
                if (KEY.matches(trade) && text.isNotEmpty()) byTrade[trade] = text
            }
            return LicenceBook(byTrade)
        }
    }
}
