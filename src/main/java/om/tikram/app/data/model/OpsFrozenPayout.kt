/*
 * Holds one frozen payout row for ops, with money as Long baisa amounts, and builds it from a
 * CmfObject through fromCmf.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A frozen payout as listed for ops. */
data class OpsFrozenPayout(
    val paymentIntentId: String,
    val paymentReference: String,
    val jobReference: String?,
    val capturedBaisa: Long,
    val netBaisa: Long?,
    val frozenAt: String?,
    val frozenReason: String?,
    val holdUntilOn: String?,
    val jobRef: String? = null,
) {
    companion object {
        /**
         * Only payment_intent_id and payment_reference go through reqString. A missing
         * captured_baisa becomes 0L, while net_baisa stays null, so a null net means no value was
         * sent and a zero capture can also mean the key was absent.
         */
        fun fromCmf(o: CmfObject) = OpsFrozenPayout(
            paymentIntentId = o.reqString("payment_intent_id"),
            paymentReference = o.reqString("payment_reference"),
            jobReference = o.string("job_reference"),
            capturedBaisa = o.long("captured_baisa") ?: 0L,
            netBaisa = o.long("net_baisa"),
            frozenAt = o.string("frozen_at"),
            frozenReason = o.string("frozen_reason"),
            holdUntilOn = o.string("hold_until_on"),
            jobRef = o.string("job_ref"),
        )
    }
}
