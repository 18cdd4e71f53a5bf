/*
 * Sends message text to a given thread, as a question answer or a plain message.
 */
package om.tikram.app.flow

import kotlin.jvm.internal.Ref
import om.tikram.app.data.model.AskRequest
import om.tikram.app.data.model.MessageAccepted

internal class SendTextCall(
    private val thread: Ref.ObjectRef<String?>,
    private val answerQuestionId: String?,
    private val mediaIds: Ref.ObjectRef<List<String>>,
    private val model: FlowModel,
    private val words: String,
    private val clientMessageId: String,
    private val request: AskRequest,
    private val mediaKind: String,
) {
    suspend operator fun invoke(to: String): MessageAccepted {
        // Writes the target into the shared reference so the caller learns which thread was used.
        thread.element = to
        return if (answerQuestionId != null && mediaIds.element.isEmpty()) {
            // Taken only for a question answer with no media ids attached.
            model.backend.ask.sendQuestionText(
                to,
                answerQuestionId,
                words,
                clientMessageId,
                request,
            )
        } else {
            // Otherwise the media ids, possibly empty, and the media kind go with the text.
            model.backend.ask.sendText(to, words, mediaIds.element, mediaKind, clientMessageId, request)
        }
    }
}
