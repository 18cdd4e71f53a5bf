package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A chip with a code and a display label; the label falls back to the code when absent. */
data class Chip(val code: String, val label: String) {
    companion object {
        /**
         * A missing label falls back to the code, so label is never null.
         */
        fun fromCmf(o: CmfObject): Chip =
            Chip(code = o.reqString("code"), label = o.string("label") ?: o.reqString("code"))
    }
}
