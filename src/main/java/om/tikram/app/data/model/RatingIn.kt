package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * One rating entry in [RatingsIn]: a score on [target], with an optional
 * [scale] and [tags].
 */
data class RatingIn(
    val target: String,
    val score: Int,
    val scale: String? = null,
    val tags: List<String>? = null,
) {
    /**
     * Keys match those [Rating.fromCmf] reads, but `stage` and `rated_at` are never sent.
     */
    fun toCmf(): CmfObject = cmfObject {
        put("target", target)
        put("scale", scale)
        put("score", score)
        putStrings("tags", tags)
    }
}
