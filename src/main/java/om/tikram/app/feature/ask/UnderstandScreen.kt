package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.Bubble
import om.tikram.app.design.CardHeader
import om.tikram.app.design.ChatComposer
import om.tikram.app.design.HypothesisMeter
import om.tikram.app.design.LinkText
import om.tikram.app.design.MicUi
import om.tikram.app.design.QuestionCard
import om.tikram.app.design.SameVisitChoices
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen

/**
 * The assistant's questions about the problem, in the conversation they were asked in: each open
 * question card takes its answer (a chip, several chips, "don't know" or the customer's words),
 * a failed answer offers its retry, and the composer below sends follow-ups and corrections.
 * [readOnlyTranscript] draws only the questions and their thread, for the Describe conversation
 * that holds them inline.
 */
@Composable
fun UnderstandScreen(
    state: UnderstandUiState,
    back: () -> Unit,
    onAnswerOption: (id: String, code: String) -> Unit,
    onDontKnow: (id: String) -> Unit,
    onRetry: (() -> Unit)? = null,
    serverWait: ServerWait = ServerWait.None,
    onWaitLonger: () -> Unit = {},
    onRetryAnswer: (clientMessageId: String) -> Unit = {},
    onContinueAnswer: (AnswerContinuationOffer) -> Unit = {},
    evidenceLines: List<ChatLine> = emptyList(),
    onPlayVoice: (VoiceAction) -> Unit = {},
    onPhotoRef: @Composable (messageId: String) -> Unit = {},
    loadPhoto: (suspend (PhotoNote) -> ByteArray?)? = null,
    loadVideo: (suspend (PhotoNote) -> ByteArray?)? = null,
    mediaKind: (suspend (String) -> String?)? = null,
    editingMessageId: String? = null,
    editingWords: String = "",
    editingTypeInstead: Boolean = false,
    editingSending: Boolean = false,
    onEditGiven: (messageId: String) -> Unit = {},
    onEditWordsChange: (String) -> Unit = {},
    editError: String? = null,
    voice: MicUi? = null,
    onOpenComposer: () -> Unit = {},
    composerPlaceholder: String? = null,
    describeDraft: String? = null,
    onDescribeChange: (String) -> Unit = {},
    onDescribeSubmit: () -> Unit = {},
    onAttach: () -> Unit = {},
    onConfirmFix: () -> Unit = {},
    voiceLine: @Composable (messageId: String) -> Unit = {},
    onAnswerMulti: (id: String, codes: List<String>) -> Unit = { _, _ -> },
    onOpenQuestion: (id: String, words: String) -> Unit = { _, _ -> },
    sendEnabled: Boolean = true,
    waitingLabel: String? = null,
    readOnlyTranscript: Boolean = false,
    includeHypothesisSummary: Boolean = true,
    onToggleSameVisit: (id: String, code: String) -> Unit = { _, _ -> },
) {
    val body: @Composable ColumnScope.() -> Unit = {
        if (includeHypothesisSummary && state.hypotheses.isNotEmpty()) {
            TikramCard(padding = 16.dp) {
                CardHeader(stringResource(R.string.aku_meterT), subtitle = stringResource(R.string.aku_meterS))
                HypothesisMeter(state.hypotheses)
            }
        }
        if (!readOnlyTranscript) {
            evidenceLines.forEach { line ->
                val key = line.key
                when {
                    line.voice != null && key != null -> voiceLine(key)
                    line.photo != null -> DescribePhotoBubble(line.photo, loadPhoto, loadVideo, mediaKind)
                    else -> Bubble(line.text, mine = line.me)
                }
            }
        }
        state.thread.forEach { item ->
            when (item) {
                is UnderstandThreadItem.ConciergeText -> Bubble(item.text)
                is UnderstandThreadItem.Question -> UnderstandQuestionCard(
                    item.value, onAnswerOption, onDontKnow, onAnswerMulti, onOpenQuestion, onToggleSameVisit,
                )
                is UnderstandThreadItem.CustomerText -> {
                    Bubble(item.text, mine = true)
                    item.failedClientId?.let { id ->
                        LinkText(stringResource(R.string.aku_answer_retry_button)) { onRetryAnswer(id) }
                    }
                    if (item.outcomeUnknown) BodyText(stringResource(R.string.aku_answer_outcome_unknown))
                }
                is UnderstandThreadItem.CustomerVoice -> {
                    voiceLine(item.messageId)
                    item.failedClientId?.let { id ->
                        LinkText(stringResource(R.string.aku_answer_retry_button)) { onRetryAnswer(id) }
                    }
                }
                is UnderstandThreadItem.CustomerMedia -> onPhotoRef(item.messageId)
            }
        }
        state.continuationOffer?.let { offer ->
            BodyText(stringResource(R.string.aku_answer_outcome_unknown))
            if (!state.continuationSending) {
                LinkText(stringResource(R.string.aku_answer_retry_button)) { onContinueAnswer(offer) }
            }
        }
        state.failedAnswerRetryId?.let { id ->
            BodyText(stringResource(R.string.aku_answer_retry_offer))
            LinkText(stringResource(R.string.aku_answer_retry_button)) { onRetryAnswer(id) }
        }
        state.gasOutside?.let { BodyText(it) }
        if (state.thinking) BodyText(stringResource(R.string.mf_state_loading_title))
        ConversationWait(serverWait, onWaitLonger)
        onRetry?.let { retry -> LinkText(stringResource(R.string.mf_retry), retry) }
    }
    if (readOnlyTranscript) {
        Column(Modifier.fillMaxWidth().testTag("understand-inline"), verticalArrangement = Arrangement.spacedBy(10.dp), content = body)
        return
    }
    TikramScreen {
        Column(Modifier.fillMaxSize()) {
            TikramAppBar(
                stringResource(R.string.aku_title),
                onBack = back,
                step = if (state.showQuestionProgress && state.of > 0) {
                    stringResource(R.string.aku_step, state.step.toString(), state.of.toString())
                } else {
                    null
                },
            )
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = body,
            )
            if (!sendEnabled) waitingLabel?.let { BodyText(it) }
            ChatComposer(
                placeholder = composerPlaceholder,
                onCamera = onAttach,
                onType = onOpenComposer,
                onMic = onOpenComposer,
                mask = voice,
                draftText = describeDraft,
                onDraftTextChange = onDescribeChange,
                onSend = onDescribeSubmit,
                sendEnabled = sendEnabled,
                sendDisabledHint = waitingLabel,
            )
        }
    }
}

/** One question card of the thread, answered through the screen's callbacks. */
@Composable
private fun UnderstandQuestionCard(
    question: QuestionUi,
    onAnswerOption: (String, String) -> Unit,
    onDontKnow: (String) -> Unit,
    onAnswerMulti: (String, List<String>) -> Unit,
    onOpenQuestion: (String, String) -> Unit,
    onToggleSameVisit: (String, String) -> Unit,
) {
    QuestionCard(
        text = question.text,
        state = question.state,
        modifier = Modifier.testTag("understand-question-${question.id}"),
        questionId = question.id,
        answer = question.answer,
        why = question.why,
        options = question.options,
        optionCodes = question.optionCodes,
        optionCodeList = question.optionCodeList,
        selectedOptionCodes = question.selectedOptionCodes,
        answerMode = question.answerMode,
        answerPending = question.answerPending,
        answerLocked = question.answerLocked,
        closed = question.closed,
        onAnswer = { label ->
            if (label == question.dontKnow) onDontKnow(question.id)
            else onAnswerOption(question.id, question.optionCodes[label] ?: label)
        },
        onAnswerMulti = { codes -> onAnswerMulti(question.id, codes) },
        onAnswerText = { words -> onOpenQuestion(question.id, words) },
        examples = question.examples,
        dontKnow = question.dontKnow,
        onDontKnow = { onDontKnow(question.id) },
        sameVisitChoices = if (question.sameVisit.isNotEmpty()) {
            {
                SameVisitChoices(question.sameVisit, question.answerLocked, { code -> onToggleSameVisit(question.id, code) })
            }
        } else {
            null
        },
    )
}
