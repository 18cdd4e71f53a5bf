package om.tikram.app.flow

import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.api.ErrorCodes
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.AskRequest
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.data.repo.Remote
import om.tikram.app.media.Attachment

/** Who is asking, and in which context: a send made under another identity is stale. */
fun FlowModel.currentAskIdentity(): String {
    val session = backend.session.state.value
    return "${session.verifiedUserId}|${session.authGeneration}|${backend.contexts.active.value?.key}|" +
        "${backend.contexts.selectionVersion}"
}

/** Whether the send of [epoch] under [askIdentity] is still the model's current one. */
fun FlowModel.isCurrentSend(epoch: Long, askIdentity: String): Boolean =
    epoch == askSendEpoch && askIdentity == currentAskIdentity()

/** Marks a turn as pending; the returned action is what [finishTurnPendingAction] takes. */
fun FlowModel.beginTurnPendingAction(): Long {
    turnPending = true
    return ++turnPendingAction
}

/** Ends the pending turn of [action], unless a newer action has begun since. */
fun FlowModel.finishTurnPendingAction(action: Long) {
    if (action == turnPendingAction) turnPending = false
}

/** Whether [binding] still belongs to the active context. */
internal fun FlowModel.isRequestHomeScopeCurrent(binding: FlowModel.RequestHomeBinding): Boolean =
    binding.contextKey == backend.contexts.active.value?.key

/**
 * The thread the ask posts in: the open one, or a thread opened for the request while
 * [isCurrent] holds. null when the ask went stale before a thread was opened.
 */
suspend fun FlowModel.requestThread(isCurrent: () -> Boolean): String? {
    threadId?.let { return it }
    val binding = FlowModel.RequestHomeBinding(requestThreadHomeId, backend.contexts.active.value?.key)
    requestHomeBinding = binding
    val thread: ChatThread = requestHouseholdThread(isCurrent, binding) ?: return null
    if (!isCurrent() || requestHomeBinding !== binding) return null
    threadId = thread.id
    askFromSeq = thread.lastSeq ?: askFromSeq
    requestThreadHomeId = thread.homeId ?: binding.homeId
    return thread.id
}

/**
 * Posts a new request in [thread] through [post]; when the server wants a thread of its own,
 * one is opened and the post goes there. null when the send went stale or no thread was opened.
 */
suspend fun FlowModel.postNewRequest(
    thread: String,
    request: AskRequest,
    shouldContinue: () -> Boolean,
    post: suspend (String) -> MessageAccepted,
): Pair<String, MessageAccepted>? {
    if (!shouldContinue()) return null
    val sent = postInOwnRequestThread(
        thread,
        openNewThread = {
            if (shouldContinue()) backend.ask.openRequestThread(requestThreadHomeId).id else null
        },
        post = post,
    ) ?: return null
    // A thread of its own becomes the open thread.
    if (sent.first != thread && shouldContinue()) threadId = sent.first
    return sent
}

/** Posts the words and uploaded media of an ask, as an answer when [answerQuestionId] is set. */
internal suspend fun requestBody(
    thread: Ref.ObjectRef<String?>,
    answerQuestionId: String?,
    mediaIds: Ref.ObjectRef<List<String>>,
    model: FlowModel,
    words: String,
    clientMessageId: String,
    request: AskRequest,
    mediaKind: String?,
): MessageAccepted {
    val at = requireNotNull(thread.element)
    return if (answerQuestionId != null && mediaIds.element.isEmpty()) {
        model.backend.ask.sendQuestionText(at, answerQuestionId, words, clientMessageId, request)
    } else {
        model.backend.ask.sendText(at, words, mediaIds.element, mediaKind ?: "image", clientMessageId, request)
    }
}

/**
 * The server took the answer to [questionId] sent as [clientMessageId]: it counts as given. True
 * when the question already held another answer, which the server kept instead.
 */
fun FlowModel.reconcileQuestionAcceptance(
    questionId: String?,
    clientMessageId: String,
    receipt: MessageAccepted,
): Boolean {
    if (questionId == null) return false
    if (receipt.message?.clientMessageId == null || receipt.message.clientMessageId == clientMessageId) {
        answers[questionId] = receipt.message?.text ?: answers[questionId].orEmpty()
        return false
    }
    return true
}

/** The server took the fresh request [request]: it is no longer waiting to be opened. */
fun FlowModel.acceptedFreshRequest(request: AskRequest?) {
    if (request != null && freshAskRequest == request) freshAskRequest = null
}

/**
 * Waits for the assistant's reply to [turnId] while [shouldContinue] holds: the spec it wrote
 * and the question cards it asked are taken in, then the pending turn of [action] ends.
 */
suspend fun FlowModel.awaitTurn(turnId: String?, shouldContinue: () -> Boolean, action: Long) {
    try {
        if (turnId == null) return
        val turn = backend.ask.awaitTurn(turnId)
        if (!shouldContinue()) return
        turn.jobSpecId?.let {
            if (it != specId) specVersion = 0
            specId = it
        }
        loadAskedQuestions(shouldContinue)
        // The turn may have moved the spec on (routed once the questions run out) with no message
        // a staff member's view shows, so the spec is read again, as a voice note's turn has it.
        if (shouldContinue()) specVersion += 1
    } finally {
        finishTurnPendingAction(action)
    }
}

/** Reads every question card of the open thread not held yet into [FlowModel.questions]. */
internal suspend fun FlowModel.loadAskedQuestions(shouldContinue: () -> Boolean) {
    val thread = threadId ?: return
    val messages = backend.ask.messages(thread).filterIsInstance<Remote.Ready<List<Message>>>().first().value
    for (message in messages) {
        if (message.kind != AskView.KIND_QUESTION) continue
        val id = cardString(message.card, "question_ask_id") ?: continue
        if (id in questions) continue
        val ask = backend.ask.questionAsk(id)
        if (!shouldContinue()) return
        questions[id] = ask
    }
}

/**
 * Sends the customer's [words] with [photo] in the ask: as the opening of a new request when
 * [asOpening]. While the send runs the turn is pending; a send the server never took runs
 * [onFailed], which gives the draft back.
 */
fun FlowModel.send(words: String, photo: Attachment?, asOpening: Boolean, onFailed: () -> Unit) =
    send(words, listOfNotNull(photo), asOpening, onFailed)

/** Sends [words] with [attachments], the first of them leading; see the single-photo [send]. */
fun FlowModel.send(words: String, attachments: List<Attachment>, asOpening: Boolean, onFailed: () -> Unit) {
    val sendEpoch = ++askSendEpoch
    val askIdentity = currentAskIdentity()
    val clientMessageId = UUID.randomUUID().toString()
    if (asOpening && typed == null && words.isNotBlank()) typed = words
    val request = if (asOpening && specId == null) {
        AskRequest(newRequest = true, category = category, problemPath = askProblemPath)
    } else {
        AskRequest(jobSpecId = specId)
    }
    if (asOpening && specId == null) freshAskRequest = request
    if (attachments.isNotEmpty()) optimisticMedia[clientMessageId] = attachments
    // The words show at once, and stay, marked, when the send fails, to be retried.
    if (words.isNotBlank()) optimisticTexts = optimisticTexts + OptimisticText(clientMessageId, words)
    val accepted = Ref.BooleanRef()
    val pendingAction = beginTurnPendingAction()
    val thread = Ref.ObjectRef<String?>()
    val mediaIds = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
    val mediaKind = if (attachments.firstOrNull()?.video == true) "video" else "image"
    val requestScope = currentPendingScope()
    val task = FlowModelSendTask(
        this,
        thread,
        mediaIds,
        attachments,
        words,
        clientMessageId,
        request,
        askIdentity,
        attachments.firstOrNull(),
        accepted,
        null,
        pendingAction,
        sendEpoch,
        mediaKind,
    )
    scope.launch {
        runActAskWithErrorHandling(
            block = { task.execute() },
            isCurrent = { isCurrentSend(sendEpoch, askIdentity) },
            onError = { error ->
                if (!accepted.element) {
                    onFailed()
                    if (words.isNotBlank()) {
                        failOptimisticText(clientMessageId) { send(words, attachments, asOpening, onFailed) }
                    }
                }
                // A send refused for the consent is held, to go out once the consent is given.
                val at = thread.element
                if (!accepted.element && at != null && consentRequired(error) &&
                    mediaIds.element.size == attachments.size
                ) {
                    pendingSend = PendingSend.Text(
                        at, words, mediaIds.element, mediaKind, clientMessageId, request, null, requestScope,
                    )
                }
            },
            inline = false,
            suppressInlineError = { false },
            turnAction = pendingAction,
        )
    }
}

/** Whether [error] is the server refusing an ask until the AI processing consent is given. */
fun FlowModel.consentRequired(error: Throwable): Boolean =
    error is TikramApiException && error.code == ErrorCodes.CONSENT_REQUIRED

/** Shows [error] in the conversation: offline, or the generic failure with the server's words. */
internal fun FlowModel.rememberConversationError(error: Throwable) {
    conversationError = if (isOffline(error)) {
        ConversationError(R.string.mf_state_offline_body)
    } else {
        ConversationError(R.string.mf_state_error_body, (error as? TikramApiException)?.message)
    }
}

/** The request scope a send is made in: the signed-in user, auth generation, context and send. */
fun FlowModel.currentPendingScope(): PendingSend.Scope {
    val session = backend.session.state.value
    return PendingSend.Scope(
        session.verifiedUserId,
        session.authGeneration,
        backend.contexts.active.value?.key,
        backend.contexts.selectionVersion,
        askSendEpoch,
    )
}

/** Whether a send made in [scope] may still write the model. */
fun FlowModel.pendingScopeIsCurrent(scope: PendingSend.Scope): Boolean = scope == currentPendingScope()

/** Fails with [AuthIdentityChangedException] once [scope] is no longer current. */
fun FlowModel.requirePendingScope(scope: PendingSend.Scope) {
    if (!pendingScopeIsCurrent(scope)) throw AuthIdentityChangedException()
}

/** The customer backed out of the AI consent: the send it refused is not sent. */
fun FlowModel.abandonRefusedSend() {
    pendingSend = null
}

/** Opens the ask's thread in the background when none is open yet. */
fun FlowModel.ensureThread() {
    if (threadId != null) return
    val askIdentity = currentAskIdentity()
    launchAction { requestThread { askIdentity == currentAskIdentity() } }
}

/** Opens the composer; [pinned] keeps it as a sheet over the conversation. */
fun FlowModel.openComposer(pinned: Boolean = false) {
    composerOpen = true
    if (pinned) composerSheetPinned = true
}

/** Opens or closes the composer. */
fun FlowModel.setComposerOpen(open: Boolean) {
    composerOpen = open
}
