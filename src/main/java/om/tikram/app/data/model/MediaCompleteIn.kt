/*
 * Wraps a SHA-256 digest string in a CmfObject under the key sha256.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class MediaCompleteIn(val sha256: String) {
    fun toCmf(): CmfObject = cmfObject { put("sha256", sha256) }
}
