/*
 * Writes one consent choice out as a CmfObject under kind, given and version keys.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class ConsentIn(val kind: String, val given: Boolean, val version: String) {
    fun toCmf(): CmfObject = cmfObject {
        put("kind", kind); put("given", given); put("version", version)
    }
}
