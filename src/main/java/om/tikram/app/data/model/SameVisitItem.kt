/*
 * Turns a card's same_visit entries into at most MAX items: listOn runs each object element
 * through fromCmf, drops failures and nulls, keeps the first item per id, then caps.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * `same_visit[]` item.
 * `id`/`what` required.
 */
data class SameVisitItem(
    val id: String,
    val what: String,
    val why: String?,
    val benefit: String?,
    val picked: Boolean = false,
) {
    companion object {
        /**
         * The cap applies after dedup, so entries with ids a, a, b, c give a and b.
         */
        const val MAX = 2

        fun fromCmf(o: CmfObject): SameVisitItem? {
            // A value that is blank after trimming counts as absent and rejects the whole entry.
            val id = o.string("id")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val what = o.string("what")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // benefit is kept untrimmed, and picked is true only for an explicit true.
            return SameVisitItem(
                id = id,
                what = what,
                why = o.string("why")?.trim()?.takeIf { it.isNotEmpty() },
                benefit = o.string("benefit"),
                picked = o.bool("picked") == true,
            )
        }

        /** Absent/malformed `same_visit` → empty list; duplicate ids are dropped. */
        fun listOn(card: CmfObject?): List<SameVisitItem> =
            (runCatching { card?.list("same_visit")?.items }.getOrNull() ?: emptyList())
                .filterIsInstance<CmfObject>()
                .mapNotNull { runCatching { fromCmf(it) }.getOrNull() }
                .distinctBy { it.id }
                .take(MAX)
    }
}
