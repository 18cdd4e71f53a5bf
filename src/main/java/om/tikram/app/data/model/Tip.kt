/*
 * Reads a tip from a CMF object: id goes through reqString and is non-null, while amount in baisa,
 * technician and status are optional.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class Tip(
    val id: String,
    val amountBaisa: Long?,
    val technician: String?,
    val status: String?,
) {
    companion object {
        fun fromCmf(o: CmfObject) = Tip(
            id = o.reqString("id"),
            amountBaisa = o.long("amount_baisa"),
            technician = o.string("technician"),
            status = o.string("status"),
        )
    }
}
