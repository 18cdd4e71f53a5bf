/*
 * Reads an optional step string and the doubles list p from a CmfObject.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class PosteriorStep(val step: String?, val p: List<Double>) {
    companion object {
        fun fromCmf(o: CmfObject) = PosteriorStep(o.string("step"), o.doubles("p"))
    }
}
