/*
 * Builds a monthly earnings record from a CMF object, converting each entry under items into an
 * EarningsItem.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A provider's earnings for a month, with per-item breakdown. Amounts are in baisa. */
data class ProEarnings(
    val month: String?, val jobs: Int?,
    val capturedBaisa: Long?, val commissionBaisa: Long?,
    val heldBaisa: Long?, val releasedBaisa: Long?, val frozenBaisa: Long?,
    val tipsBaisa: Long?, val items: List<EarningsItem>,
) {
    companion object {
        /**
         * Arguments are positional, so key order must track the constructor; swapping two long
         * keys would still compile but put amounts in the wrong fields.
         */
        fun fromCmf(o: CmfObject) = ProEarnings(
            o.string("month"), o.int("jobs"), o.long("captured_baisa"),
            o.long("commission_baisa"), o.long("held_baisa"), o.long("released_baisa"),
            o.long("frozen_baisa"), o.long("tips_baisa"),
            o.objects("items") { EarningsItem.fromCmf(it) },
        )
    }
}
