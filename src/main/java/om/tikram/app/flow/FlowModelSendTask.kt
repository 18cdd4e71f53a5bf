/*
 * Runs one send of an ask through FlowModel: it gets a thread, uploads the attachments not yet
 * uploaded, posts the request and then waits for the turn named in the receipt. The thread, media
 * ids and accepted flag live in shared Ref holders, so a later run resumes from what an earlier
 * one stored. Before and after each suspending step it checks that the send epoch and ask identity
 * are still current, and quietly returns if not.
 */
package om.tikram.app.flow

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import om.tikram.app.data.model.AskRequest
import om.tikram.app.media.Attachment

// Uploads the pending attachments of an ask, posts the request and waits for its turn.
internal class FlowModelSendTask(
    private val model: FlowModel,
    private val thread: Ref.ObjectRef<String?>,
    private val mediaIds: Ref.ObjectRef<List<String>>,
    private val shots: List<Attachment>,
    private val words: String,
    private val clientMessageId: String,
    private val request: AskRequest,
    private val askIdentity: String,
    private val lead: Attachment?,
    private val messageAccepted: Ref.BooleanRef,
    private val answerQuestionId: String?,
    private val pendingAction: Long,
    private val sendEpoch: Long,
    private val mediaKind: String?,
) {
    // True while this send is still the model's current one.
    private fun isCurrent(): Boolean = model.isCurrentSend(sendEpoch, askIdentity)

    suspend fun execute() {
        if (!isCurrent()) return
        val at = model.requestThread(::isCurrent) ?: return
        if (!isCurrent()) return
        thread.element = at
        val uploadHomeId = model.requestThreadHomeId
        // Continue after the attachments that were already uploaded.
        for (index in mediaIds.element.size until shots.size) {
            if (!isCurrent()) return
            val shot = shots[index]
            val media = model.uploadMedia(shot, purpose = "message", homeId = uploadHomeId)
            if (!isCurrent()) return
            // Appending one id per upload keeps mediaIds aligned by index with shots; with 3 shots
            // and 1 stored id, only indices 1 and 2 are uploaded.
            mediaIds.element = mediaIds.element + media.id
            // This snapshot of progress lets a later attempt reuse the uploaded ids, and it is
            // cleared once the post is accepted.
            model.retainedAskMedia = FlowModel.RetainedAskMedia(
                words = words,
                shots = shots,
                clientMessageId = clientMessageId,
                request = request,
                thread = at,
                askIdentity = askIdentity,
                mediaIds = mediaIds.element,
            )
            // Identity comparison, so only the lead attachment object sets the photo fields.
            if (shot === lead) {
                model.photoMediaId = media.id
                model.photoIsVideo = shot.video
                model.photoSeen = false
                if (!shot.video) {
                    // Fall back to fetching the media when the upload gave no usable URL.
                    model.photoRemoteUrl = media.downloadUrl?.takeUnless(String::isBlank)
                        ?: try {
                            model.backend.ask.media(media.id).downloadUrl?.takeIf(String::isNotBlank)
                        } catch (exception: CancellationException) {
                            // Cancellation is rethrown so it still propagates, while any other
                            // failure just leaves the URL null.
                            throw exception
                        } catch (_: Exception) {
                            null
                        }
                    if (!isCurrent()) return
                }
            }
        }
        // If the lead was uploaded in an earlier run, the loop skipped it, so its id is found by
        // the lead's position in shots; getOrNull yields null when that index has no id or indexOf
        // gives -1.
        if (lead != null && model.photoMediaId == null) {
            model.photoMediaId = mediaIds.element.getOrNull(shots.indexOf(lead))
        }
        if (!isCurrent()) return
        val sent = model.postNewRequest(
            at,
            request,
            shouldContinue = ::isCurrent,
        ) {
            // The body reads the thread and media ids from the Ref holders at the time this lambda
            // runs.
            requestBody(
                thread = thread, answerQuestionId = answerQuestionId, mediaIds = mediaIds,
                model = model, words = words, clientMessageId = clientMessageId,
                request = request, mediaKind = mediaKind,
            )
        } ?: return
        val receipt = sent.second
        // This is set before the currency check, so the caller learns the message was accepted
        // even if this send was superseded.
        messageAccepted.element = true
        if (!isCurrent()) return
        model.reconcileQuestionAcceptance(answerQuestionId, clientMessageId, receipt)
        model.acceptedFreshRequest(request)
        // Clear only a snapshot that still belongs to this message, not one written by a newer
        // ask.
        if (
            model.retainedAskMedia?.clientMessageId == clientMessageId
        ) {
            model.retainedAskMedia = null
        }
        model.optimisticMedia.remove(clientMessageId)
        // The sent time is recorded only when attachments went with the message.
        if (mediaIds.element.isNotEmpty()) {
            model.photoSentAt = receipt.message?.sentAt
        }
        model.awaitTurn(
            receipt.turnId,
            shouldContinue = ::isCurrent,
            action = pendingAction,
        )
    }
}
