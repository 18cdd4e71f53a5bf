package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** A client's checkpoint reject: a closed `reason`, an optional free `note` (capped at [MAX_NOTE_CHARS]), and `busyUntil` only on `no_capacity`. */
data class RejectInvitationIn(val reason: String, val note: String? = null, val busyUntil: String? = null) {
    /** The CMF request body. `note` / `busy_until` are present only when set. */
    fun toCmf(): CmfObject = cmfObject {
        put("reason", reason)
        // A note that is blank after trimming is left out entirely. Trimming happens before the
        // cap, so surrounding whitespace never uses up the limit.
        note?.trim()?.takeIf(String::isNotEmpty)?.let { put("note", limitNote(it)) }
        // `busy_until` is sent only with `no_capacity`; for any other reason a set `busyUntil` is
        // silently dropped.
        if (reason == NO_CAPACITY) busyUntil?.let { put("busy_until", it) }
    }

    companion object {
        /** The closed checkpoint-reject vocabulary. */
        const val NO_CAPACITY = "no_capacity"
        const val TOO_FAR = "too_far"
        const val NOT_MY_TRADE = "not_my_trade"
        const val OTHER = "other"
        val CHECKPOINT_REASONS = setOf(NO_CAPACITY, TOO_FAR, NOT_MY_TRADE, OTHER)

        /**
         * Caps `note` at [MAX_NOTE_CHARS] characters, counting a surrogate pair as ONE character rather
         * than the two UTF-16 code units `String.length` would count.
         */
        fun limitNote(value: String): String {
            val out = StringBuilder()
            var i = 0
            var n = 0
            // Stops after 500 characters, not 500 code units. For example, 600 emoji (1200 code
            // units) become 500 emoji (1000 code units).
            while (i < value.length && n < MAX_NOTE_CHARS) {
                val c = value[i]
                // A surrogate PAIR is one character; a LONE surrogate or a NUL counts as one and is
                // replaced with U+FFFD.
                when {
                    c.isHighSurrogate() && i + 1 < value.length && value[i + 1].isLowSurrogate() -> {
                        out.append(c).append(value[i + 1]); i += 2
                    }
                    // A high surrogate at the end of the string, or one not followed by a low
                    // surrogate, lands here.
                    c.isHighSurrogate() || c.isLowSurrogate() || c == '\u0000' -> { out.append('\uFFFD'); i += 1 }
                    else -> { out.append(c); i += 1 }
                }
                n++
            }
            return out.toString()
        }

        /** The maximum length of a note, in characters. */
        const val MAX_NOTE_CHARS = 500
    }
}
