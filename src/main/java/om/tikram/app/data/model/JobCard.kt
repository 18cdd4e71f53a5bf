package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * JobCard — the CMF job card detail the Pro sees when they open an
 * offer/assignment.
 *
 * Optional fields:
 *  - [jobRef] — the job reference, read through [JobRef].
 *  - [frozenReason] — the reason for a freeze; surfaced as a quiet label.
 *  - [directMethod] — the chosen payment delivery method code for a job.
 *  - [feeBaisa] / [owedBaisa] — the fee and the owed amount, in baisa.
 *  - [failureCode] — the failure code the disclaim flow routes on. `null`
 *    when the failure code is unspecified.
 *  - [diagnosisRule] — the diagnosis rule code. `null` before a rule has
 *    been set.
 *  - [diagnosisOutcome] — the outcome name once the diagnosis is finalized.
 *  - [diagnosisPendingOutcome] — the outcome name known without a rule.
 *
 * Trimmed text fields ([frozenReason], [directMethod], [failureCode],
 * [placeLabel]) become `null` when blank.
 */
data class JobCard(
    val jobId: String,
    val status: String?,
    val lang: String?,
    val title: String?,
    val window: Window?,
    val address: JobAddress?,
    val doorOpenerFirstName: String?,
    val doorOpenerLanguage: String?,
    val privacyIcons: List<String>,
    val checklist: List<String>,
    val preCallRequired: Boolean?,
    val preCallSatisfied: Boolean?,
    val paymentBlockKind: String?,
    val paymentBlockBaisa: Long?,
    val earningsBaisa: Long?,
    val jobRef: String? = null,
    val frozenReason: String? = null,
    val directMethod: String? = null,
    val feeBaisa: Long? = null,
    val owedBaisa: Long? = null,
    val failureCode: String? = null,
    val diagnosisRule: String? = null,
    val diagnosisOutcome: String? = null,
    val diagnosisPendingOutcome: String? = null,
    // Label of the place for the job.
    val placeLabel: String? = null,
    // The backend's job-done phase.
    val jobDonePhase: String? = null,
    // Payout hold from the job snapshot; `false` when absent.
    val payoutFrozen: Boolean = false,
    // Payment-safety freeze state, kept separate from [status] and [jobDonePhase].
    val pspFreezeState: String? = null,
    val proReplyDueAt: String? = null,
    val returnStartAt: String? = null,
) {
    /**
     * payout_frozen is the one flag that falls back to false when absent; the other booleans stay
     * null to keep "unknown" apart from "no".
     */
    companion object {
        /**
         * Only job_id is read with reqString; every other key is optional, so a sparse snapshot
         * still yields a card with null fields.
         */
        fun fromCmf(o: CmfObject): JobCard {
            // Each nested block is fetched once; when one is absent, every field read from it
            // becomes null, e.g. no pre_call leaves both preCallRequired and preCallSatisfied
            // null.
            val addr = o.obj("address")
            val door = o.obj("door_opener")
            val pre = o.obj("pre_call")
            val pay = o.obj("payment_block")
            // Only frozen_reason, direct_method, failure_code and place_label are trimmed and
            // blank-to-null; diagnosis and phase strings pass through untouched, so a blank value
            // there stays blank, not null.
            return JobCard(
                jobId = o.reqString("job_id"),
                status = o.string("status"),
                lang = o.string("lang"),
                title = o.string("title"),
                window = o.objOf("window", Window::fromCmf),
                address = addr?.let {
                    // A JobAddress is built only when the address object exists, so a missing
                    // block gives address = null rather than an address of nulls.
                    JobAddress(
                        lat = it.double("lat"),
                        lng = it.double("lng"),
                        landmark = it.string("landmark"),
                        wayNo = it.string("way_no"),
                        buildingNo = it.string("building_no"),
                        gatePhotoMediaId = it.string("gate_photo_media_id"),
                    )
                },
                doorOpenerFirstName = door?.string("first_name"),
                doorOpenerLanguage = door?.string("language"),
                privacyIcons = o.strings("privacy_icons"),
                checklist = o.strings("checklist"),
                preCallRequired = pre?.bool("required"),
                preCallSatisfied = pre?.bool("satisfied"),
                paymentBlockKind = pay?.string("kind"),
                paymentBlockBaisa = pay?.long("amount_baisa"),
                earningsBaisa = o.long("earnings_baisa"),
                jobRef = JobRef.read(o.string("job_ref")),
                frozenReason = o.string("frozen_reason")?.trim()?.ifEmpty { null },
                directMethod = o.string("direct_method")?.trim()?.ifEmpty { null },
                feeBaisa = o.long("fee_baisa"),
                owedBaisa = o.long("owed_baisa"),
                failureCode = o.string("failure_code")?.trim()?.ifEmpty { null },
                diagnosisRule = o.string("diagnosis_rule"),
                diagnosisOutcome = o.string("diagnosis_outcome"),
                diagnosisPendingOutcome = o.string("diagnosis_pending_outcome"),
                placeLabel = o.string("place_label")?.trim()?.ifEmpty { null },
                jobDonePhase = o.string("job_done_phase"),
                payoutFrozen = o.bool("payout_frozen") ?: false,
                pspFreezeState = o.string("psp_freeze_state"),
                proReplyDueAt = o.string("pro_reply_due_at"),
                returnStartAt = o.string("return_start_at"),
            )
        }
    }
}
