package om.tikram.app.data.live

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.channelFlow
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.AskRequest
import om.tikram.app.data.model.CardAnswer
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.data.model.MessageIn
import om.tikram.app.data.model.Transcript
import om.tikram.app.data.msg.MsgChannel
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.net.TikramService
import om.tikram.app.data.repo.AskRepository
import om.tikram.app.data.repo.Polling
import om.tikram.app.data.repo.Remote
import om.tikram.app.data.repo.TikramBackend

class LiveTikramBackend(
    /** The request context whose snapshot every ask request is checked against. */
    private val contextRepo: LiveContextRepository,
    /** The message channel behind the per-thread message flows. */
    private val messages: MsgChannel,
    val service: TikramService,
) : TikramBackend {

    /**
     * The ask-and-chat half: forwards thread and message calls to the
     * service and checks the captured request context around the
     * user-initiated sends.
     */
    inner class LiveAskRepository : AskRepository {
        /** Requests for an older page of a thread's messages. */
        private val olderRequests = MutableSharedFlow<String>(extraBufferCapacity = 8)

        /** Latest corrected transcript per message id. */
        private val latestFixes = ConcurrentHashMap<String, Transcript>()

        /** Ids of messages whose transcript was corrected. */
        private val transcriptFixes = MutableSharedFlow<String>(extraBufferCapacity = 32)

        override suspend fun <T> withAuthGeneration(generation: Long, action: suspend () -> T): T =
            client.withAuthGeneration(generation, action)

        /**
         * Run [action] under the current request context, captured before the
         * first suspension. Fails with [AuthIdentityChangedException] when the
         * captured context is not the one for [contextKey]; inside [action],
         * [requireAskContext] checks against the captured snapshot.
         */
        override suspend fun <T> withRequestContext(contextKey: String, action: suspend () -> T): T {
            // The snapshot is read once, and the same object is used for the key check, the auth
            // generation and every later requireAskContext call inside action. If the context
            // switches partway through, the check fails instead of mixing two contexts.
            val captured = contextRepo.requestSnapshot()
            if (captured.key != contextKey) throw AuthIdentityChangedException()
            // Putting the snapshot in the coroutine context lets requireAskContext find it in any
            // suspend call made under action, including in child coroutines that inherit the
            // context.
            return withContext(ExpectedAskContext(captured)) {
                client.withAuthGeneration(captured.authGeneration) {
                    action()
                }
            }
        }

        /** Context check for user-initiated actions under a captured request
         *  context: fails with [AuthIdentityChangedException] when the active
         *  context no longer matches the captured snapshot. Does nothing
         *  outside a captured context. */
        private suspend fun requireAskContext() {
            // Without an ExpectedAskContext element, for example when called outside
            // withRequestContext, the check is skipped and the send goes ahead unchecked.
            val expected = coroutineContext[ExpectedAskContext] ?: return
            if (!contextRepo.matchesRequestSnapshot(expected.snapshot)) {
                throw AuthIdentityChangedException()
            }
        }

        override suspend fun loadOlder(threadId: String) {
            // With no collector subscribed, the request is dropped at once. The call suspends only
            // when collectors exist and 8 requests are already buffered.
            olderRequests.emit(threadId)
        }

        override suspend fun householdThread(): ChatThread {
            val threads = service.threads()
            // This prefers the household thread and falls back to the first thread of any kind.
            // Only an empty list raises the 404.
            return threads.firstOrNull { it.kind == "household" }
                ?: threads.firstOrNull()
                ?: throw TikramApiException("not_found", 404, "No household thread")
        }

        override suspend fun openRequestThread(homeId: String): ChatThread =
            service.openRequestThread(homeId)

        override suspend fun jobThread(jobRef: String): ChatThread =
            service.jobThread(jobRef)

        /**
         * Each call fetches the whole thread list. An id that is not in it gets the same 404 shape
         * as householdThread.
         */
        override suspend fun thread(threadId: String): ChatThread =
            // Scans the household's thread list for the id.
            service.threads().firstOrNull { it.id == threadId }
                ?: throw TikramApiException("not_found", 404, "No thread $threadId in this household")

        /**
         * The thread list is re-fetched every 15 000 ms, which is 15 s, and only open-request
         * threads are kept.
         */
        override fun openRequestThreads(): Flow<Remote<List<ChatThread>>> = Polling.poll(15_000L) {
            service.threads().filter { it.kind == "open_request" }
        }

        override suspend fun dismissOpenRequest(threadId: String) {
            service.dismissThread(threadId)
        }

        override suspend fun deleteTask(threadId: String) {
            service.customerDeleteThread(threadId)
        }

        override fun messages(threadId: String): Flow<Remote<List<Message>>> = channelFlow {
            messages.messagesFlow(threadId).collect { state -> send(state) }
        }

        override suspend fun sendText(
            threadId: String,
            text: String,
            mediaIds: List<String>,
            mediaKind: String,
            clientMessageId: String,
            request: AskRequest?,
        ): MessageAccepted = service.sendMessage(
            threadId,
            MessageIn(
                clientMsgId = clientMessageId,
                kind = if (text.isBlank() && mediaIds.isNotEmpty()) mediaKind else "text",
                text = text.takeIf { it.isNotBlank() },
                mediaIds = mediaIds.takeIf { it.isNotEmpty() },
                request = request,
            ),
        )

        override suspend fun sendQuestionText(
            threadId: String,
            questionAskId: String,
            text: String,
            clientMessageId: String,
            request: AskRequest?,
        ): MessageAccepted = service.sendMessage(
            threadId,
            MessageIn(
                clientMsgId = clientMessageId,
                kind = "text",
                text = text,
                questionAskId = questionAskId,
                request = request,
            ),
        )

        override suspend fun sendDescribeMessage(
            threadId: String,
            message: MessageIn,
        ): MessageAccepted {
            // Context check before the POST: a send started after a context
            // switch never leaves.
            requireAskContext()
            val accepted = service.sendMessage(threadId, message)
            // Context check after the POST: a send accepted under the old
            // context is not handed on under the new one.
            requireAskContext()
            // This only emits after the post-POST check has passed, so a voice note accepted under
            // an old context is never published. tryEmit does not suspend: with no collectors the
            // value is simply lost, and with slow collectors holding 32 buffered items it returns
            // false and the note is dropped.
            if (message.kind == "voice") accepted.message?.let { heardNote ->
                heardNotes.tryEmit(threadId to heardNote)
            }
            return accepted
        }

        /** Accepted voice messages, paired with their thread id. */
        private val heardNotes = MutableSharedFlow<Pair<String, Message>>(
            extraBufferCapacity = 32,
        )

        override suspend fun submitDescribe(
            threadId: String,
            clientMessageId: String,
        ): MessageAccepted {
            // Same pre-POST check as sendDescribeMessage.
            requireAskContext()
            val accepted = service.sendMessage(
                threadId,
                MessageIn(clientMsgId = clientMessageId, kind = "submit"),
            )
            // Same post-POST check as sendDescribeMessage.
            requireAskContext()
            return accepted
        }

        override suspend fun answerCard(
            threadId: String,
            answer: CardAnswer,
            clientMessageId: String,
        ): MessageAccepted = service.sendMessage(
            threadId,
            MessageIn(
                clientMsgId = clientMessageId,
                kind = "card_answer",
                cardAnswer = answer,
            ),
        )

        /**
         * The kind comes from the caller, not from the failed turn.
         */
        override suspend fun continueAnswer(
            threadId: String,
            clientMessageId: String,
            kind: String,
            failedTurnId: String,
        ): MessageAccepted {
            // Same pre-POST check as sendDescribeMessage.
            requireAskContext()
            val accepted = service.sendMessage(
                threadId,
                MessageIn(
                    clientMsgId = clientMessageId,
                    kind = kind,
                    failedTurnId = failedTurnId,
                ),
            )
            // Same post-POST check as sendDescribeMessage.
            requireAskContext()
            return accepted
        }

        override suspend fun uploadPhoto(bytes: ByteArray, mime: String, purpose: String, homeId: String): Media =
            upload(bytes, mime, "image", purpose, homeId)

        override suspend fun uploadVideo(bytes: ByteArray, mime: String, purpose: String, homeId: String): Media =
            upload(bytes, mime, "video", purpose, homeId)
    }
}
