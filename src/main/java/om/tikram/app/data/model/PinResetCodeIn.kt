/*
 * Serializes a reset code into a CMF object under the key code.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.cmfObject

data class PinResetCodeIn(val code: String) {
    fun toCmf() = cmfObject {
        put("code", code)
    }
}
