package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * A [RatingIn] list plus an optional [privateNote] and [text].
 */
data class RatingsIn(
    val ratings: List<RatingIn>,
    val privateNote: String? = null,
    val text: String? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        // `ratings` is always sent.
        putList("ratings", ratings) { it.toCmf() }
        // Snake_case wire key. Both nullable fields are handed to `put` as they are.
        put("private_note", privateNote)
        put("text", text)
    }
}
