/*
 * Assigns reports queued before sign-in to the owner and returns their count.
 */
package om.tikram.app.feature.feedback

internal suspend fun claimSubmittedBeforeSignIn(center: FeedbackCenter, owner: FeedbackOwner): Int =
    center.outbox.claimSubmittedBeforeSignIn(owner)
