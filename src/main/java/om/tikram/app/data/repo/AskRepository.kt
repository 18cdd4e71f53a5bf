package om.tikram.app.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.data.model.AskRequest
import om.tikram.app.data.model.CardAnswer
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.model.ConciergeTurn
import om.tikram.app.data.model.HomeHistoryLook
import om.tikram.app.data.model.JobLocationResult
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.data.model.MessageIn
import om.tikram.app.data.model.PriceCard
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.data.model.SafetyEvent
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.model.Transcript

/**
 * The ask surface: request threads, their messages, media and follow-up answers.
 *
 * [messages] streams raw wire messages; rendering lives in the VM/UI. Optional
 * operations default to throwing a not-supported error.
 */
interface AskRepository {
    /**
     * By default contextKey is ignored and action runs once in the caller's coroutine, and its
     * result or exception passes straight through. Implementations may override this to scope the
     * calls made inside action to one context.
     */
    suspend fun <T> withRequestContext(
        contextKey: String?,
        action: suspend () -> T,
    ): T = action()

    /**
     * By default generation is ignored and action runs directly. An override can tie the calls
     * inside action to one auth generation, and callers must not depend on the default doing any
     * such check.
     */
    suspend fun <T> withAuthGeneration(
        generation: Long,
        action: suspend () -> T,
    ): T = action()

    /**
     * POST /threads → a request thread. An optional `homeId` is the user-selected
     * household.
     */
    suspend fun openRequestThread(homeId: String? = null): ChatThread =
        throw notSupported("POST /threads")

    /** GET /jobs/{ref}/thread → the conversation of one job. */
    suspend fun jobThread(jobRef: String): ChatThread =
        throw notSupported("GET /jobs/{ref}/thread")

    /** GET one request/task thread. */
    suspend fun thread(threadId: String): ChatThread =
        throw notSupported("GET /threads (one thread)")

    /** Open request threads; empty by default. */
    fun openRequestThreads(): Flow<Remote<List<ChatThread>>> = flowOf(Remote.Ready(emptyList()))

    /** POST /threads/{id}/dismiss → acknowledge an open request. */
    suspend fun dismissOpenRequest(threadId: String): Unit =
        throw notSupported("POST /threads/{id}/dismiss")

    /** POST /threads/{id}/customer-delete → customer hide/delete. */
    suspend fun deleteTask(threadId: String): Unit =
        throw notSupported("POST /threads/{id}/customer-delete")

    /** Prepend older history; does nothing by default. */
    suspend fun loadOlder(threadId: String) {}

    /** Send the user's text message, optionally with attached media. */
    suspend fun sendText(
        threadId: String,
        text: String,
        mediaIds: List<String> = emptyList(),
        mediaKind: String = "image",
        clientMessageId: String = newId(),
        request: AskRequest? = null,
    ): MessageAccepted

    /**
     * By default questionAskId is dropped and the reply goes out as a plain text message through
     * [sendText], with no media attached. The caller's clientMessageId is passed through
     * unchanged, so a retry keeps the same message identity. Unless an implementation overrides
     * this or [sendText], the server cannot link the reply to its question.
     */
    suspend fun sendQuestionText(
        threadId: String,
        questionAskId: String,
        text: String,
        clientMessageId: String,
        request: AskRequest? = null,
    ): MessageAccepted = sendText(
        threadId = threadId,
        text = text,
        clientMessageId = clientMessageId,
        request = request,
    )

    /** Send one captured chat submission, including media ids + caption. */
    suspend fun sendDescribeMessage(threadId: String, message: MessageIn): MessageAccepted =
        throw notSupported("held Describe messages")

    /** Submit the described request of a thread. */
    suspend fun submitDescribe(
        threadId: String,
        clientMessageId: String = newId(),
    ): MessageAccepted = throw notSupported("Describe submit")

    /** Answer a card in the thread. */
    suspend fun answerCard(
        threadId: String,
        answer: CardAnswer,
        clientMessageId: String = newId(),
    ): MessageAccepted

    /** Continue one failed answer turn. */
    suspend fun continueAnswer(
        threadId: String,
        clientMessageId: String,
        kind: String,
        failedTurnId: String,
    ): MessageAccepted =
        throw notSupported("explicit answer continuation")

    /** Upload a photo; returns the media. Optional `homeId` preselects the household. */
    suspend fun uploadPhoto(
        bytes: ByteArray,
        mime: String = "image/jpeg",
        purpose: String = "message",
        homeId: String? = null,
    ): Media

    /** Upload a customer video. */
    suspend fun uploadVideo(
        bytes: ByteArray,
        mime: String = "video/mp4",
        purpose: String = "message",
        homeId: String? = null,
    ): Media = throw notSupported("media uploads of kind video")

    /** Upload recorded speech; returns the audio media. */
    suspend fun uploadAudio(
        bytes: ByteArray,
        mime: String = "audio/mp4",
        clientMediaId: String = newId(),
        capturedAt: String? = null,
    ): Media = throw notSupported("media uploads of kind audio")

    /** Send one voice message with its audio id and transcript. */
    suspend fun sendVoice(
        threadId: String,
        mediaId: String,
        transcript: String,
        clientMessageId: String = newId(),
        request: AskRequest? = null,
    ): MessageAccepted =
        throw notSupported("voice messages")

    /**
     * As with [sendQuestionText], questionAskId is dropped by default and the call is forwarded to
     * [sendVoice] with the same clientMessageId. An implementation that does not override
     * [sendVoice] therefore still throws the not-supported error here.
     */
    suspend fun sendQuestionVoice(
        threadId: String,
        questionAskId: String,
        mediaId: String,
        transcript: String,
        clientMessageId: String,
        request: AskRequest? = null,
    ): MessageAccepted = sendVoice(
        threadId = threadId,
        mediaId = mediaId,
        transcript = transcript,
        clientMessageId = clientMessageId,
        request = request,
    )

    /**
     * Returns the raw bytes of one media item. There is no default download, so the not-supported
     * error is thrown unless an implementation provides one.
     */
    suspend fun mediaBytes(mediaId: String): ByteArray = throw notSupported("media downloads")

    /** Read one message transcript. */
    suspend fun transcript(messageId: String): Transcript =
        throw notSupported("messages/$messageId/transcript")

    /** Replace the transcript text after customer correction. */
    suspend fun fixTranscript(messageId: String, correctedText: String): Transcript =
        throw notSupported("messages/$messageId/transcript")

    /** Turn status; defaults to [awaitTurn]. */
    suspend fun turnStatus(turnId: String): ConciergeTurn = awaitTurn(turnId)

    /** Save the location of a job spec at the expected version. */
    suspend fun saveJobLocation(
        specId: String,
        expectedVersion: Int,
        homeId: String,
        roomId: String?,
        clientRequestId: String,
    ): JobLocationResult = throw notSupported("job-specs/$specId/location")

    /** Save style preferences and return the saved selections. */
    suspend fun saveJobPreferences(
        specId: String,
        style: StylePreferences,
    ): StylePreferences = throw notSupported("job-specs/$specId/preferences")

    /** Look up home history for a job spec. */
    suspend fun homeHistory(
        specId: String,
        householdId: String,
        category: String,
        leaf: String,
    ): HomeHistoryLook =
        throw notSupported("job-specs/$specId/home-history")

    /**
     * Records the customer's yes/no decision, with damageNote optional. The default throws the
     * same not-supported label as [homeHistory], because all four home-history calls share that
     * label.
     */
    suspend fun decideHomeHistory(
        specId: String,
        householdId: String,
        yes: Boolean,
        damageNote: String?,
    ): HomeHistoryLook =
        throw notSupported("job-specs/$specId/home-history")

    /**
     * Records whether text is added to the home history (add). The default throws the shared
     * home-history not-supported error.
     */
    suspend fun approveHomeHistory(
        specId: String,
        householdId: String,
        add: Boolean,
        text: String,
    ): HomeHistoryLook =
        throw notSupported("job-specs/$specId/home-history")

    /**
     * Records the revisit choice for the home history. The default throws the shared home-history
     * not-supported error.
     */
    suspend fun revisitHomeHistory(
        specId: String,
        householdId: String,
        revisit: Boolean,
    ): HomeHistoryLook =
        throw notSupported("job-specs/$specId/home-history")

    /** Acknowledge a safety event with the given choice. */
    suspend fun ackSafety(safetyEventId: String, choice: String): SafetyEvent

    /** Load one job spec. */
    suspend fun jobSpec(id: String): JobSpec

    /** This account's household request thread. */
    suspend fun householdThread(): ChatThread

    /** This request thread's messages. */
    fun messages(threadId: String): Flow<Remote<List<Message>>>

    /** Metadata of one media item. */
    suspend fun media(id: String): Media

    /** Price cards of one job spec. */
    suspend fun priceCards(jobSpecId: String): List<PriceCard>

    /** One follow-up question. */
    suspend fun questionAsk(id: String): QuestionAsk

    /** Await one turn (see [ConciergeTurn]). */
    suspend fun awaitTurn(turnId: String): ConciergeTurn
}
