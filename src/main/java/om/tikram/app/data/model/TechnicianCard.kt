package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * What the customer sees of an assigned technician.
 *
 * `languages`/`badges` are display-ready lists.
 *
 * Invariants:
 *  - `id` is required; every other field except the two lists is nullable — a
 *    technician with nothing set yet still serves (a thin card).
 */
data class TechnicianCard(
    val id: String,
    val displayName: String?,
    val level: String? = null,
    val rating: Double? = null,
    val jobsInTrade: Int? = null,
    val languages: List<String> = emptyList(),
    val badges: List<String> = emptyList(),
    val photoMediaId: String? = null,
) {
    /**
     * Only id is read as required. The other fields use optional reads, so a technician with just
     * an id still builds a thin card.
     */
    companion object {
        fun fromCmf(o: CmfObject): TechnicianCard = TechnicianCard(
            id = o.reqString("id"),
            displayName = o.string("display_name"),
            level = o.string("level"),
            rating = o.double_("rating"),
            jobsInTrade = o.int_("jobs_in_trade"),
            languages = o.strings("languages"),
            badges = o.strings("badges"),
            photoMediaId = o.string("photo_media_id"),
        )
    }
}
