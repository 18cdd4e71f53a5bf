/*
 * Reads a consent record from a CmfObject; kind is required, given falls back to false when
 * absent, and version and timestamp may stay null.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class Consent(val kind: String, val given: Boolean, val version: String?, val at: String?) {
    companion object {
        fun fromCmf(o: CmfObject) = Consent(
            kind = o.reqString("kind"),
            given = o.bool("given") ?: false,
            version = o.string("version"),
            at = o.string("at"),
        )
    }
}
