/*
 * Lays out the understand screen as a column: a spacer for the status bar, the app bar, a weighted
 * middle area, and the chat composer pinned underneath. A home indicator is drawn on top of that
 * column. The middle area switches layout on whether evidence exists, and both layouts render the
 * same question block with identical arguments. The function makes no decisions of its own beyond
 * that switch, the step label and the placeholder fallback; each callback and edit or mic value is
 * passed through unchanged.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.ChatComposer
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.MicUi
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.statusBarInset

// Body of the understand screen, drawn inside TikramScreen: app bar, the
// evidence and question list, the composer and the home indicator.
@Composable
private fun BoxScope.UnderstandScreenContent(
    state: UnderstandUiState,
    onBack: () -> Unit,
    evidence: List<EvidenceUi>,
    scroll: ScrollState,
    lazy: LazyListState,
    onVoice: (String) -> Unit,
    loadPhoto: (String, Any?) -> Unit,
    loadVideo: (String, Any?) -> Unit,
    resolveMediaKind: (String, Any?) -> MediaKind,
    editingId: String?,
    editingWords: String?,
    editingTypeInstead: Boolean,
    editingSending: Boolean,
    onFix: (String?) -> Unit,
    onSendEdit: (String?) -> Unit,
    editError: String?,
    onAnswer: (UnderstandQuestion, String) -> Unit,
    onAnswerMulti: (UnderstandQuestion, List<String>) -> Unit,
    onAnswerText: (UnderstandQuestion, String) -> Unit,
    mic: MicUi,
    onMic: () -> Unit,
    onRetry: () -> Unit,
    serverWait: ServerWait,
    onTryNow: () -> Unit,
    onRetrySend: (UnderstandQuestion) -> Unit,
    onContinueAnswer: (UnderstandQuestion) -> Unit,
    voiceNote: (UnderstandQuestion, String, String) -> Unit,
    mediaNote: (UnderstandQuestion, MediaKind, String) -> Unit,
    onSameVisit: (UnderstandQuestion, List<String>) -> Unit,
    composerPlaceholder: String?,
    onCamera: () -> Unit,
    onType: () -> Unit,
    composerDraft: String,
    onComposerDraft: (String) -> Unit,
    onSendComposerDraft: () -> Unit,
    composerSendEnabled: Boolean,
    composerSendDisabledHint: String?,
    onQuestionTop: (Dp) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // Reserves the status bar height first so the app bar starts below it rather than
        // underneath it.
        Spacer(Modifier.height(statusBarInset()))
        // Computed once per composition and shared by the app bar's step label and both question
        // calls, so they agree on what to show.
        val chrome = understandChrome(state)
        // The step text is formatted from state.step and state.of, for example 2 and 5; when
        // chrome.showStep is false the bar gets null instead.
        TikramAppBar(
            title = stringResource(R.string.aku_title),
            step = if (chrome.showStep) stringResource(R.string.aku_step, state.step, state.of) else null,
            onBack = onBack,
        ) {
            AiMark(state.thinking)
        }
        // With no evidence, a plain scrolling column driven by the ScrollState is used; otherwise
        // the LazyListState drives a lazy list.
        if (evidence.isEmpty()) {
            // weight(1f) gives this area all height left over after the app bar and composer,
            // keeping the composer at the bottom.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(scroll).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // This argument list is repeated in the lazy branch; a change to it must be made
                // in both places.
                UnderstandQuestions(
                    state, chrome, onBack, onAnswer, onAnswerMulti, onAnswerText, mic, onMic,
                    onRetry, serverWait, onTryNow, onRetrySend, onContinueAnswer, voiceNote, mediaNote,
                    onQuestionTop, onSameVisit = onSameVisit,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
                state = lazy,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The two items use fixed, distinct keys, which a LazyColumn requires to be
                // unique.
                item(key = "evidence") {
                    UnderstandEvidenceBlock(
                        evidence, onVoice, loadPhoto, loadVideo, resolveMediaKind,
                        editingId, editingWords, editingTypeInstead, editingSending, onFix,
                        onSendEdit, editError,
                    )
                }
                item(key = "questions") {
                    // The list's 12.dp spacing applies only between the two items, so this column
                    // repeats it between the question block's own children.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        UnderstandQuestions(
                            state, chrome, onBack, onAnswer, onAnswerMulti, onAnswerText, mic, onMic,
                            onRetry, serverWait, onTryNow, onRetrySend, onContinueAnswer, voiceNote, mediaNote,
                            onQuestionTop, onSameVisit = onSameVisit,
                        )
                    }
                }
            }
        }
        ChatComposer(
            composerPlaceholder ?: stringResource(R.string.akd_field),
            onCamera,
            onType,
            onMic,
            Modifier.testTag("understand-composer"),
            mic = mic,
            draft = composerDraft,
            onDraftChange = onComposerDraft,
            onSendDraft = onSendComposerDraft,
            sendEnabled = composerSendEnabled,
            sendDisabledHint = composerSendDisabledHint,
            embedded = true,
        )
    }
    // Placed after the column inside the Box, so it is drawn over the content instead of taking
    // space in the column.
    HomeIndicatorMock()
}
