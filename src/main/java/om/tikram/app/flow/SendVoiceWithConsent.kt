/*
 * Sends a recorded voice message through one of three backend calls, bracketed by requireCurrent
 * checks, and returns the acceptance. A held describe request takes the describe path first;
 * otherwise a non-null answerQuestionId takes the question path; otherwise a plain voice send.
 */
package om.tikram.app.flow

import kotlin.jvm.internal.Ref
import om.tikram.app.data.model.AskRequest
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.data.model.MessageIn

/** Check currentness immediately before the send command dispatch. */
internal suspend fun sendVoiceWithConsent(
  heldDescribeRequest: Boolean, m: FlowModel, requestThreadId: Ref.ObjectRef<String>, clientMessageId: String, transcript: String,
  media: Media, answerQuestionId: String?, mediaOpts: AskRequest?, expectedOwner: String, expectedGeneration: Long,
  expectedContextKey: String, expectedContextVersion: Long, expectedAskSendEpoch: Long,
  expectedDescribeVoiceEpoch: Long,
): MessageAccepted {
  // heldDescribeRequest fills the describe-voice slot, so the expected describe state matches the
  // chosen path.
  requireCurrent(
    m, expectedOwner, expectedGeneration, expectedContextKey, expectedContextVersion,
    expectedAskSendEpoch, heldDescribeRequest, expectedDescribeVoiceEpoch,
  )
  val accepted =
    if (heldDescribeRequest) {
      // Only this path trims and drops blank text: "  hi " sends "hi", "   " sends null; it also
      // sets holdTurn.
      m.backend.ask.sendDescribeMessage(
        requestThreadId.element,
        MessageIn(
          clientMessageId = clientMessageId,
          text = transcript.trim().takeIf { it.isNotBlank() },
          kind = "voice",
          mediaIds = listOf(media.id),
          holdTurn = true,
        ),
      )
    } else if (answerQuestionId != null) {
      // The raw transcript and mediaOpts pass through unchanged here and below.
      m.backend.ask.sendQuestionVoice(requestThreadId.element, answerQuestionId, media.id, transcript, clientMessageId, mediaOpts)
    } else {
      m.backend.ask.sendVoice(requestThreadId.element, media.id, transcript, clientMessageId, mediaOpts)
    }
  // Re-checked after the send, since state may change while suspended.
  requireCurrent(
    m, expectedOwner, expectedGeneration, expectedContextKey, expectedContextVersion,
    expectedAskSendEpoch, heldDescribeRequest, expectedDescribeVoiceEpoch,
  )
  return accepted
}
