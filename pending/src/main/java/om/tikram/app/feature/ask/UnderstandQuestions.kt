/*
 * Renders the understand screen's conversation from UnderstandUiState: an optional hypothesis
 * meter, a highlighted outside notice, each thread item in order, then retry, wait, exit and
 * footer controls. Data flows one way from state into design components, and user actions come
 * back through the lambda parameters. Answer callbacks are bound to the question id before they
 * reach QuestionCard. A non-null continuation offer hides every per-item outcome-unknown note and
 * replaces the failed-answer retry.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Bubble
import om.tikram.app.design.BodyText
import om.tikram.app.design.CardHeader
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HypothesisMeter
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.MicUi
import om.tikram.app.design.QuestionCard
import om.tikram.app.design.QuestionState
import om.tikram.app.design.SameVisitChoices
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.bidiIsolate
import om.tikram.app.design.emberText

// Lays out the question thread, the answer controls, the retry and exit actions
// and the footer.
@Composable
internal fun UnderstandQuestions(
    state: UnderstandUiState,
    chrome: UnderstandChrome,
    onBack: () -> Unit,
    onAnswer: (String, String) -> Unit,
    onAnswerMulti: (String, List<String>) -> Unit,
    onAnswerText: (String, String) -> Unit,
    mic: MicUi,
    onMic: () -> Unit,
    onRetry: (() -> Unit)?,
    serverWait: ServerWait,
    onTryNow: () -> Unit,
    onRetrySend: (String) -> Unit,
    onContinueAnswer: (AnswerContinuationOffer) -> Unit,
    voiceNote: @Composable (String) -> Unit,
    mediaNote: @Composable (String) -> Unit,
    onQuestionTop: (Int) -> Unit = {},
    includeHypothesisSummary: Boolean = true,
    onSameVisit: (String, String) -> Unit = { _, _ -> },
) {
    // The meter needs both the caller's opt-in and at least one hypothesis; passing
    // includeHypothesisSummary = false omits the card even when hypotheses exist.
    if (includeHypothesisSummary && state.hypotheses.isNotEmpty()) {
        TikramCard(padding = 16.dp) {
            CardHeader(
                stringResource(R.string.aku_meterT),
                subtitle = stringResource(R.string.aku_meterS),
            )
            HypothesisMeter(hypotheses = state.hypotheses)
        }
    }
    // Copying the property to a local lets the isNullOrBlank check smart-cast it to a non-null
    // String before it is passed to bidiIsolate.
    val gasOutside = state.gasOutside
    if (!gasOutside.isNullOrBlank()) {
        TikramText(
            bidiIsolate(gasOutside),
            TikramType.titleMedium,
            color = LocalTikramColors.current.emberText,
        )
    }
    // When the server has not sent an interleaved thread, the questions render
    // alone.
    val thread = state.thread.ifEmpty {
        state.questions.map { UnderstandThreadItem.Question(it) }
    }
    // Questions, voice and media are keyed by their ids, so their composition state follows them
    // when items move. Text items have no id and are keyed by position. A customer text at index 3
    // gets "customer-text:3", and an item inserted before it shifts it to "customer-text:4", which
    // resets its state. The prefixes keep a question id from colliding with an equal message id.
    thread.forEachIndexed { index, item ->
        androidx.compose.runtime.key(
            when (item) {
                is UnderstandThreadItem.Question -> "question:${item.value.id}"
                is UnderstandThreadItem.CustomerText -> "customer-text:$index"
                is UnderstandThreadItem.CustomerVoice -> "voice:${item.messageId}"
                is UnderstandThreadItem.CustomerMedia -> "media:${item.messageId}"
                is UnderstandThreadItem.ConciergeText -> "concierge-text:$index"
            },
        ) {
        when (item) {
            is UnderstandThreadItem.CustomerVoice -> {
                voiceNote(item.messageId)
                // Any retry from here sends failedClientId back through onRetrySend, the same
                // callback used by the failed-answer retry below.
                FailedSend(item.failedClientId, onRetrySend)
                if (item.thinkingAfter) {
                    // The wait card gets an empty list and sits directly under the customer's
                    // message it follows, with 4dp of top padding.
                    ReplyWaitCard(emptyList(), onTryNow, Modifier.padding(top = 4.dp))
                }
                // The note is suppressed while a continuation offer exists, because the offer
                // block after the thread already shows the retry text and button.
                if (item.outcomeUnknown && state.continuationOffer == null) {
                    BodyText(
                        stringResource(R.string.aku_answer_outcome_unknown),
                        muted = true,
                    )
                }
            }
            is UnderstandThreadItem.CustomerMedia -> mediaNote(item.messageId)
            is UnderstandThreadItem.ConciergeText ->
                Bubble(
                    item.text,
                    false,
                    senderPrefix = chatSpeakerNameResource(item.senderKind)?.let { stringResource(it) },
                )
            is UnderstandThreadItem.CustomerText -> {
                Bubble(item.text, true)
                FailedSend(item.failedClientId, onRetrySend)
                if (item.thinkingAfter) ReplyWaitCard(emptyList(), onTryNow, Modifier.padding(top = 4.dp))
                if (item.outcomeUnknown && state.continuationOffer == null) {
                    BodyText(
                        stringResource(R.string.aku_answer_outcome_unknown),
                        muted = true,
                    )
                }
            }
            is UnderstandThreadItem.Question -> {
                val value = item.value
                // Each answer lambda is remembered with the callback and the question value as
                // keys. QuestionCard then receives the same lambda across recompositions until
                // either key changes.
                QuestionCard(
                    text = value.text,
                    state = value.state,
                    modifier =
                        if (value.state == QuestionState.Now) {
                            Modifier
                                .testTag("understand-open-question")
                                .onGloballyPositioned { onQuestionTop(it.positionInParent().y.toInt()) }
                        } else {
                            Modifier
                        },
                    answer = value.answer,
                    why = value.why,
                    options = value.options,
                    answerPending = value.answerPending,
                    answerLocked = value.answerLocked,
                    onAnswer = remember(onAnswer, value) { { option: String -> onAnswer(value.id, option) } },
                    answerMode = value.answerMode,
                    questionId = value.id,
                    optionCodes = value.optionCodes,
                    optionCodeList = value.optionCodeList,
                    selectedOptionCodes = value.selectedOptionCodes,
                    onAnswerMulti =
                        remember(onAnswerMulti, value) { { codes: List<String> -> onAnswerMulti(value.id, codes) } },
                    closed = value.closed,
                    onAnswerText =
                        remember(onAnswerText, value) { { text: String -> onAnswerText(value.id, text) } },
                    mic = mic,
                    onMic = onMic,
                    examples = value.examples,
                    dontKnow = value.dontKnow,
                    onDontKnow =
                        remember(value, onAnswerMulti, onAnswer) {
                            {
                                // In multi mode, "don't know" is sent as the one-item code list
                                // ["dont_know"]. Other modes send the question's dontKnow value as
                                // a single option, and the tap does nothing when that value is
                                // null.
                                if (value.answerMode == "multi") {
                                    onAnswerMulti(value.id, listOf("dont_know"))
                                } else {
                                    value.dontKnow?.let { onAnswer(value.id, it) }
                                }
                            }
                        },
                    sameVisitChoices =
                        value.sameVisit.takeIf { it.isNotEmpty() }?.let { choices ->
                            {
                                // This slot is built only for a non-empty sameVisit list, so
                                // QuestionCard receives null otherwise. The choices lock together
                                // with the answer through answerLocked.
                                SameVisitChoices(
                                    choices = choices,
                                    locked = value.answerLocked,
                                    onChoice =
                                        remember(onSameVisit, value) {
                                            { visitId: String -> onSameVisit(value.id, visitId) }
                                        },
                                )
                            }
                        },
                )
                if (value.outcomeUnknown && state.continuationOffer == null) {
                    BodyText(
                        stringResource(R.string.aku_answer_outcome_unknown),
                        muted = true,
                    )
                }
            }
        }
        }
    }
    // The continuation offer wins over failedAnswerRetryId. Its button is disabled while
    // continuationSending is true, so a second tap cannot resend mid-flight.
    val continuationOffer = state.continuationOffer
    if (continuationOffer != null) {
        BodyText(stringResource(R.string.aku_answer_retry_offer), muted = true)
        GhostButton(
            stringResource(R.string.aku_answer_retry_button),
            onClick = remember(onContinueAnswer, continuationOffer) { { onContinueAnswer(continuationOffer) } },
            enabled = !state.continuationSending,
            fullWidth = true,
        )
    } else {
        // This fallback shows the same text and button, but it resends by client message id and
        // has no disabled state.
        state.failedAnswerRetryId?.let { clientMessageId ->
            BodyText(stringResource(R.string.aku_answer_retry_offer), muted = true)
            GhostButton(
                stringResource(R.string.aku_answer_retry_button),
                onClick = remember(onRetrySend, clientMessageId) { { onRetrySend(clientMessageId) } },
                fullWidth = true,
            )
        }
    }
    // ConversationWait receives serverWait on every composition, and its try-now action shares
    // onTryNow with the in-thread wait cards.
    ConversationWait(serverWait, onTryNow)
    // Gated off while a server wait is on.
    if (onRetry != null && serverWait == ServerWait.None) {
        // When onRetry is null, no retry button is shown at all.
        GhostButton(stringResource(R.string.mf_retry), onClick = onRetry, fullWidth = true)
    }
    // The exit button appears only when chrome.showExit is set, and it routes to onBack.
    if (chrome.showExit) {
        GhostButton(stringResource(R.string.sh_control_back), onClick = onBack, fullWidth = true)
    }
    // The footer spans the full width and is centered, with 28dp above and 22dp below it, closing
    // the column.
    BodyText(
        stringResource(R.string.aku_foot),
        muted = true,
        align = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 28.dp, bottom = 22.dp),
    )
}
