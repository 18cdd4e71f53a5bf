package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** An add-on performable with the carded work in the same visit. */
data class LeadSameVisit(
    val id: String,
    /** May be null. */
    val what: String?,
    /** May be null. */
    val benefit: String?,
    /** Shape `same_visit:<id>`. */
    val lineCode: String,
) {
    companion object {
        /** Null when the id is blank or the line code is not `same_visit:<id>`. */
        fun fromCmf(o: CmfObject): LeadSameVisit? {
            val id = o.string("id")?.takeIf { it.isNotBlank() } ?: return null
            // Rejects a line code naming a different id, e.g. id "a1" needs exactly
            // "same_visit:a1".
            val lineCode = o.string("line_code")?.takeIf { it == "same_visit:$id" } ?: return null
            return LeadSameVisit(
                id = id,
                what = o.string("what")?.trim()?.takeIf { it.isNotEmpty() },
                benefit = o.string("benefit"),
                lineCode = lineCode,
            )
        }
    }
}
