package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A household with its number of homes and the caller's role in it. */
data class HouseholdSummary(
    val id: String,
    val name: String?,
    val role: String?,
    val homes: Int?,
) {
    companion object {
        /**
         * id is read with reqString, the one required key here; name, role and homes may come back
         * null.
         */
        fun fromCmf(o: CmfObject) = HouseholdSummary(
            id = o.reqString("id"),
            name = o.string("name"),
            role = o.string("role"),
            homes = o.int("homes"),
        )
    }
}
