package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * A change order as read from CMF. `finding` arrives as a nested object
 * (`{title, facts:[…]}`), amounts are in baisa and `decided_at` is kept as the
 * raw string.
 */
data class ChangeOrder(
    val id: String,
    val jobId: String?,
    val reference: String?,
    val version: Int,
    val status: String?,
    /** Diagnosis headline (`finding.title`). */
    val findingTitle: String?,
    /** Facts listed under the finding. */
    val findingFacts: List<FindingFact>,
    val lines: List<PriceBookLine>,
    val amountBaisa: Long?,
    /** Diagnosis fee credited toward the repair. */
    val diagnosisCreditBaisa: Long?,
    /** Rule the diagnosis fee follows, as sent in `diagnosis_rule`; null when not stated. */
    val diagnosisRule: String? = null,
    /** Diagnostic-visit fee in baisa. */
    val visitFeeBaisa: Long? = null,
    val newJobTotalBaisa: Long?,
    val newAmountDueBaisa: Long?,
    val warrantyDays: Int?,
    val decidedAt: String?,
) {
    /** True while the change order waits on the customer (status `awaiting_customer` or `proposed`). */
    val awaitingCustomer: Boolean get() = status == "awaiting_customer" || status == "proposed"

    /** De-duplicated, non-blank media ids cited by the finding facts, in first-seen order. */
    val photoMediaIds: List<String> get() = findingFacts.mapNotNull { it.mediaId }.filter { it.isNotBlank() }.distinct()

    companion object {
        // Each amount stays null when its key is missing. None is computed from the others here,
        // so newJobTotalBaisa and newAmountDueBaisa are taken exactly as sent.
        fun fromCmf(o: CmfObject): ChangeOrder {
            // When `finding` is absent, findingTitle is null and findingFacts is an empty list, so
            // callers never see a null fact list.
            val finding = o.obj("finding")
            // A missing `version` becomes 1, so a decision built from this order always has a
            // version to echo back.
            return ChangeOrder(
                id = o.reqString("id"),
                jobId = o.string("job_id"),
                reference = o.string("reference"),
                version = o.int_("version") ?: 1,
                status = o.string("status"),
                findingTitle = finding?.string("title"),
                findingFacts = finding?.objects("facts") { f ->
                    FindingFact(f.string("text"), f.double_("confidence"), f.string("media_id"))
                } ?: emptyList(),
                lines = o.objects("lines") { PriceBookLine.fromCmf(it) },
                amountBaisa = o.long_("amount_baisa"),
                diagnosisCreditBaisa = o.long_("diagnosis_credit_baisa"),
                diagnosisRule = o.string("diagnosis_rule"),
                visitFeeBaisa = o.long_("visit_fee_baisa"),
                newJobTotalBaisa = o.long_("new_job_total_baisa"),
                newAmountDueBaisa = o.long_("new_amount_due_baisa"),
                warrantyDays = o.int_("warranty_days"),
                decidedAt = o.string("decided_at"),
            )
        }
    }
}
