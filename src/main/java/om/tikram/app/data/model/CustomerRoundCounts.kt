/*
 * Parses the counts object of a customer-owner round into four Long tallies. Each value is read as
 * a required integer and then checked by nonNegative, so the type only exists once all four keys
 * have passed.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfSchemaException

/**
 * Customer-owner round counts. Non-negative int64 validated on parse.
 */
data class CustomerRoundCounts(
    val asked: Long,
    val viewed: Long,
    val offersReceived: Long,
    val waiting: Long,
) {
    companion object {
        /**
         * Each field is looked up by its snake_case key, and that same key is passed to
         * nonNegative as the label, so a failure names the field that broke it.
         */
        @Throws(CmfSchemaException::class)
        fun fromCmf(o: CmfObject): CustomerRoundCounts =
            CustomerRoundCounts(
                asked = o.reqLong("asked").nonNegative("asked"),
                viewed = o.reqLong("viewed").nonNegative("viewed"),
                offersReceived = o.reqLong("offers_received").nonNegative("offers_received"),
                waiting = o.reqLong("waiting").nonNegative("waiting"),
            )
    }
}
