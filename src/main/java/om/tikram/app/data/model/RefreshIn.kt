/*
 * Wraps a refresh token and writes it as a refresh_token CMF object.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class RefreshIn(val refreshToken: String) {
    fun toCmf(): CmfObject = cmfObject { put("refresh_token", refreshToken) }
}
