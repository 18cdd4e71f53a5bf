/*
 * Picks the outgoing message kind and decides whether to offer translation when the writer and
 * reader languages differ once regional tags are reduced to base languages.
 */
package om.tikram.app.flow

internal fun proOutgoing(hasOtherPartyNote: Boolean): ProOutgoing =
    if (hasOtherPartyNote) ProOutgoing.Reply else ProOutgoing.Note

// Normalize `ar-OM`/`en-simple` to base languages.
internal fun messageBaseLanguage(tag: String?): String? =
    when (val raw = tag?.trim()?.takeIf { it.isNotEmpty() }) {
        null -> null
        "ar-OM" -> "ar"
        "en-simple" -> "en"
        else -> raw
    }

// The language the customer reads: the job's language, falling back to the
// door language.
internal fun customerReads(
    jobLang: String?,
    doorLanguage: String?,
): String? = jobLang?.trim()?.takeIf { it.isNotEmpty() }
    ?: doorLanguage?.trim()?.takeIf { it.isNotEmpty() }

internal fun proTranslateAsk(
    outgoing: ProOutgoing,
    writerLanguage: String?,
    readerLanguage: String?,
    grantedVersion: String?,
    deferred: Boolean,
    askedThisSend: Boolean,
): Boolean {
    // At most one ask per send, and none while deferred.
    if (deferred || askedThisSend) return false
    if (grantedVersion == "2026-10-ai-pro-v1") return false
    // A missing or blank language on either side means no ask.
    val writer = messageBaseLanguage(writerLanguage) ?: return false
    val reader = messageBaseLanguage(readerLanguage) ?: return false
    // For example, writer ar-OM and reader ar both reduce to ar, so there is no ask.
    if (writer == reader) return false

    return when (outgoing) {
        ProOutgoing.Note, ProOutgoing.Reply -> true
    }
}
