package om.tikram.app.flow

import kotlinx.coroutines.launch
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.AskRequest
import om.tikram.app.data.model.CardAnswer
import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.data.model.MessageIn
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.repo.newId
import om.tikram.app.feature.ask.AnswerContinuationOffer
import om.tikram.app.feature.ask.ProblemTree
import om.tikram.app.voice.VoiceState

// ── The conversation's optimistic rows ──

/** The card answers sent in the open thread that the server has not settled yet. */
fun FlowModel.visibleOptimisticCardAnswers(): List<OptimisticCardAnswer> =
    optimisticCardAnswers.filter { it.threadId == null || it.threadId == threadId }

/** Sends the failed optimistic row [clientMessageId] again, text or card answer. */
fun FlowModel.retryOptimistic(clientMessageId: String?) {
    if (clientMessageId == null) return
    optimisticRetries.remove(clientMessageId)?.invoke()
}

internal fun FlowModel.updateOptimisticCardAnswer(
    clientMessageId: String,
    change: (OptimisticCardAnswer) -> OptimisticCardAnswer,
) {
    optimisticCardAnswers = optimisticCardAnswers.map { if (it.clientMessageId == clientMessageId) change(it) else it }
}

/** The send of [clientMessageId] failed: its row stays, marked, and [retry] sends it again. */
internal fun FlowModel.failOptimisticText(clientMessageId: String, retry: () -> Unit) {
    optimisticTexts = optimisticTexts.map { if (it.clientMessageId == clientMessageId) it.copy(failed = true) else it }
    optimisticRetries[clientMessageId] = {
        optimisticTexts = optimisticTexts.filterNot { it.clientMessageId == clientMessageId }
        retry()
    }
}

// ── The composer's draft ──

/** A draft begins under [action]: the words go out as that action, whatever the screen shows later. */
fun FlowModel.beginUnderstandDraft(action: UnderstandComposerAction) {
    understandDraftAction = action
}

/** The action the draft was begun under, or [current] for a draft that pinned none. */
fun FlowModel.understandDraftSendAction(current: UnderstandComposerAction): UnderstandComposerAction =
    understandDraftAction ?: current

/** The customer's [words] correct what the assistant understood; [onFailed] gives them back. */
fun FlowModel.sendCorrection(words: String, onFailed: () -> Unit) {
    awaitingCorrection = false
    send(words, null, false, onFailed)
}

internal fun FlowModel.setConversationError(error: ConversationError?) {
    conversationError = error
}

// ── Voice transcripts ──

/** Posts [message] in place of a voice note's transcript, while [binding] is still current. */
fun FlowModel.sendTranscriptReplacement(
    binding: TranscriptBinding,
    message: String,
    correlationId: String,
    onAccepted: () -> Unit,
    onFailed: () -> Unit,
) {
    if (!transcriptBindingCurrent(binding)) return
    launchAction(onFail = { if (transcriptBindingCurrent(binding)) onFailed() }) {
        backend.ask.sendText(binding.threadId, message, emptyList(), "text", correlationId, null)
        if (transcriptBindingCurrent(binding)) onAccepted()
    }
}

/**
 * Corrects the transcript of the voice note [messageId] to [corrected]. Where the server keeps no
 * transcript for it, [onFallback] posts the words as a message instead.
 */
fun FlowModel.fixTranscript(
    messageId: String,
    corrected: String,
    binding: TranscriptBinding,
    onFixed: () -> Unit,
    onFallback: () -> Unit,
    onFailed: () -> Unit,
) {
    if (!transcriptBindingCurrent(binding)) return
    scope.launch {
        try {
            backend.ask.fixTranscript(messageId, corrected)
            if (transcriptBindingCurrent(binding)) onFixed()
        } catch (e: TikramApiException) {
            if (!transcriptBindingCurrent(binding)) return@launch
            if (e.status == 404) onFallback() else {
                rememberConversationError(e)
                onFailed()
            }
        } catch (e: Exception) {
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            if (!transcriptBindingCurrent(binding)) return@launch
            rememberConversationError(e)
            onFailed()
        }
    }
}

// ── Understand's composer ──

/** Sends the draft as the opening words of the ask; false when there is nothing to send. */
fun FlowModel.submitDescribe(): Boolean {
    val words = describeDraft.trim()
    if (words.isEmpty()) return false
    val generation = composerDraftGeneration
    describeDraft = ""
    send(words, null, true) {
        if (generation == composerDraftGeneration && describeDraft.isBlank()) describeDraft = words
    }
    return true
}

/** Gives up the correction the customer began. */
fun FlowModel.cancelCorrection() {
    awaitingCorrection = false
    understandDraftAction = null
    describeDraft = ""
}

/** Sends the draft as a correction; false when there is nothing to send. */
fun FlowModel.commitCorrection(): Boolean {
    val words = describeDraft.trim()
    if (words.isEmpty()) return false
    val generation = composerDraftGeneration
    describeDraft = ""
    sendCorrection(words) {
        if (generation == composerDraftGeneration && describeDraft.isBlank()) describeDraft = words
    }
    return true
}

/** Sends the reviewed voice note; false when none waits to be sent. */
fun FlowModel.commitVoice(): Boolean {
    val controller = voice ?: return false
    if (controller.state !is VoiceState.Review) return false
    controller.send()
    return true
}

/** After a send from the composer: it closes, unless the action keeps the words on screen. */
fun FlowModel.collapseComposerAfterSend(action: UnderstandComposerAction) {
    if (action == UnderstandComposerAction.Waiting) return
    composerOpen = false
    attachChooserOpen = false
    understandDraftAction = null
}

/** Ticks or unticks [code] among the same-visit items of the question card [id]. */
fun FlowModel.toggleSameVisit(id: String, code: String) {
    val ticked = sameVisitTicks[id].orEmpty()
    sameVisitTicks[id] = if (code in ticked) ticked - code else ticked + code
}

/** Answers the question card [id] with several chips; [dontKnow] among them answers "don't know". */
fun FlowModel.answerMulti(id: String, codes: List<String>, dontKnow: String? = null) {
    if (dontKnow != null && (dontKnow in codes || "dont_know" in codes)) return dontKnow(id, dontKnow)
    val chips = questions[id]?.chips.orEmpty()
    val shown = codes.map { code -> chips.firstOrNull { it.code == code }?.label ?: code }.joinToString(", ")
    postCardAnswer(id, shown, CardAnswer(questionAskId = id, chips = codes))
}

// ── Answer continuations ──

/** Whether the offer to continue an answer whose outcome is unknown is still to be shown. */
fun FlowModel.continuationOfferVisible(offer: AnswerContinuationOffer): Boolean =
    offer.threadId == threadId

fun FlowModel.continuationSending(offer: AnswerContinuationOffer): Boolean =
    offer.clientMessageId in continuationsSending

/** Continues the answer turn that failed with its outcome unknown. */
fun FlowModel.continueUnknownAnswer(offer: AnswerContinuationOffer) {
    if (offer.clientMessageId in continuationsSending) return
    continuationsSending += offer.clientMessageId
    val requestScope = currentPendingScope()
    val action = beginTurnPendingAction()
    launchAction(onFail = {
        continuationsSending -= offer.clientMessageId
        finishTurnPendingAction(action)
    }) {
        val accepted = backend.ask.continueAnswer(offer.threadId, offer.clientMessageId, offer.kind, offer.failedTurnId)
        continuationsSending -= offer.clientMessageId
        if (!pendingScopeIsCurrent(requestScope)) return@launchAction finishTurnPendingAction(action)
        awaitTurn(accepted.turnId, { pendingScopeIsCurrent(requestScope) }, action)
    }
}

// ── The Describe entry ──

/** Bumped whenever the Describe entry is started or given up (see [FlowModel.describeEntryGeneration]). */
val FlowModel.describeEntryEpoch: Long get() = describeEntryGeneration

/** Something of the entry (words, photos, a voice note) is already with the server. */
val FlowModel.describeEntryHasStagedContent: Boolean
    get() = describeTextAccepted || describePhotosAccepted || describeEntryVoiceAccepted

/** A voice note of the entry is being sent. */
val FlowModel.describeVoiceBusy: Boolean get() = describeEntryVoicePending

fun FlowModel.updateDescribeEntryDraft(words: String) {
    describeEntryDraft = words
}

fun FlowModel.openDescribePhotoChooser() {
    describePhotoChooserOpen = true
}

/** A restored entry gate still fits [tree]: its problem path is one of the tree's problems. */
fun FlowModel.validateRestoredDescribeGate(tree: ProblemTree): Boolean {
    describeEntryRestoring = false
    val path = askProblemPath ?: return false
    return tree.node(path) != null
}

/** The picked problem's label, as the entry shows it. */
val FlowModel.askProblemLabel: String? get() = pickedPath

/** Fails with [AuthIdentityChangedException] once [isCurrent] no longer holds. */
internal fun requireCurrent(isCurrent: () -> Boolean) {
    if (!isCurrent()) throw AuthIdentityChangedException()
}

/**
 * Opens the held Describe request on [thread] for the problem [path] (its `describe_start`), once
 * per entry of [entryEpoch]; what follows is staged on it until the entry is submitted. Returns the
 * thread, or null when the entry went stale.
 */
suspend fun FlowModel.ensureDescribeStarted(
    thread: String,
    path: String,
    entryEpoch: Long,
    isCurrent: () -> Boolean,
): String? {
    if (!isCurrent() || describeEntryEpoch != entryEpoch) return null
    if (describeStartedThreadId == thread) return thread
    val request = freshAskRequest ?: AskRequest(newRequest = true, category = category, problemPath = path)
    val clientMessageId = describeStartClientMessageId ?: newId().also { describeStartClientMessageId = it }
    backend.ask.sendDescribeMessage(thread, MessageIn(clientMessageId, "describe_start", request = request))
    if (!isCurrent() || describeEntryEpoch != entryEpoch) return null
    describeStartedThreadId = thread
    return thread
}

/** Posts what was uploaded for the ask through [post]; the upload is no longer retained once it is taken. */
suspend fun FlowModel.postAfterUpload(post: suspend () -> MessageAccepted): MessageAccepted =
    post().also { retainedAskMedia = null }

/**
 * Starts the questions from the Describe entry: its words and photos are staged on the held
 * request and the entry is submitted. A safety hold the server puts on it becomes the recovery
 * card; every step that the server took is not sent again on a retry.
 */
fun FlowModel.startDescribeQuestions() {
    if (describeEntryStarting) return
    val path = askProblemPath ?: return
    val entryEpoch = ++describeEntryGeneration
    val session = backend.session.state.value
    val owner = session.verifiedUserId.orEmpty()
    val generation = session.authGeneration
    val contextKey = backend.contexts.active.value?.key
    val contextVersion = backend.contexts.selectionVersion
    val askIdentity = currentAskIdentity()
    val words = describeEntryDraft.trim()
    val shots = (listOfNotNull(composerAttachment) + composerExtraAttachments).filter { !it.video }
    fun isCurrent() = describeEntryEpoch == entryEpoch && askIdentity == currentAskIdentity() && describeEntryRequired
    describeEntryStarting = true
    describeRecoveryFailure = false
    var submitThread: String? = null
    var submitId: String? = null
    scope.launch {
        try {
            backend.ask.withAuthGeneration(generation) {
                val requested = requestThread(::isCurrent) ?: return@withAuthGeneration
                val thread = ensureDescribeStarted(requested, path, entryEpoch, ::isCurrent) ?: return@withAuthGeneration
                val homeId = requestThreadHomeId
                if (words.isNotEmpty() && !describeTextAccepted) {
                    val id = describeTextClientMessageId ?: newId().also { describeTextClientMessageId = it }
                    val sent = backend.ask.sendDescribeMessage(thread, MessageIn(id, "text", text = words, holdTurn = true))
                    if (!isCurrent()) return@withAuthGeneration
                    check(sent.turnId == null) { "held Describe text must not start a concierge turn" }
                    describeTextAccepted = true
                    describeText = words
                }
                if (shots.isNotEmpty() && !describePhotosAccepted) {
                    while (describePhotoMediaIds.size < shots.size) {
                        val uploaded = uploadMedia(shots[describePhotoMediaIds.size], "message", homeId)
                        if (!isCurrent()) return@withAuthGeneration
                        describePhotoMediaIds = describePhotoMediaIds + uploaded.id
                    }
                    val id = describePhotoClientMessageId ?: newId().also { describePhotoClientMessageId = it }
                    val sent = backend.ask.sendDescribeMessage(
                        thread, MessageIn(id, "image", mediaIds = describePhotoMediaIds, holdTurn = true),
                    )
                    if (!isCurrent()) return@withAuthGeneration
                    check(sent.turnId == null) { "held Describe photo must not start a concierge turn" }
                    describePhotosAccepted = true
                }
                val clientMessageId = describeSubmitClientMessageId ?: newId().also { describeSubmitClientMessageId = it }
                submitThread = thread
                submitId = clientMessageId
                val pendingAction = beginTurnPendingAction()
                val sent = try {
                    backend.ask.submitDescribe(thread, clientMessageId)
                } catch (error: Exception) {
                    finishTurnPendingAction(pendingAction)
                    throw error
                }
                if (!isCurrent()) return@withAuthGeneration finishTurnPendingAction(pendingAction)
                // The entry is over once the server took the submit.
                describeSubmitAccepted = true
                describeRecoveryState = null
                describeEntryRequired = false
                describeEntryStarting = false
                describeHeldConsentPending = false
                describeEntryDraft = ""
                if (typed == null && words.isNotEmpty()) typed = words
                composerAttachment = null
                composerExtraAttachments = emptyList()
                acceptedFreshRequest(freshAskRequest)
                awaitTurn(sent.turnId, { askIdentity == currentAskIdentity() }, pendingAction)
            }
        } catch (error: Exception) {
            if (error is kotlin.coroutines.cancellation.CancellationException) throw error
            if (!isCurrent()) return@launch
            val recovery = (error as? TikramApiException)?.let {
                parseDescribeSafetyRecovery(
                    it, submitThread.orEmpty(), submitId.orEmpty(), entryEpoch, owner, generation,
                    contextKey, contextVersion,
                )
            }
            if (recovery != null) {
                describeRecoveryState = recovery
                describeSafetyRecoveryReveal++
                if (recovery is DescribeSafetyRecovery.Hold) localSafetyHold = true
                // The card of a safety question shows its chips once the question is read.
                if (recovery is DescribeSafetyRecovery.Question) retryDescribeRecoveryQuestion()
            } else if (consentRequired(error)) {
                describeHeldConsentPending = true
                consentAsk = true
            } else {
                rememberConversationError(error)
            }
        } finally {
            if (describeEntryEpoch == entryEpoch) describeEntryStarting = false
        }
    }
}

/** Sends the typed words of the ask from the Describe composer, with the photos staged there. */
fun FlowModel.sendDescribe() {
    val words = describeDraft.trim()
    val shots = listOfNotNull(composerAttachment) + composerExtraAttachments
    if (words.isEmpty() && shots.isEmpty()) return
    val generation = beginComposerSend(this)
    understandDraftAction = null
    composerOpen = false
    composerAttachment = null
    composerExtraAttachments = emptyList()
    send(words, shots, typed == null) { restoreComposerDraft(this, generation, words) }
}
