/*
 * One evidence shot: a media id and stage, plus optional asset and pair key.
 */
package om.tikram.app.data.model

data class EvidenceShotIn(val mediaId: String, val stage: String,
    val assetId: String? = null, val pairKey: String? = null) {
    /**
     * Known stage strings; the stage field accepts any string.
     */
    companion object { const val BEFORE = "before"; const val AFTER = "after"; const val FINDING = "finding" }
}
