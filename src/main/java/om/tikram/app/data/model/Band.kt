/*
 * Holds two optional baisa amounts read from a CmfObject's p20_baisa and p80_baisa keys.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class Band(val p20Baisa: Long?, val p80Baisa: Long?) {
    companion object {
        fun fromCmf(o: CmfObject): Band = Band(o.long("p20_baisa"), o.long("p80_baisa"))
    }
}
