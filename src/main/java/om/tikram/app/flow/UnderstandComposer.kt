/*
 * Turns persisted messages, local optimistic answers and the shared FlowModel into the state of
 * the understand composer and its question cards. Persisted answer turns that are still thinking,
 * or that failed with one of two outcome-unknown codes, lock their questions and can produce a
 * continuation offer. understandComposerAction picks what a send will do, and the draft helpers
 * pin that action when typing starts and re-check it at send time. The waiting, lock and retry
 * helpers read the same optimistic answers, so the hint, the send gate and the action stay
 * consistent.
 */
package om.tikram.app.flow

import om.tikram.app.R
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.design.QuestionState
import om.tikram.app.feature.ask.AnswerContinuationOffer
import om.tikram.app.feature.ask.QuestionUi

/**
 * True when any card's reply turn is still thinking or failed with an outcome-unknown code;
 * replies are looked up in the raw message list.
 */
internal fun persistedUnfinishedAnswer(
    cards: List<Message>,
    messages: List<Message>,
): Boolean = cards.any { card ->
        val turn = answerReplyForCard(card, messages)?.answerTurn
        turn?.status == "thinking" ||
            (
                turn?.status == "failed" &&
                    turn?.failureCode.let { failureCode ->
                        failureCode == "owner_gone_outcome_unknown" ||
                            failureCode == "continuation_outcome_unknown"
                    }
                )
    }

/**
 * Yields null for a null or blank thread id, or when no card qualifies. A card is skipped unless
 * its turn failed with an outcome-unknown code, its kind is card_answer, text or voice, and both
 * its client message id and turn id are non-blank.
 */
internal fun persistedUnknownAnswerOffer(
    threadId: String?,
    requestFromSeq: Long,
    cards: List<Message>,
    messages: List<Message>,
): AnswerContinuationOffer? {
    val resolvedThreadId = threadId?.takeIf { it.isNotBlank() } ?: return null
    // Replies are matched against canonicalAnswers output here, not the raw list used by
    // persistedUnfinishedAnswer.
    val canonicalMessages = canonicalAnswers(messages)
    return cards
        .asSequence()
        .mapNotNull { card ->
            val answer = answerReplyForCard(card, canonicalMessages) ?: return@mapNotNull null
            val turn = answer.answerTurn ?: return@mapNotNull null
            if (turn.status != "failed" ||
                (
                    turn.failureCode != "owner_gone_outcome_unknown" &&
                        turn.failureCode != "continuation_outcome_unknown"
                    )
            ) {
                return@mapNotNull null
            }
            val kind = answer.kind
                ?.takeIf { knownKind ->
                    knownKind == "card_answer" || knownKind == "text" || knownKind == "voice"
                }
                ?: return@mapNotNull null
            val clientMessageId = answer.clientMessageId?.takeIf(String::isNotBlank)
                ?: return@mapNotNull null
            val failedAnswerTurnId = turn.id.takeIf(String::isNotBlank)
                ?: return@mapNotNull null
            // Pairing with seq lets maxByOrNull pick the latest answer: qualifying answers at seq
            // 4 and 9 give the offer for seq 9. On equal seq, the first card in order wins.
            answer.seq to AnswerContinuationOffer(
                resolvedThreadId,
                requestFromSeq,
                answer.id,
                clientMessageId,
                failedAnswerTurnId,
                kind,
            )
        }
        .maxByOrNull { (sequence, _) -> sequence }
        ?.second
}

internal fun projectPersistedAnswerQuestion(
    question: QuestionUi,
    reply: Message?,
): QuestionUi {
    if (reply == null) return question
    val turn = reply.answerTurn ?: return question
    // Any other failure code, or a missing turn, leaves the question unchanged.
    val unknown = turn.status == "failed" &&
        (
            turn.failureCode == "owner_gone_outcome_unknown" ||
                turn.failureCode == "continuation_outcome_unknown"
            )
    if (turn.status != "thinking" && !unknown) return question
    return question.copy(
        state = QuestionState.Pending,
        answerLocked = true,
        outcomeUnknown = unknown && reply.kind == "text" && question.answer != null,
    )
}

internal fun answerCodesForCard(card: Message, messages: List<Message>): List<String> {
    val answer = answerReplyForCard(card, messages)
    if (answer?.kind != "card_answer") return emptyList()
    val reply = answer.card ?: return emptyList()
    // A dont_know reply replaces any chips, so the result is then exactly that one code.
    if (reply.bool("dont_know") == true) return listOf("dont_know")
    return payloadStrings(reply, "chips")
}

internal fun projectOptimisticAnswer(
    question: QuestionUi,
    local: OptimisticCardAnswer?,
    otherAnswersLocked: Boolean,
): QuestionUi {
    // If there is already a real answer, or no local one, only the lock changes. It locks when a
    // local answer exists or other answers are locked.
    if (question.answer != null || local == null) {
        return question.copy(
            answerLocked = local != null || otherAnswersLocked,
        )
    }
    return question.copy(
        answer = local.label,
        answerPending = local.thinking,
        answerLocked = true,
        selectedOptionCodes = local.answer.chips?.toSet().orEmpty(),
    )
}

internal fun understandComposerSendEnabled(action: UnderstandComposerAction): Boolean =
    action != UnderstandComposerAction.Waiting

internal fun understandComposerPlaceholder(
    action: UnderstandComposerAction,
    correction: Boolean,
): Int = when {
    correction -> R.string.aku_correction
    action is UnderstandComposerAction.AnswerQuestion -> R.string.aku_type
    else -> R.string.akd_field
}

/**
 * Returns whether onSend ran. Sending is refused when the action is Waiting or the caller reports
 * waiting right now.
 */
internal fun dispatchUnderstandComposerSend(
    action: UnderstandComposerAction,
    waitingNow: Boolean,
    onSend: () -> Unit,
): Boolean {
    if (!understandComposerSendEnabled(action) || waitingNow) return false
    onSend()
    return true
}

// Puts the unsent words back only while no later send has bumped the generation
// and the shared draft is still empty.
internal fun restoreUnderstandComposerDraft(
    model: FlowModel,
    sentGeneration: Long,
    words: String,
    action: UnderstandComposerAction,
) {
    if (sentGeneration == model.composerDraftGeneration && model.describeDraft.isBlank()) {
        model.describeDraft = words
        model.understandDraftAction = action
        model.composerOpen = true
    }
}

internal fun updateDescribeInlineComposerDraft(
    model: FlowModel,
    words: String,
    action: UnderstandComposerAction,
    questionsInline: Boolean,
) {
    // Blank text drops the pinned action. The first non-blank text typed into an empty, unpinned
    // draft pins the current action if questions are inline, else FollowUp. The draft text is
    // always stored last.
    if (words.isBlank()) {
        model.understandDraftAction = null
    } else if (model.describeDraft.isBlank() && model.understandDraftAction == null) {
        model.beginUnderstandDraft(
            if (questionsInline) action
            else UnderstandComposerAction.FollowUp,
        )
    }
    model.describeDraft = words
}

internal fun describeInlineSendAction(
    model: FlowModel,
    current: UnderstandComposerAction,
    questionsInline: Boolean,
): UnderstandComposerAction {
    val fallback = if (questionsInline) {
        current
    } else {
        UnderstandComposerAction.FollowUp
    }
    return resolveUnderstandDraftSendAction(model, fallback)
}

internal fun resolveUnderstandDraftSendAction(
    model: FlowModel,
    current: UnderstandComposerAction,
): UnderstandComposerAction {
    val pinned = model.understandDraftSendAction(current)
    // A draft pinned to a question falls back to FollowUp once the current question differs or
    // that question already has an entry in answers. Example: pinned AnswerQuestion(q1), current
    // AnswerQuestion(q2) gives FollowUp.
    return if (
        pinned is UnderstandComposerAction.AnswerQuestion &&
            (pinned != current || pinned.id in model.answers)
    ) {
        UnderstandComposerAction.FollowUp
    } else {
        pinned
    }
}

internal fun understandComposerWaiting(model: FlowModel): Boolean {
    val pending = model.visibleOptimisticCardAnswers()
    // A failed optimistic answer counts as waiting only while a correction is awaited.
    return model.turnPending ||
        pending.any { it.thinking } ||
        (model.awaitingCorrection && pending.any { it.failed })
}

internal fun understandOtherAnswersLocked(model: FlowModel): Boolean =
    model.turnPending || model.visibleOptimisticCardAnswers().any { it.thinking }

internal fun understandFailedAnswerRetry(model: FlowModel): String? {
    if (model.turnPending) return null
    // When several answers failed, the most recent visible one is retried; none is offered while a
    // turn is pending.
    return model.visibleOptimisticCardAnswers().lastOrNull { it.failed }?.clientMessageId
}

internal fun understandWaitingHint(
    model: FlowModel,
    persistedWaiting: Boolean = false,
): Int = if (
        !persistedWaiting &&
            !understandOtherAnswersLocked(model) &&
            understandFailedAnswerRetry(model) != null
    ) {
        R.string.aku_answer_retry_offer
    } else {
        R.string.mf_state_loading_title
    }

internal fun understandComposerAction(
    correction: Boolean,
    waiting: Boolean,
    questions: List<QuestionUi>,
): UnderstandComposerAction = when {
    // Waiting takes precedence over correction. Outside correction, the first question that is
    // Now, unanswered and unlocked is answered, else the action is FollowUp.
    waiting -> UnderstandComposerAction.Waiting
    !correction ->
        questions
            .firstOrNull { it.state == QuestionState.Now && it.answer == null && !it.answerLocked }
            ?.let { UnderstandComposerAction.AnswerQuestion(it.id) }
            ?: UnderstandComposerAction.FollowUp
    else -> UnderstandComposerAction.Correction
}

internal fun understandQuestionProgress(
    questions: List<QuestionUi>,
    confirmations: List<Boolean> = questions.indices.map { false },
): UnderstandQuestionProgress {
    fun isConfirmation(index: Int) = confirmations.getOrElse(index) { false }
    // Indexes beyond the confirmations list count as non-confirmations.
    val questionIndexes = questions.indices.filterNot(::isConfirmation)
    val total = questionIndexes.size
    val answered = questionIndexes.count { questions[it].state == QuestionState.Done }
    // Example: five questions, one a confirmation, two Done gives total 4 and current 3. With all
    // four Done, 5 is capped to 4, and no questions gives 0.
    val current = if (total == 0) 0 else (answered + 1).coerceAtMost(total)
    // Numbered progress shows only while a non-confirmation question is Now.
    val hasNumberedProgress = questionIndexes.any { questions[it].state == QuestionState.Now }
    return UnderstandQuestionProgress(
        current,
        total,
        hasNumberedProgress,
    )
}

internal fun isUnderstandConfirmation(
    card: Message,
    ask: QuestionAsk?,
): Boolean = (ask?.cardCode ?: cardString(card.card, "card_code")) == "QC.GENERIC.CONFIRM"
