/*
 * Finds the pending report matching both ids that has status "gave_up".
 */
package om.tikram.app.feature.feedback

internal fun findGaveUpReport(center: FeedbackCenter, stuckId: String?, reportOwnerId: String?): QueuedReport? {
    return center.outbox.pending().firstOrNull {
        // With ==, a null stuckId or reportOwnerId matches only a null field.
        it.id == stuckId && it.owner == reportOwnerId && it.status == "gave_up"
    }
}
