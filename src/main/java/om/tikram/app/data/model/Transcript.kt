package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * A voice message's transcription. [words] gives the text worth showing, or null when there is none.
 */
data class Transcript(
    val status: String?,
    val reason: String? = null,
    /** The raw transcription text. */
    val text: String? = null,
    val language: String? = null,
    /** Corrected transcription; preferred over [text] by [words]. */
    val correctedText: String? = null,
    val messageId: String? = null,
) {
    /**
     * The trimmed corrected text when it is not blank, else the trimmed raw text when it is not blank,
     * else null.
     */
    fun words(): String? {
        // Whitespace-only corrected text falls through to the raw text, e.g. corrected "  " with
        // text " hi " gives "hi"; both blank gives null whatever the status.
        return correctedText?.trim()?.takeUnless { it.isEmpty() }
            ?: text?.trim()?.takeUnless { it.isEmpty() }
    }

    companion object {
        fun fromCmf(o: CmfObject) = Transcript(
            status = o.string("status"),
            reason = o.string("reason"),
            text = o.string("text"),
            language = o.string("language"),
            correctedText = o.string("corrected_text"),
            messageId = o.string("message_id"),
        )
    }
}
