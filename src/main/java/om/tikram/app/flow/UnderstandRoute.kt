/*
 * Builds the question-card screen state from a FlowModel and an AskView, and routes the screen's
 * callbacks back into the model. Card lines become questions in layers: first the base card, then
 * the newest optimistic answer, then the persisted reply, then the same-visit choices. Progress,
 * the chat thread, voice and photo evidence rows and the composer action all derive from those
 * questions and the view's messages. The transcript edit lives in local MutableState that is
 * shared with UnderstandMessageItem. A hardware send hook is installed on the model after each
 * composition and cleared on dispose. While a persisted answer is unfinished, most answer and
 * composer callbacks do nothing.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import om.tikram.app.R
import om.tikram.app.design.emergencyStringResource
import om.tikram.app.feature.ask.ChatLine
import om.tikram.app.feature.ask.DescribePhotoBubble
import om.tikram.app.feature.ask.UnderstandScreen
import om.tikram.app.feature.ask.UnderstandUiState
import om.tikram.app.feature.ask.loadChatPhoto
import om.tikram.app.feature.ask.loadChatVideo
import om.tikram.app.voice.PlayState

/**
 * sharedView lets a host pass its own AskView so both read the same messages. inline skips
 * AskFollower, cuts the thread before the first question card, drops media from the thread and
 * makes the transcript read-only.
 */
@Composable
internal fun UnderstandRoute(
    model: FlowModel,
    back: () -> Unit,
    replace: (String) -> Unit,
    sharedView: AskView? = null,
    inline: Boolean = false,
    includeHypothesisSummary: Boolean = true,
) {
    // Without a shared view, one AskView is remembered per model for this route.
    val view = sharedView ?: rememberAskView(model)
    if (!inline) {
        // Only the standalone route runs AskFollower with the replace navigation callback.
        AskFollower(model, view, "ak-understand", replace)
    }

    val lines = cardLines(model, view, false)
    val dontKnow = stringResource(R.string.aku_dont_know)
    val notDone = stringResource(R.string.ob10_skip)
    val optimisticAnswers = model.visibleOptimisticCardAnswers()
    // A Boolean gate: when true, the composer action becomes Waiting, the mic UI is null, and the
    // answer, attach, open-composer and same-visit callbacks below do nothing.
    val persistedUnfinishedAnswer = persistedUnfinishedAnswer(
        cards = lines.map { line -> line.message },
        messages = view.messages,
    )
    // The offer survives only while the model reports it visible; otherwise it is null, which also
    // forces continuationSending to false.
    val answerContinuationOffer = persistedUnknownAnswerOffer(
        threadId = model.threadId,
        requestFromSeq = model.askFromSeq,
        cards = lines.map { line -> line.message },
        messages = view.messages,
    )?.takeIf { offer ->
        model.continuationOfferVisible(offer)
    }

    // The result stays index-aligned with lines, which the progress and confirmation lists below
    // rely on.
    val questions = lines.map { line ->
        val base = understandQuestion(
            id = line.id,
            done = line.done,
            card = line.message,
            messages = view.messages,
            ask = model.questions[line.id],
            fallbackText = line.message.text.orEmpty(),
            dontKnow = dontKnow,
            notDone = notDone,
        )
        // Only the last optimistic answer in the list for this question id is projected; with
        // none, null is passed and the base question goes through projectOptimisticAnswer.
        val afterOptimisticAnswer = optimisticAnswers
            .lastOrNull { it.questionId == line.id }
            .let { optimistic ->
                projectOptimisticAnswer(
                    question = base,
                    local = optimistic,
                    otherAnswersLocked = understandOtherAnswersLocked(model),
                )
            }
        // A persisted reply found for the card is applied after the optimistic layer, and
        // sameVisit is always replaced by freshly computed choices.
        projectPersistedAnswerQuestion(
            question = afterOptimisticAnswer,
            reply = answerReplyForCard(line.message, view.messages),
        ).copy(
            sameVisit = sameVisitChoices(
                card = line.message,
                ask = model.questions[line.id],
                language = model.language,
                ticked = model.sameVisitTicks[line.id].orEmpty(),
            ),
        )
    }
    // Each confirmation flag lines up with the question at the same index, because both lists are
    // mapped from lines.
    val progress = understandQuestionProgress(
        questions = questions,
        confirmations = lines.map { line ->
            isUnderstandConfirmation(line.message, model.questions[line.id])
        },
    )
    // When this is false, onRetry is passed as null.
    val detailsMissing = needsQuestionRetry(
        ids = lines.map { it.id },
        questions = model.questions,
        failed = view.failedQuestionIds,
    )
    // Passed to every gas-valve answer and composer send below; it depends on the messages and on
    // which safety prompts the model has acked.
    val gasSafetyId = openGasSafetyId(view.messages, model.safetyAcked)
    val valveHere = lines.any { isValveLine(model, it) }

    // Play state and author name for the voice evidence lines.
    val playFlow = remember(model.voice) {
        // Without a voice player, a fresh default PlayState flow is used so collection always has
        // a source. remember keyed on model.voice keeps the same flow across recompositions.
        model.voice?.player?.state ?: MutableStateFlow(PlayState())
    }
    // The State object is kept as well as its value, because UnderstandMessageItem receives
    // playState itself.
    val playState = playFlow.collectAsStateWithLifecycle()
    val play by playState
    // Collecting the session flow here recomposes the route when the signed-in name changes.
    val myName = verifiedCurrentName(
        model.backend.session.state.collectAsStateWithLifecycle().value,
    )
    val photoAttachedLabel = stringResource(R.string.flow_photo_attached)

    // Held as a MutableState, not only a delegate, so UnderstandMessageItem can read and write the
    // same edit.
    val editingState = remember { mutableStateOf<TranscriptEdit?>(null) }
    var editing by editingState
    val editingBinding = editing?.binding
    val currentEditingBinding = model.transcriptBinding()
    // Re-runs when either the edit's binding or the model's current binding changes, and drops an
    // edit whose binding is no longer current.
    LaunchedEffect(editingBinding, currentEditingBinding) {
        val current = editing ?: return@LaunchedEffect
        if (!model.transcriptBindingCurrent(current.binding)) {
            editing = null
        }
    }
    // Only computed while editing: a non-blank server message wins, otherwise the failure's string
    // resource is used.
    val editError = editing?.let { model.conversationError }?.let { failure ->
        failure.server?.takeIf(String::isNotBlank) ?: stringResource(failure.res)
    }

    // One line per voice message, and one line per media note of each photo message.
    val evidenceLines = understandEvidenceForRequest(
        messages = view.messages,
        fromSeq = model.askFromSeq,
        openingVoiceClientMessageId = model.openingVoiceClientMessageId,
        openingVoiceMessageId = model.openingVoiceMessageId,
    ).flatMap { row ->
        when (row) {
            is UnderstandEvidenceRow.Voice -> listOf(voiceChatLine(model, row.message, play, myName))
            is UnderstandEvidenceRow.Photo -> evidenceMediaNotes(
                message = row.message,
                label = photoAttachedLabel,
                time = muscatTime(row.message.sentAt),
            ).mapIndexed { index, note ->
                ChatLine(
                    text = "",
                    me = true,
                    photo = note,
                    key = if (index == 0) row.message.id else "${row.message.id}#$index",
                )
            }
        }
    }

    // Inline, the thread ends just before the first question card.
    val threadLimit = if (inline) {
        (
            view.messages.firstOrNull { it.kind == "question_card" }?.seq
                ?: model.askFromSeq
            ) - 1L
    } else {
        // Standalone, the thread starts at askFromSeq. Inline, if the first question card has seq
        // 40, the limit is 39; with no card it is askFromSeq − 1.
        model.askFromSeq
    }
    val thread = understandThread(
        messages = view.messages,
        questions = questions,
        fromSeq = threadLimit,
        pendingTexts = model.optimisticTexts,
        openingVoiceClientMessageId = model.openingVoiceClientMessageId,
        openingVoiceMessageId = model.openingVoiceMessageId,
        optimisticAnswers = optimisticAnswers,
        dontKnow = dontKnow,
        notDone = notDone,
        includeMedia = !inline,
    )
    // An unfinished persisted answer forces the waiting path, whatever the model itself reports.
    val composerAction = understandComposerAction(
        correction = model.awaitingCorrection,
        waiting = persistedUnfinishedAnswer || understandComposerWaiting(model),
        questions = questions,
    )

    // Reassigned after every successful composition so the hook captures the current
    // composerAction, lines and gasSafetyId, not values from an earlier frame.
    SideEffect {
        model.sendUnderstandComposerFromHardware = {
            // A waiting action or an empty draft reports unhandled, so the composer is not collapsed.
            val handled = composerAction != UnderstandComposerAction.Waiting && model.describeDraft.isNotBlank()
            if (handled) {
                // Sending comes before collapsing, and collapseComposerAfterSend receives the same
                // action that was sent.
                understandComposerSend(model, composerAction, persistedUnfinishedAnswer, lines, gasSafetyId, replace)
                model.collapseComposerAfterSend(composerAction)
            }
            handled
        }
    }
    // Keyed on model, so the hook is cleared when this route leaves composition or the model
    // changes, and no stale lambda stays reachable.
    DisposableEffect(model) {
        onDispose { model.sendUnderstandComposerFromHardware = null }
    }
    UnderstandScreen(
        state = UnderstandUiState(
            step = progress.step,
            of = progress.total,
            hypotheses = meterRows(view.spec),
            questions = questions,
            thread = thread,
            continuationOffer = answerContinuationOffer,
            continuationSending = answerContinuationOffer != null &&
                model.continuationSending(answerContinuationOffer),
            failedAnswerRetryId = understandFailedAnswerRetry(model),
            thinking = model.turnPending,
            correction = model.awaitingCorrection,
            gasOutside = if (valveHere && model.gasValveGate == GasValveGate.Unsafe) {
                // An unsafe valve gate takes priority over the airing note, but only while a valve
                // card is among the lines.
                emergencyStringResource(R.string.p0_safety_gas_outside)
            } else if (model.gasAiringNote) {
                emergencyStringResource(R.string.p0_safety_gas_after_yes)
            } else {
                null
            },
            showQuestionProgress = progress.showQuestionProgress,
        ),
        back = back,
        onAnswerOption = { id, code ->
            if (!persistedUnfinishedAnswer) {
                // Resolves the card so valve questions can take the gas path; an id with no
                // matching line falls through to the plain answer.
                val item = lines.firstOrNull { it.id == id }
                if (item != null && isValveLine(model, item)) {
                    model.dontKnow(id, dontKnow)
                    // gate is true only for code "y"; every other code counts as unsafe. dontKnow
                    // is recorded for the card first.
                    model.answerGasValve(
                        gate = code == "y",
                        safetyId = gasSafetyId,
                        proceed = replace,
                    )
                } else {
                    // Non-valve cards, and ids with no matching line, go through the normal answer
                    // path.
                    model.answer(id, code, dontKnow)
                }
            }
        },
        onDontKnow = { id ->
            if (!persistedUnfinishedAnswer) {
                val item = lines.firstOrNull { it.id == id }
                if (item != null && isValveLine(model, item)) {
                    model.dontKnow(id, dontKnow)
                    // "Don't know" on the valve card is treated as gate false, with a no-op
                    // proceed, so no navigation follows.
                    model.answerGasValve(gate = false, safetyId = gasSafetyId, proceed = { _ -> })
                } else {
                    model.dontKnow(id, dontKnow)
                }
            }
        },
        onRetry = if (detailsMissing) {
            { model.retry() }
        } else {
            null
        },
        serverWait = rememberServerWait(),
        onWaitLonger = { wakeServer(model) },
        onRetryAnswer = { clientMessageId -> model.retryOptimistic(clientMessageId) },
        onContinueAnswer = { offer -> model.continueUnknownAnswer(offer) },
        evidenceLines = evidenceLines,
        onPlayVoice = { action -> onVoiceAction(model, view.messages, action) },
        onPhotoRef = { messageId ->
            val message = view.messages.firstOrNull { it.id == messageId }
            if (message != null) {
                // Renders one bubble per media note of the referenced message; an id not found in
                // the view's messages renders nothing.
                evidenceMediaNotes(
                    message = message,
                    label = photoAttachedLabel,
                    time = muscatTime(message.sentAt),
                ).forEach { note ->
                    DescribePhotoBubble(
                        photo = note,
                        loadPhoto = { model.understandPhotoBytes(it) },
                        loadVideo = { model.understandVideoBytes(it) },
                        resolveMediaKind = { model.understandMediaKind(it) },
                    )
                }
            }
        },
        loadPhoto = { note -> model.understandPhotoBytes(note) },
        loadVideo = { note -> model.understandVideoBytes(note) },
        mediaKind = { mediaId -> model.understandMediaKind(mediaId) },
        editingMessageId = editing?.messageId,
        editingWords = editing?.words.orEmpty(),
        editingTypeInstead = editing?.typeInstead == true,
        editingSending = editing?.sending == true,
        onEditGiven = { messageId ->
            val binding = model.transcriptBinding()
            val source = view.messages.firstOrNull { it.id == messageId }
            val words = source?.transcript?.words() ?: source?.text.orEmpty()
            model.conversationError = null
            if (binding != null) {
                // Words come from the transcript when one exists, otherwise the message text.
                // Without a current binding no edit starts, though the conversation error is still
                // cleared.
                editing = TranscriptEdit(messageId = messageId, typeInstead = false, words = words, binding = binding)
            }
        },
        onEditWordsChange = { words ->
            editing = editing?.copy(words = words, typeInstead = true)
        },
        editError = editError,
        voice = if (persistedUnfinishedAnswer) null else rememberMicUi(model),
        onOpenComposer = {
            if (!persistedUnfinishedAnswer) {
                // Opening the composer always closes the attachment chooser first.
                model.attachChooserOpen = false
                if (!model.composerOpen) {
                    // The draft is invalidated only when the composer goes from closed to open, so
                    // reopening an open composer keeps the text.
                    model.invalidateComposerDraft()
                }
                model.composerOpen = true
            }
        },
        composerPlaceholder = stringResource(
            understandComposerPlaceholder(composerAction, model.awaitingCorrection),
        ),
        describeDraft = model.describeDraft.takeIf {
            // The draft is shown only while the composer is open, the chooser is closed and the
            // sheet is not pinned; otherwise null is passed.
            model.composerOpen && !model.attachChooserOpen && !model.composerSheetPinned
        },
        onDescribeChange = { next ->
            if (next.isBlank()) model.understandDraftAction = null
            if (model.describeDraft.isBlank() && next.isNotBlank() && model.understandDraftAction == null) {
                // A draft begins only on the blank-to-text transition with no action set. Typing
                // "a" into an empty draft starts it with the current composerAction, and clearing
                // the text resets the action first.
                model.beginUnderstandDraft(composerAction)
            }
            model.describeDraft = next
        },
        onDescribeSubmit = {
            val handled = composerAction != UnderstandComposerAction.Waiting && model.describeDraft.isNotBlank()
            if (handled) {
                // Uses the same handled check as the hardware hook, so an empty draft or a Waiting
                // action sends nothing and leaves the composer open.
                understandComposerSend(model, composerAction, persistedUnfinishedAnswer, lines, gasSafetyId, replace)
                model.collapseComposerAfterSend(composerAction)
            }
        },
        onAttach = {
            if (!persistedUnfinishedAnswer) openConversationAttachmentChooser(model)
        },
        onConfirmFix = {
            model.attachChooserOpen = false
            if (!model.composerOpen) {
                // Unlike onOpenComposer, this path resets the draft action when the draft is blank
                // and begins a new draft whenever the composer was closed.
                model.invalidateComposerDraft()
                if (model.describeDraft.isBlank()) model.understandDraftAction = null
                model.beginUnderstandDraft(composerAction)
            }
            model.composerOpen = true
        },
        voiceLine = { messageId ->
            UnderstandMessageItem(view, model, myName.orEmpty(), playState, editError, editingState, messageId)
        },
        onAnswerMulti = { id, codes ->
            if (!persistedUnfinishedAnswer) {
                model.answerMulti(id, codes, dontKnow)
            }
        },
        onOpenQuestion = { id, words ->
            if (!persistedUnfinishedAnswer) {
                // Failure is ignored here through an empty onFailed.
                sendQuestionText(model, lines, gasSafetyId, id, words, onFailed = {}, replace = replace)
            }
        },
        sendEnabled = understandComposerSendEnabled(composerAction),
        waitingLabel = if (composerAction == UnderstandComposerAction.Waiting) {
            // A hint is only shown for the Waiting action; its text depends on whether a persisted
            // answer is unfinished.
            stringResource(understandWaitingHint(model, persistedUnfinishedAnswer))
        } else {
            null
        },
        readOnlyTranscript = inline,
        includeHypothesisSummary = includeHypothesisSummary,
        onToggleSameVisit = { id, code ->
            if (!persistedUnfinishedAnswer) model.toggleSameVisit(id, code)
        },
    )
}
