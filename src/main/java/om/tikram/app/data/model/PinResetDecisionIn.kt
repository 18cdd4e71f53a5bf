/*
 * Encodes an approval choice as CMF, sending the string approve or deny.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.cmfObject

data class PinResetDecisionIn(val approve: Boolean) {
    fun toCmf() = cmfObject {
        put("decision", if (approve) "approve" else "deny")
    }
}
