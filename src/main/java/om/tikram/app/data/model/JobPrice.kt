/*
 * Holds one job's four price amounts in baisa, each nullable, and builds them from a CmfObject by
 * reading matching snake_case keys.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** Price snapshot for one job. */
data class JobPrice(
    val bookedBaisa: Long?,
    val approvedBaisa: Long?,
    val serviceFeeBaisa: Long?,
    val amountDueBaisa: Long?,
) {
    companion object {
        /**
         * Copies each key's value straight into its field; no totals are computed or cross-checked
         * here.
         */
        fun fromCmf(o: CmfObject) = JobPrice(
            bookedBaisa = o.long("booked_baisa"),
            approvedBaisa = o.long("approved_baisa"),
            serviceFeeBaisa = o.long("service_fee_baisa"),
            amountDueBaisa = o.long("amount_due_baisa"),
        )
    }
}
