/*
 * Looks up an unowned report for an explicit send, using the hidden id the state holds.
 */
package om.tikram.app.feature.feedback

import androidx.compose.runtime.MutableState

internal fun unownedForExplicitSend(
    center: FeedbackCenter,
    owner: String,
    hiddenUnownedId: MutableState<String>,
): QueuedReport? = center.outbox.unownedForExplicitSend(owner, hiddenUnownedId.value)
