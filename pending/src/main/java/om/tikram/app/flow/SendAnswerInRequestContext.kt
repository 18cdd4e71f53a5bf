/*
 * Sends one card answer inside the request context for the pending scope: it resolves the ask
 * thread, uploads an optional photo, records the pending send, posts the answer, then waits for
 * the answer's turn and settles it. The Ref parameters are outputs shared with the caller and
 * carry the thread, final body, active card, cross-kind flag, canonical check id and late-settle
 * data.
 */
package om.tikram.app.flow

import java.io.IOException
import kotlin.jvm.internal.Ref
import om.tikram.app.data.model.CardAnswer
import om.tikram.app.media.Attachment

private suspend fun FlowModel.sendAnswerInRequestContext(
  scope: PendingSend.Scope,
  thread: Ref.ObjectRef<String?>,
  photo: Attachment?,
  body: Ref.ObjectRef<CardAnswer>,
  answer: CardAnswer,
  optimistic: OptimisticCardAnswer?,
  clientMessageId: String,
  activeCard: Ref.ObjectRef<PendingSend.Card?>,
  questionId: String,
  crossKindAccepted: Ref.BooleanRef,
  canonicalCheckId: Ref.ObjectRef<String?>,
  lateRow: Ref.ObjectRef<String?>,
  lateSettle: Ref.ObjectRef<((String) -> Unit)?>,
  pendingAction: Long,
) =
  backend.ask.withRequestContext(scope.contextKey) {
    requirePendingScope(scope)
    // Reuses the model's own threadId when it is set; otherwise it requests a thread and passes a
    // check that the scope is still current.
    val resolvedThread = threadId ?: requestThread(isCurrent = { pendingScopeIsCurrent(scope) })
    // The scope is checked again after each suspending call: the thread request, the upload and
    // the answer post.
    requirePendingScope(scope)
    val threadId = resolvedThread ?: throw IOException("Ask thread is not available")
    thread.element = threadId
    // Home of the request thread, passed along with the uploaded photo.
    val homeId = requestThreadHomeId
    val format =
      photo?.let {
        uploadMedia(it, purpose = "message", homeId = homeId).also {
          requirePendingScope(scope)
        }
      }
    // Without a photo, body keeps whatever value the caller put in it; with one, the uploaded
    // media id is copied onto the answer.
    if (format != null) body.element = answer.copy(mediaId = format.id)
    // Attach the optimistic row to its thread.
    if (optimistic != null)
      updateOptimisticCardAnswer(clientMessageId) { it.copy(threadId = threadId) }
    activeCard.element =
      PendingSend.Card(
        threadId = threadId,
        answer = body.element,
        questionId = questionId,
        clientMessageId = clientMessageId,
        scope = scope,
      )
    // Record the pending send before posting the answer.
    pendingSend = activeCard.element
    val accepted = backend.ask.answerCard(threadId, body.element, clientMessageId)
    requirePendingScope(scope)
    // This uses the card from before canonicalCardAnswer runs, so it compares what was sent with
    // what the backend accepted.
    crossKindAccepted.element = acceptedOtherAnswerKind(activeCard.element!!, accepted)
    activeCard.element =
      canonicalCardAnswer(
          activeCard.element
            ?: PendingSend.Card(threadId, body.element, questionId, clientMessageId, scope),
          accepted,
        )
    if (crossKindAccepted.element) {
      // Track the canonical message until its check finishes.
      canonicalCheckId.element = accepted.message?.clientMessageId
    }
    // Only an answer that did not hold the conversation may time out while waiting.
    val acceptedHeldConversation = acceptedHeldGasNo(questionId, threadId, accepted.message)
    // lateRow names the row to settle: the canonical message's id after a cross-kind accept,
    // otherwise this send's own id.
    val settledCard = activeCard.element!!
    // Settle the answer once its turn resolves.
    lateRow.element =
      if (crossKindAccepted.element) canonicalCheckId.element else settledCard.clientMessageId
    // The closure is kept in the caller's ref, so it can run outside this block. It clears
    // pendingSend only while pendingSend still holds this card.
    lateSettle.element = { turnSpecId: String ->
      if (crossKindAccepted.element) {
        finishCanonicalAnswerCheck(canonicalCheckId.element, retryEditor = false)
      }
      updateOptimisticCardAnswer(settledCard.clientMessageId) {
        it.copy(isPending = false, isFailed = false)
      }
      if ((pendingSend as? PendingSend.Card)?.clientMessageId == settledCard.clientMessageId)
        pendingSend = null
      completeDescribeRecoveryAfterAnswer(questionId, threadId, turnSpecId, accepted.message)
    }
    val turn =
      awaitTurn(
        accepted.turnId,
        isCurrent = { pendingScopeIsCurrent(scope) },
        timeoutMillis = pendingAction,
        allowTimeout = !acceptedHeldConversation,
      )
    // The answer is settled here only if the scope is still current; otherwise the settle step
    // stays in lateSettle.
    if (pendingScopeIsCurrent(scope)) lateSettle.element!!.invoke(turn)
  }
