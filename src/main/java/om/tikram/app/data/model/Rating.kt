package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * A single score on one target. `target` / `scale` / `stage` are kept as
 * opaque strings.
 */
data class Rating(
    val target: String?,
    val scale: String?,
    val score: Int?,
    val tags: List<String>,
    val stage: String?,
    val ratedAt: String?,
) {
    companion object {
        /**
         * Reads snake_case wire keys (`rated_at` becomes [ratedAt]). Every field except `tags` may
         * come back null.
         */
        fun fromCmf(cmf: CmfObject): Rating = Rating(
            target = cmf.string("target"),
            scale = cmf.string("scale"),
            score = cmf.int("score"),
            tags = cmf.strings("tags"),
            stage = cmf.string("stage"),
            ratedAt = cmf.string("rated_at"),
        )
    }
}
