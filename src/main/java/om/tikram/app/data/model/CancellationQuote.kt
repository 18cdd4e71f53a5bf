/*
 * Reads a cancellation quote from a CmfObject in which every field stays nullable except allowed,
 * which falls back to false when that key yields null.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class CancellationQuote(
    val allowed: Boolean,
    val reason: String?,
    val stage: String?,
    val feeBaisa: Long?,
    val heldBaisa: Long?,
    val refundBaisa: Long?,
    val refundDays: Int?,
    val policyText: String?,
    val refundOrRelease: String?,
) {
    companion object {
        /**
         * Amounts under the _baisa keys are read as Long and refund_days as Int, so a quote whose
         * allowed value is absent or null comes out as not allowed while the other fields keep
         * their nulls.
         */
        fun fromCmf(o: CmfObject): CancellationQuote = CancellationQuote(
            allowed = o.bool("allowed") ?: false,
            reason = o.string("reason"),
            stage = o.string("stage"),
            feeBaisa = o.long("fee_baisa"),
            heldBaisa = o.long("held_baisa"),
            refundBaisa = o.long("refund_baisa"),
            refundDays = o.int("refund_days"),
            policyText = o.string("policy_text"),
            refundOrRelease = o.string("refund_or_release"),
        )
    }
}
