/*
 * Carries an optional cancellation reason code and writes it into a CmfObject under the
 * reason_code key.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class CancelJobIn(val reasonCode: String? = null) {
    fun toCmf(): CmfObject = cmfObject { put("reason_code", reasonCode) }

    companion object {
        /**
         * Known reason code strings; toCmf writes reasonCode without consulting this set.
         */
        val REASON_CODES = setOf(
            "changed_mind",
            "fixed_myself",
            "too_expensive",
            "found_other",
            "other",
        )
    }
}
