package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * One room of a home. [id] is required and must not be blank; the other fields are optional.
 */
data class HomeRoom(
    val id: String,
    val kind: String?,
    val label: String?,
    val floor: Int?,
    val privacySensitive: Boolean?,
) {
    init {
        require(id.isNotBlank()) { "Room id must not be blank" }
    }

    companion object {
        /**
         * A blank id fails the init check, so fromCmf throws for an id such as " " as well as for
         * whatever reqString rejects.
         */
        fun fromCmf(o: CmfObject): HomeRoom = HomeRoom(
            id = o.reqString("id"),
            kind = o.string("kind"),
            label = o.string("label"),
            floor = o.int("floor"),
            privacySensitive = o.bool("privacy_sensitive"),
        )
    }
}
