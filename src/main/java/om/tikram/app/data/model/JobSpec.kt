package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * A job spec as decoded from a CMF object.
 */
data class JobSpec(
    val id: String,
    val version: Int?,
    val status: String?,
    val symptomCodes: List<String>,
    val slots: Map<String, SpecSlot>,
    val hypotheses: List<Hypothesis>,
    val posteriorHistory: List<PosteriorStep>,
    val rtq: Double?,
    val completenessPct: Int?,
    val route: String?,
    val routeConfidence: Double?,
    val serviceCode: String?,
    /** Style preferences, when declared. */
    val preferences: StylePreferences? = null,
    /** Job reference read from `job_ref`. */
    val jobRef: String? = null,
    /** Photos declared in this spec, deduplicated by mediaId. */
    val photos: List<SpecPhoto> = emptyList(),
    /** Household scope, when present. */
    val householdId: String? = null,
    /** Physical-home identity, distinct from household. */
    val homeId: String? = null,
    /** Canonical room identity, or null. */
    val roomId: String? = null,
    /** Room label, or null. */
    val roomLabel: String? = null,
    /** Location-gate state, or null. */
    val locationGate: JobLocationGate? = null,
    /** Public circle, when declared. */
    val publicCircle: PublicCircle? = null,
    /** Per-answer applicability entries of a reclassified spec, or null. */
    val answerApplicability: List<ReclassificationAnswerApplicability>? = null,
) {
    /**
     * Decoding lives here so that every JobSpec built from the wire goes through the same field
     * mapping.
     */
    companion object {
        /**
         * Only id goes through reqString; every other field uses a nullable or defaulting read.
         * Slot entries whose value is not an object are dropped, keeping their keys. Photos that
         * decode to null are removed before deduplication, and distinctBy keeps the first photo
         * for each mediaId. locationGate is decoded from the nested "state" field only when a
         * location_gate object exists, while publicCircle and answerApplicability are given the
         * whole object rather than a sub-object.
         */
        fun fromCmf(o: CmfObject): JobSpec = JobSpec(
            id = o.reqString("id"),
            version = o.int("version"),
            status = o.string("status"),
            symptomCodes = o.strings("symptom_codes"),
            slots = o.obj("slots")?.let { slotsObj ->
                slotsObj.names.mapNotNull { key ->
                    slotsObj.obj(key)?.let { key to SpecSlot.fromCmf(it) }
                }.toMap()
            }.orEmpty(),
            hypotheses = o.objects("hypotheses", Hypothesis::fromCmf),
            posteriorHistory = o.objects("posterior_history", PosteriorStep::fromCmf),
            rtq = o.double("rtq"),
            completenessPct = o.int("completeness_pct"),
            route = o.string("route"),
            routeConfidence = o.double("route_confidence"),
            serviceCode = o.string("service_code"),
            preferences = o.obj("preferences")?.let(StylePreferences::fromCmf),
            jobRef = JobRef.read(o.string("job_ref")),
            photos = o.objects("photos", SpecPhoto::fromCmf)
                .filterNotNull()
                .distinctBy { it.mediaId },
            householdId = o.string("household_id"),
            homeId = o.string("home_id"),
            roomId = o.string("room_id"),
            roomLabel = o.string("room_label"),
            locationGate = o.obj("location_gate")
                ?.let { JobLocationGate.fromWire(it.string("state")) },
            publicCircle = PublicCircle.fromCmf(o),
            answerApplicability = decodeAnswerApplicability(o),
        )
    }
}
