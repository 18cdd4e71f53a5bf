package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** Closeout evidence payload, one entry per shot in items. */
data class EvidenceIn(val items: List<EvidenceShotIn>) {
    /** Serializes as { items: [{ media_id, stage, asset_id, pair_key }] }. */
    fun toCmf(): CmfObject = cmfObject {
        // One nested object per shot, in items order; keys use the snake_case wire names.
        putList("items", items) { cmfObject {
            put("media_id", it.mediaId); put("stage", it.stage)
            put("asset_id", it.assetId); put("pair_key", it.pairKey)
        } }
    }
}
