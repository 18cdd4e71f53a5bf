/*
 * Reads an amount_due CMF object into a value holding the job id, the priced lines, the fee, VAT,
 * total and authorised amounts, and the suggested tips, all in baisa.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** amount_due.{job_id,lines[],service_fee_baisa,vat_included_baisa,total_baisa,authorised_baisa,tip_suggestions_baisa}. */
data class AmountDue(
    val jobId: String?,
    val lines: List<Money>,
    val serviceFeeBaisa: Long?,
    val vatIncludedBaisa: Long?,
    val totalBaisa: Long?,
    val authorisedBaisa: Long?,
    val tipSuggestionsBaisa: List<Long>,
) {
    companion object {
        /**
         * Lines decode through Money.fromCmf and tip suggestions as a list of longs; the single
         * amounts are nullable longs.
         */
        fun fromCmf(o: CmfObject) = AmountDue(
            o.string("job_id"),
            o.objects("lines", Money::fromCmf),
            o.long("service_fee_baisa"),
            o.long("vat_included_baisa"),
            o.long("total_baisa"),
            o.long("authorised_baisa"),
            o.longs("tip_suggestions_baisa"),
        )
    }
}
