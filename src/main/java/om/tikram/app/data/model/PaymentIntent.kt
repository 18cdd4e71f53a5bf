/*
 * Holds a payment or escrow intent read from a CmfObject, with amounts in baisa. fromCmf maps each
 * snake_case key onto a field, and builds each split entry with PaymentSplit.fromCmf.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A payment or escrow intent. */
data class PaymentIntent(
    val id: String,
    val reference: String?,
    val purpose: String?,
    val status: String?,
    val authorisedBaisa: Long?,
    val capturedBaisa: Long?,
    val refundedBaisa: Long?,
    val holdUntilOn: String?,
    val split: List<PaymentSplit>,
    val psp: String?,
) {
    /**
     * True only when status is "released" or "refunded"; any other status, including null, counts
     * as unfinished.
     */
    val finished: Boolean
        get() = status == "released" || status == "refunded"

    companion object {
        /**
         * id is the one field read through reqString; the other keys fill nullable fields.
         */
        fun fromCmf(o: CmfObject) = PaymentIntent(
            id = o.reqString("id"),
            reference = o.string("reference"),
            purpose = o.string("purpose"),
            status = o.string("status"),
            authorisedBaisa = o.long("authorised_baisa"),
            capturedBaisa = o.long("captured_baisa"),
            refundedBaisa = o.long("refunded_baisa"),
            holdUntilOn = o.string("hold_until_on"),
            split = o.objects("split", PaymentSplit::fromCmf),
            psp = o.string("psp"),
        )
    }
}
