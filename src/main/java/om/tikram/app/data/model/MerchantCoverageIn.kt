/*
 * Builds the CmfObject for a coverage update, writing sorted zone and cell lists so input order
 * does not change the output.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfString
import om.tikram.app.data.cmf.cmfObject

data class MerchantCoverageIn(val zones: List<String>, val cells: List<String>, val pin: CoveragePin?) {
    fun toCmf(): CmfObject = cmfObject {
        putList("zones", zones.sorted()) { CmfString(it) }
        putList("cells", cells.sorted()) { CmfString(it) }
        // A null pin leaves the pin key out entirely.
        if (pin != null) obj("pin") { put("lat", pin.lat); put("lng", pin.lng) }
    }
}
