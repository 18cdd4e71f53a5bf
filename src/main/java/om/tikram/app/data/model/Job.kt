/*
 * Holds one job's detail as read from the wire and turns a CmfObject into it through fromCmf,
 * which maps snake_case keys onto the camelCase fields. Nested parts such as the window,
 * technician, price and arrival are built by their own fromCmf when their key is present. Optional
 * text is trimmed and blank values become null, and some numbers are filtered or given fallbacks
 * while reading. The two derived flags check stored values against fixed literals each time they
 * are read.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/* -------------------------------- Job detail -------------------------------- */

data class Job(
    val id: String,
    val reference: String?,
    val code: String?,
    val status: String?,
    val pearl: String?,
    val mode: String?,
    val title: String?,
    val homeId: String?,
    val window: Window?,
    val merchantName: String?,
    val technician: TechnicianCard?,
    val doorOpenerName: String?,
    val price: JobPrice?,
    val paymentStatus: String?,
    val paymentIntentId: String?,
    val inviteRoundId: String?,
    val warrantyUntil: String?,
    val actions: List<String>,
    val arrival: ArrivalVerification? = null,
    val category: String? = null,
    val brief: String? = null,
    val offerCount: Int? = null,
    val jobRef: String? = null,
    // Meeting point; `"pin"` marks an at-once pin.
    val place: String? = null,
    val frozenReason: String? = null,
    // Null when absent or not positive.
    val guaranteeDays: Int? = null,
    val directMethod: String? = null,
    val directDetail: String? = null,
    val diagnosisRule: String? = null,
    val visitFeeBaisa: Long? = null,
    /** Falls back to [visitFeeBaisa] when absent or not positive. */
    val visitTotalBaisa: Long? = null,
    val jobDonePhase: String? = null,
    val pspFreezeState: String? = null,
    val jobDoneNotice: String? = null,
    val jobDoneNoticeAt: String? = null,
    val checkDueAt: String? = null,
    val finalDueAt: String? = null,
    val proReplyDueAt: String? = null,
    val returnStartAt: String? = null,
    val returnEndAt: String? = null,
    val problemKind: String? = null,
    val payoutFrozen: Boolean = false,
    val jobDoneResolution: String? = null,
    val publicCircle: PublicCircle? = null,
) {
    /** `true` when the arrival check came back as the expected technician. */
    val arrivalVerified: Boolean
        get() = arrival?.result == "its_him"

    /** `true` when the meeting point is an at-once pin. */
    val atOncePin: Boolean
        get() = place == "pin"

    /**
     * Holds the pin marker and the parser, so callers need no instance to build a Job.
     */
    companion object {
        /**
         * atOncePin and the place field's comment use the same "pin" literal, so changing this
         * value means changing that check too.
         */
        const val PLACE_PIN = "pin"

        /**
         * Only id is read with reqString, and each other scalar uses an optional getter, so a
         * missing key gives null, or false for payoutFrozen. brief, frozenReason, directMethod and
         * directDetail are trimmed, so "  " becomes null. guaranteeDays keeps only values above
         * zero. For visitTotalBaisa, a total of 0 with a fee of 1500 gives 1500, and a total of
         * 2500 gives 2500; the fallback fee is not checked for being positive. The door_opener
         * object is reduced to its name. publicCircle is read from the whole object o, not from a
         * nested key.
         */
        fun fromCmf(o: CmfObject): Job = Job(
            id = o.reqString("id"),
            reference = o.string("reference"),
            code = o.string("code"),
            status = o.string("status"),
            pearl = o.string("pearl"),
            mode = o.string("mode"),
            title = o.string("title"),
            homeId = o.string("home_id"),
            window = o.objOf("window") { Window.fromCmf(it) },
            merchantName = o.string("merchant_name"),
            technician = o.objOf("technician") { TechnicianCard.fromCmf(it) },
            // Wire calls it `door_opener`; only its name is kept.
            doorOpenerName = o.obj("door_opener")?.string("name"),
            price = o.objOf("price") { JobPrice.fromCmf(it) },
            paymentStatus = o.string("payment_status"),
            paymentIntentId = o.string("payment_intent_id"),
            inviteRoundId = o.string("invite_round_id"),
            warrantyUntil = o.string("warranty_until"),
            actions = o.strings("actions"),
            arrival = o.objOf("arrival") { ArrivalVerification.fromCmf(it) },
            category = o.string("category"),
            brief = o.string("brief")?.trim()?.takeIf { it.isNotEmpty() },
            offerCount = o.int_("offer_count"),
            jobRef = JobRef.read(o.string("job_ref")),
            place = o.string("place"),
            frozenReason = o.string("frozen_reason")?.trim()?.takeIf { it.isNotEmpty() },
            guaranteeDays = o.int_("guarantee_days")?.takeIf { it > 0 },
            // Blank → null.
            directMethod = o.string("direct_method")?.trim()?.takeIf { it.isNotEmpty() },
            directDetail = o.string("direct_detail")?.trim()?.takeIf { it.isNotEmpty() },
            diagnosisRule = o.string("diagnosis_rule"),
            visitFeeBaisa = o.long_("visit_fee_baisa"),
            visitTotalBaisa = o.long_("visit_total_baisa")?.takeIf { it > 0L }
                ?: o.long_("visit_fee_baisa"),
            jobDonePhase = o.string("job_done_phase"),
            pspFreezeState = o.string("psp_freeze_state"),
            jobDoneNotice = o.string("job_done_notice"),
            jobDoneNoticeAt = o.string("job_done_notice_at"),
            checkDueAt = o.string("check_due_at"),
            finalDueAt = o.string("final_due_at"),
            proReplyDueAt = o.string("pro_reply_due_at"),
            returnStartAt = o.string("return_start_at"),
            returnEndAt = o.string("return_end_at"),
            problemKind = o.string("problem_kind"),
            payoutFrozen = o.bool("payout_frozen") ?: false,
            jobDoneResolution = o.string("job_done_resolution"),
            publicCircle = PublicCircle.fromCmf(o),
        )
    }
}
