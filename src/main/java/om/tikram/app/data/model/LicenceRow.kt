/*
 * Pairs a trade with its licence statement and converts it both ways with CmfObject, using the
 * same trade and statement keys each direction.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** One trade and its licence statement. */
data class LicenceRow(val trade: String, val statement: String) {
    fun toCmf(): CmfObject = cmfObject {
        put("trade", trade)
        put("statement", statement)
    }

    companion object {
        fun fromCmf(o: CmfObject) = LicenceRow(
            trade = o.reqString("trade"),
            statement = o.reqString("statement"),
        )
    }
}
