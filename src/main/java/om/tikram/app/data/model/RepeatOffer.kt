package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** One requested offer / repeat-followup must-respond item. A `followup_due` offer also shows a booked
 *  repeat job (`jobId` / `merchantName` / `technicianId` / `dueOn`). */
data class RepeatOffer(
    val id: String,
    val kind: String,
    val status: String,
    val sourceJobId: String?,
    val merchantId: String,
    val homeId: String,
    val category: String? = null,
    val trade: String? = null,
    val dueOn: String? = null,
    val jobId: String? = null,
    val merchantName: String? = null,
    val technicianId: String? = null,
    /** `followup_due`: the seller's optional booking note. */
    val note: String? = null,
) {
    companion object {
        /**
         * The first six arguments are positional and must keep the constructor's order. The five
         * `reqString` fields are required; the rest are optional.
         */
        fun fromCmf(o: CmfObject): RepeatOffer = RepeatOffer(
            o.reqString("id"),
            o.reqString("kind"),
            o.reqString("status"),
            // An absent `source_job_id` parses as null.
            o.string("source_job_id"),
            o.reqString("merchant_id"),
            o.reqString("home_id"),
            category = o.string("category"),
            trade = o.string("trade"),
            dueOn = o.string("due_on"),
            jobId = o.string("job_id"),
            merchantName = o.string("merchant_name"),
            technicianId = o.string("technician_id"),
            note = o.string("note"),
        )
    }
}
