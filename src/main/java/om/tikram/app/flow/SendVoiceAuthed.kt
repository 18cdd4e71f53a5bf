/*
 * Finishes an accepted voice send: under withAuthGeneration it checks currentness, awaits the
 * turn, checks again and records the job spec id; finish then always runs to clear the pending
 * action.
 */
package om.tikram.app.flow

import java.util.concurrent.CancellationException
import om.tikram.app.data.model.MessageAccepted

internal suspend fun sendVoiceAuthed(
  m: FlowModel, expectedGeneration: Long, actionId: Long?, accepted: MessageAccepted, expectedOwner: String,
  expectedContextKey: String, expectedContextVersion: Long, expectedAskSendEpoch: Long,
  expectedDescribeVoice: Boolean, expectedDescribeVoiceEpoch: Long,
) {
  // Clear this turn's pending action, then bump the spec version if the send is still current.
  val finish = {
    actionId?.let { m.finishTurnPendingAction(it) }
    if (isCurrent(m, expectedOwner, expectedGeneration, expectedContextKey, expectedContextVersion, expectedAskSendEpoch, expectedDescribeVoice, expectedDescribeVoiceEpoch)) m.specVersion += 1
  }
  try {
    m.backend.ask.withAuthGeneration(expectedGeneration) {
      requireCurrent(
        m, expectedOwner, expectedGeneration, expectedContextKey, expectedContextVersion,
        expectedAskSendEpoch, expectedDescribeVoice, expectedDescribeVoiceEpoch,
      )
      // A null turnId skips the await, leaving done null and specId unchanged.
      val done = accepted.turnId?.let { m.backend.ask.awaitTurn(it) }
      // Re-checked because the model may have moved on while suspended in the await.
      requireCurrent(
        m, expectedOwner, expectedGeneration, expectedContextKey, expectedContextVersion,
        expectedAskSendEpoch, expectedDescribeVoice, expectedDescribeVoiceEpoch,
      )
      // A null jobSpecId also leaves specId as it was.
      done?.jobSpecId?.let { m.specId = it }
    }
  } catch (e: Exception) {
    // Cancellation propagates; other failures are swallowed.
    if (e is CancellationException) throw e
  } finally {
    // In finally, so the pending action clears even on cancellation or a swallowed failure.
    finish()
  }
}
