package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfString

/**
 * One job chat message. [mine] = authored by this account. Media notes carry a [mediaId] +
 * [downloadUrl].
 */
data class JobNote(
    val id: String,
    val kind: String,
    val text: String?,
    val mediaId: String?,
    val downloadUrl: String?,
    val createdAt: String?,
    val senderKind: String?,
    val firstName: String?,
    val mine: Boolean,
    /** This note's client-generated id. */
    val clientMessageId: String?,
    // ── Auto-translation fields. ──
    /** The language of [text]; `null` when unknown. */
    val textLang: String? = null,
    /** `true` when [text] is a translation. */
    val textTranslated: Boolean? = null,
    /** The untranslated body; `null`/absent otherwise. */
    val textOriginal: String? = null,
    /** Why the body is shown untranslated ([Untranslated]); `null`/absent = no notice. */
    val translationNote: String? = null,
) {
    /**
     * Only the exact kind "voice" counts; any other kind, including a different case, is false.
     */
    val voice: Boolean get() = kind == "voice"

    /** The untranslated original body, or `null` when the note was not translated or carries no
     *  non-blank original. */
    fun originalWords(): String? =
        if (textTranslated == true) textOriginal?.takeIf { it.isNotBlank() } else null

    /** Why an inbound note is shown untranslated, or `null` when there is nothing to explain: an own
     *  note, a translated note, a blank body, or an unknown [translationNote]. */
    fun untranslated(): Untranslated? = when {
        // Checks run in order: own notes never get a notice, then translated notes, then missing
        // or blank bodies.
        mine -> null
        // A null textTranslated counts as not translated.
        textTranslated == true -> null
        text.isNullOrBlank() -> null
        else -> when (translationNote) {
            "unavailable" -> Untranslated.Unavailable
            "contact_detail" -> Untranslated.ContactDetail
            else -> null
        }
    }

    companion object {
        /**
         * id and kind are required; mine is false unless explicitly true, and translation_note is
         * kept only when it is a CmfString, otherwise null.
         */
        fun fromCmf(o: CmfObject): JobNote = JobNote(
            id = o.reqString("id"),
            kind = o.reqString("kind"),
            text = o.string("text"),
            mediaId = o.string("media_id"),
            downloadUrl = o.string("download_url"),
            createdAt = o.string("created_at"),
            senderKind = o.string("sender_kind"),
            firstName = o.string("first_name"),
            mine = o.bool("mine") == true,
            clientMessageId = o.string("client_message_id"),
            textLang = o.string("text_lang"),
            textTranslated = o.bool("text_translated"),
            textOriginal = o.string("text_original"),
            translationNote = (o["translation_note"] as? CmfString)?.value,
        )
    }
}
