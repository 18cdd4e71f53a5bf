/*
 * Reads one party and baisa amount pair, as used in PaymentIntent.split.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class PaymentSplit(val party: String?, val baisa: Long?) {
    companion object {
        fun fromCmf(o: CmfObject) = PaymentSplit(o.string("party"), o.long("baisa"))
    }
}
