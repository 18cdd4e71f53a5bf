/*
 * Reads an evidence record from a CmfObject, copying the string lookups for media_id, stage and
 * pair_key unchanged into nullable fields.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class Evidence(
    val mediaId: String?,
    val stage: String?,
    val pairKey: String?,
) {
    companion object {
        fun fromCmf(o: CmfObject): Evidence = Evidence(
            mediaId = o.string("media_id"),
            stage = o.string("stage"),
            pairKey = o.string("pair_key"),
        )
    }
}
