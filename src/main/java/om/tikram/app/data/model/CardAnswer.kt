/*
 * Converts one answer to a question ask between a CmfObject and a Kotlin value in both directions,
 * carrying chip and same-visit string lists, a raw CmfValue, a media id and two flags, with
 * questionAskId as the only required field.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfValue
import om.tikram.app.data.cmf.cmfObject

data class CardAnswer(
    val questionAskId: String,
    val chips: List<String>? = null,
    val value: CmfValue? = null,
    val mediaId: String? = null,
    val dontKnow: Boolean? = null,
    val notDone: Boolean? = null,
    val sameVisit: List<String>? = null,
) {
    /**
     * Writes each field under its snake_case key, using putStrings for the two list fields and put
     * for the rest.
     */
    fun toCmf(): CmfObject = cmfObject {
        put("question_ask_id", questionAskId)
        putStrings("chips", chips)
        put("value", value)
        put("media_id", mediaId)
        put("dont_know", dontKnow)
        put("not_done", notDone)
        putStrings("same_visit", sameVisit)
    }

    companion object {
        /**
         * Reverses toCmf, except that an empty chips or same_visit list is read back as null
         * rather than as an empty list.
         */
        fun fromCmf(card: CmfObject) = CardAnswer(
            questionAskId = card.reqString("question_ask_id"),
            chips = card.strings("chips").takeIf { it.isNotEmpty() },
            value = card.get("value"),
            mediaId = card.string("media_id"),
            dontKnow = card.bool("dont_know"),
            notDone = card.bool("not_done"),
            sameVisit = card.strings("same_visit").takeIf { it.isNotEmpty() },
        )
    }
}
