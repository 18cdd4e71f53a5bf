/*
 * Builds the CmfObject for a door-opener request, passing member_id, kind and contact_phone to put
 * unchanged, nulls included.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class DoorOpenerIn(
    val memberId: String? = null,
    val kind: String? = null,
    val contactPhone: String? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("member_id", memberId)
        put("kind", kind)
        put("contact_phone", contactPhone)
    }
}
