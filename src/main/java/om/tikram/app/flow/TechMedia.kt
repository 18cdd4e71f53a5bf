package om.tikram.app.flow

import om.tikram.app.data.model.ChangeOrderIn
import om.tikram.app.data.model.EvidenceIn

/**
 * The photo vocabulary, in one place.
 *
 * The stage values ride straight onto the wire in [om.tikram.app.data.model.EvidenceIn]; defining
 * them once keeps the capture surface and the change-order surface from drifting into two
 * spellings of the same thing.
 */
object TechMedia {
    /**
     * These spellings go onto the wire unchanged in visitPhotoEvidence, so renaming one changes
     * what the server receives.
     */
    const val STAGE_BEFORE = "before"
    /**
     * In visit evidence, before and after sit in the second field while both shots share the
     * VISIT_PAIR stage.
     */
    const val STAGE_AFTER = "after"

    /** Evidence attached to a change order. */
    const val STAGE_CHANGE = "change_order"

    /** The stage both visit photos are filed under; same value as the top-level [VISIT_PAIR]. */
    const val VISIT_PAIR = "visit"

    /**
     * The completion evidence body: both visit photos in the visit pair.
     */
    fun visitEvidence(beforeId: String, afterId: String): EvidenceIn = visitPhotoEvidence(beforeId, afterId)

    /**
     * The wire body for a change order, with no note. A thin delegate to [changeOrderBody].
     */
    fun changeOrder(
        clientCoId: String,
        title: String,
        mediaIds: List<String>,
        selectedCodes: List<String>,
    ): ChangeOrderIn = changeOrderBody(clientCoId, title, "", selectedCodes, mediaIds)
}
