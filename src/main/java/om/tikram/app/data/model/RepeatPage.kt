/*
 * Builds one repeat/offer list page from a CMF object, turning each item through
 * RepeatOffer.fromCmf.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** Repeat/offer list page. */
data class RepeatPage(val items: List<RepeatOffer>, val note: String? = null) {
    companion object {
        /**
         * A missing items list becomes an empty list, not null.
         */
        fun fromCmf(o: CmfObject): RepeatPage = RepeatPage(
            o.list("items")?.objects()?.map { RepeatOffer.fromCmf(it) } ?: emptyList(),
            note = o.string("note"),
        )
    }
}
