/*
 * Builds an immutable lead view from a CMF object and works out whether the lead is finished.
 * fromCmf reads each field by key: lists come back from the object's helpers, negative countdowns
 * become null, and same-visit entries are deduplicated. The finished property then checks status
 * and answerState against the three private sets at the end of the file, and shownJobRef depends
 * on jobId being set.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * closesInS only counts from the moment in closesReceivedElapsedRealtimeMs, which stays null
 * unless the caller passed a receipt time to fromCmf.
 */
data class LeadView(
    val invitationId: String,
    val status: String?,
    val mode: String?,
    val title: String?,
    val lang: String?,
    val summary: List<String>,
    val facts: List<LeadFact>,
    val hypotheses: List<Hypothesis>,
    val distanceKmRounded: Double?,
    val driveMinEstimate: Int?,
    val propertyType: String?,
    val windows: List<Window>,
    val accessNotes: List<String>,
    val photos: List<String>,
    val transcripts: List<String> = emptyList(),
    val priceBaisa: Long?,
    val earningsBaisa: Long?,
    val band: Band?,
    val specCompletenessPct: Int?,
    val respondBy: String?,
    val bring: List<String>,
    val jobId: String?,
    val jobType: String? = null,
    val hazard: String? = null,
    val danger: String? = null,
    val jobRef: String? = null,
    val licenceTrades: List<String> = emptyList(),
    val closesInS: Long? = null,
    val closesReceivedElapsedRealtimeMs: Long? = null,
    val ownOffer: LeadOwnOffer? = null,
    val directMethods: List<String> = emptyList(),
    val commissionBp: Int? = null,
    val feeBaisa: Long? = null,
    val needsCard: Boolean = false,
    val answerState: String? = null,
    val rejectReason: String? = null,
    val publicCircle: PublicCircle? = null,
    val proSummary: String? = null,
    val sameVisit: List<LeadSameVisit> = emptyList(),
) {
    /**
     * A finished status always wins, and a closed answer state only counts when the status is not
     * live. For example, status "quoted" with answerState "closed" is not finished, while status
     * null with answerState "missed" is finished, because null is in none of the sets.
     */
    val finished: Boolean
        get() = status in finishedStates ||
            (answerState in closedAnswerStates && status !in liveKnowledgeStates)

    /** The job reference is shown only once a job id is present. */
    fun shownJobRef(): String? =
        if (jobId.isNullOrBlank()) null else JobRef.read(jobRef)

    companion object {
        // Every field is read directly from o, and only invitation_id goes through reqString. The
        // optional receivedElapsedRealtimeMs is stored as it is, to anchor the countdown.
        fun fromCmf(o: CmfObject, receivedElapsedRealtimeMs: Long? = null): LeadView {
            // Negative countdowns are dropped.
            val closesInS = o.long_("closes_in_s")
                ?.takeIf { it >= 0 }
            return LeadView(
                invitationId = o.reqString("invitation_id"),
                status = o.string("status"),
                mode = o.string("mode"),
                title = o.string("title"),
                lang = o.string("lang"),
                summary = o.strings("summary"),
                facts = o.objects("facts") {
                    // Any of text, source or confidence may be null when its key is absent.
                    LeadFact(it.string("text"), it.string("source"), it.double_("confidence"))
                },
                hypotheses = o.objects("hypotheses") { Hypothesis.fromCmf(it) },
                distanceKmRounded = o.double_("distance_km_rounded"),
                driveMinEstimate = o.int_("drive_min_estimate"),
                propertyType = o.string("property_type"),
                windows = o.objects("windows") { Window.fromCmf(it) },
                accessNotes = o.strings("access_notes"),
                photos = o.strings("photos"),
                transcripts = o.strings("transcripts"),
                priceBaisa = o.long_("price_baisa"),
                earningsBaisa = o.long_("earnings_baisa"),
                band = o.objOf("band") { Band.fromCmf(it) },
                specCompletenessPct = o.int_("spec_completeness_pct"),
                respondBy = o.string("respond_by"),
                bring = o.strings("bring"),
                jobId = o.string("job_id"),
                jobType = o.string("job_type"),
                hazard = o.string("hazard"),
                danger = o.string("danger"),
                jobRef = JobRef.read(o.string("job_ref")),
                licenceTrades = o.strings("licence_trades"),
                closesInS = closesInS,
                closesReceivedElapsedRealtimeMs = receivedElapsedRealtimeMs,
                ownOffer = o.objOf("offer") { LeadOwnOffer.fromCmf(it) },
                directMethods = o.strings("direct_methods"),
                commissionBp = o.int_("commission_bp"),
                feeBaisa = o.long_("fee_baisa"),
                needsCard = o.bool("needs_card") == true,
                answerState = o.string("answer_state"),
                rejectReason = o.string("reject_reason"),
                publicCircle = PublicCircle.fromCmf(o),
                proSummary = o.string("pro_summary"),
                // At most two distinct same-visit entries.
                sameVisit = o.objects("same_visit") { LeadSameVisit.fromCmf(it) }
                    .filterNotNull()
                    .distinctBy { it.id }.take(2),
            )
        }
    }
}

/**
 * Any one of these statuses makes finished true, whatever the answer state.
 */
private val finishedStates = setOf(
    "revealed", "not_selected", "expired", "rejected", "closed",
)

/**
 * These answer states end the lead only while the status is outside liveKnowledgeStates.
 */
private val closedAnswerStates = setOf("missed", "closed")

/**
 * These statuses keep a lead open even when its answer state is "missed" or "closed".
 */
private val liveKnowledgeStates = setOf("accepted", "quoted", "awarded")
