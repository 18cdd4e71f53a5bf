package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * A household with its homes and members, as read from a CMF object.
 */
data class Household(
    val id: String,
    val name: String?,
    val ownerUserId: String?,
    val homes: List<Home>,
    val lubanPoints: Long?,
    val members: List<HouseholdMember> = emptyList(),
) {
    /**
     * Arguments are positional, so their order must follow the constructor's. Only id is read with
     * reqString; name, owner and points are nullable.
     */
    companion object {
        fun fromCmf(o: CmfObject): Household = Household(
            o.reqString("id"),
            o.string("name"),
            o.string("owner_user_id"),
            o.objects("homes") { Home.fromCmf(it) },
            o.long_("luban_points"),
            o.objects("members") { HouseholdMember.fromCmf(it) },
        )
    }
}
