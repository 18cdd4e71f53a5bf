/*
 * Reads one timeline entry from a CMF object; the text fields stay nullable, while media_ids is
 * read through strings() into a non-null list of strings.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** One timeline entry. */
data class TimelineEntry(
    val at: String?,
    val kind: String?,
    val title: String?,
    val sub: String?,
    val mediaIds: List<String>,
) {
    companion object {
        fun fromCmf(o: CmfObject) = TimelineEntry(
            at = o.string("at"),
            kind = o.string("kind"),
            title = o.string("title"),
            sub = o.string("sub"),
            mediaIds = o.strings("media_ids"),
        )
    }
}
