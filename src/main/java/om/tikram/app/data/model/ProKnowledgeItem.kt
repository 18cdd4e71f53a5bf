/*
 * Builds one learned entry from a CMF object: key, kind and used_in_matching go through required
 * getters, while every other field uses an optional getter and matches a constructor default of
 * null.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** One line in the provider's living-memory snapshot. */
data class ProKnowledgeItem(
    val key: String, val kind: String, val usedInMatching: Boolean,
    val zone: String? = null, val reason: String? = null, val count: Long? = null, val lastAt: String? = null,
    val paused: Boolean? = null, val pausedUntil: String? = null,
    val scoreBp: Long? = null, val answered: Long? = null, val missed: Long? = null, val halfLifeDays: Long? = null,
    val ratingAvg: Double? = null, val ratingCount: Long? = null, val jobsDone: Long? = null,
) {
    /**
     * The kind constants are for comparing against kind; fromCmf never checks the value against
     * them, so an unlisted kind string is kept as is.
     */
    companion object {
        const val KIND_DECLINED = "declined"
        const val KIND_RESPONSIVENESS = "responsiveness"
        const val KIND_RATING = "rating"
        const val KIND_TOO_FAR = "too_far"

        /**
         * Named arguments pair each snake_case key with its property, e.g. half_life_days to
         * halfLifeDays, so argument order is free.
         */
        fun fromCmf(value: CmfObject) = ProKnowledgeItem(
            key = value.reqString("key"),
            kind = value.reqString("kind"),
            usedInMatching = value.reqBool("used_in_matching"),
            zone = value.string("zone"), reason = value.string("reason"), count = value.long("count"), lastAt = value.string("last_at"),
            paused = value.bool("paused"), pausedUntil = value.string("paused_until"),
            scoreBp = value.long("score_bp"), answered = value.long("answered"), missed = value.long("missed"), halfLifeDays = value.long("half_life_days"),
            ratingAvg = value.double("rating_avg"), ratingCount = value.long("rating_count"), jobsDone = value.long("jobs_done"),
        )
    }
}
