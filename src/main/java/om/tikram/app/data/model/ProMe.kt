package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** The signed-in user (`technician`, own [TechnicianCard]) plus the merchant and crew context
 * they belong to. `roles` are the user's role flags; `technicians` is the merchant's roster.
 *
 * `merchantStatus` / `pauseUntil` / `pauseScope` / `noCapacityPauseUntil` are read from the
 * nested `merchant` object and describe the merchant's pause state.
 */
data class ProMe(
    val technician: TechnicianCard?,
    val merchantId: String?,
    val merchantName: String?,
    val merchantTier: String?,
    val roles: List<String>,
    val crewId: String?,
    val crewName: String?,
    val language: String?,
    val technicians: List<TechnicianCard>,
    val merchantStatus: String? = null,
    val pauseUntil: String? = null,
    val pauseScope: String? = null,
    val noCapacityPauseUntil: String? = null,
) {
    companion object {
        /**
         * Unlike the note models, this uses no req* readers: every field is read as nullable or as
         * a list.
         */
        fun fromCmf(o: CmfObject): ProMe {
            // merchant and crew are nested objects read once; when either is absent, the ?. chains
            // leave all of its fields null instead of failing.
            val merchant = o.obj("merchant")
            val crew = o.obj("crew")
            return ProMe(
                technician = o.objOf("technician") { TechnicianCard.fromCmf(it) },
                merchantId = merchant?.string("id"),
                merchantName = merchant?.string("name"),
                merchantTier = merchant?.string("tier"),
                roles = o.strings("roles"),
                crewId = crew?.string("id"),
                crewName = crew?.string("name"),
                language = o.string("language"),
                technicians = o.objects("technicians") { TechnicianCard.fromCmf(it) },
                merchantStatus = merchant?.string("status"),
                pauseUntil = merchant?.string("pause_until"),
                pauseScope = merchant?.string("pause_scope"),
                noCapacityPauseUntil = merchant?.string("no_capacity_pause_until"),
            )
        }
    }
}
