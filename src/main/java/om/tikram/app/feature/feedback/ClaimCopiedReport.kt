/*
 * Claims an unsent report for the expected owner, or returns null when expected is null.
 */
package om.tikram.app.feature.feedback

internal suspend fun claimCopiedReport(
    center: FeedbackCenter,
    candidate: QueuedReport,
    expected: FeedbackOwner?,
): QueuedReport? = expected?.let { center.outbox.claimUnsent(candidate.id, it) }
