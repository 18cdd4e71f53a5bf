package om.tikram.app.feature.ask

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.isActive
import om.tikram.app.design.LocalAdaptiveWindowInfo
import om.tikram.app.design.MicUi
import om.tikram.app.design.TikramScreen

/** How long a first reply may take, in milliseconds, before it counts as slow. */
const val SLOW_REPLY_AFTER_MS: Long = 20_000

private const val SPEC_TOP_RECT_PX: Float = 100_000f

// Test tags for the Describe, Understand and about-sheet surfaces.
const val JobSpecPhotoTag: String = "job-spec-photo"

const val SafetyValveQuestionTag: String = "safety-valve-question"

const val UnderstandOpenQuestionTag: String = "understand-open-question"

const val UnderstandComposerTag: String = "understand-composer"

const val JobSpecExplanationTag: String = "job-spec-explanation"

const val AboutKarimSheetTag: String = "about-karim-sheet"

const val AboutKarimScrimTag: String = "about-karim-scrim"

const val AboutKarimCardTag: String = "about-karim-card"

const val AboutKarimTitleTag: String = "about-karim-title"

const val AboutKarimBodyTag: String = "about-karim-body"

const val AboutKarimWhyTitleTag: String = "about-karim-why-title"

const val AboutKarimWhyBodyTag: String = "about-karim-why-body"

const val AboutKarimOkTag: String = "about-karim-ok"

const val DescribeEntryColumnTag: String = "describe-entry-column"

const val DescribeEntryFieldTag: String = "describe-entry-field"

const val DescribeEntryStartTag: String = "describe-entry-start"

const val DescribeEntryPathTag: String = "describe-entry-path"

const val DescribeEntryPhotosTag: String = "describe-entry-photos"

@Composable
fun DescribeScreen(
    state: DescribeUiState,
    onBack: () -> Unit,
    onPlay: (() -> Unit)? = null,
    onFact: ((Int) -> Unit)? = null,
    onCamera: () -> Unit,
    onType: () -> Unit,
    onMic: () -> Unit,
    mic: MicUi? = null,
    /** Handles the voice bubble's buttons. */
    onVoice: (VoiceAction) -> Unit = {},
    editingVoiceId: String? = null,
    editingVoiceWords: String = "",
    editingVoiceTypeInstead: Boolean = false,
    editingVoiceSending: Boolean = false,
    voiceEditError: String? = null,
    onFixVoice: (String) -> Unit = {},
    onSendVoiceEdit: (String) -> Unit = {},
    /** Load the bytes of a sent photo or video; null when media cannot be opened. */
    loadPhoto: (suspend (PhotoNote) -> ByteArray?)? = null,
    loadVideo: (suspend (PhotoNote) -> ByteArray?)? = null,
    /** Looks up which kind of media a sent item is. */
    resolveMediaKind: (suspend (String) -> String?)? = null,
    onDraft: (String) -> Unit = {},
    onSendDraft: () -> Unit = {},
    onDescribeDraft: (String) -> Unit = {},
    onAddPhotos: () -> Unit = {},
    onStartQuestions: () -> Unit = {},
    onTryNow: () -> Unit = {},
    onRetrySend: (String) -> Unit = {},
    onRound: (RoundEventUi) -> Unit = {},
    inlineQuestions: (@Composable () -> Unit)? = null,
    inlineQuestionsWithSummary: (@Composable (Boolean) -> Unit)? = null,
    inlineQuestionSummary: (@Composable () -> Unit)? = null,
    inlineQuestionSummaryVersion: String? = null,
    inlineRecovery: (@Composable () -> Unit)? = null,
    inlineRecoveryVersion: String? = null,
    inlineSummary: (@Composable () -> Unit)? = null,
    inlineQuestionVersion: Long? = null,
    inlineSummaryVersion: String? = null,
    composerSendEnabled: Boolean = true,
    /** Plain-language reason the send control is disabled. */
    composerSendDisabledHint: String? = null,
) {
    // Shared by the body and the follow effect, which scrolls it to maxValue.
    val scroll = rememberScrollState()
    // Whether the about sheet is open.
    val aboutKarimOpen = remember { mutableStateOf(false) }
    val inspection = LocalInspectionMode.current

    // Follow the content, not the count, so a reply longer than the viewport keeps
    // revealing as it grows.
    val line = state.later.lastOrNull()
    // Prefer the line's key and fall back to its text; null when there are no later lines.
    val tail = line?.key ?: line?.text
    val marks = DescribeFollowMarks(
        tail = tail,
        typed = state.typed,
        typedFailedClientId = state.typedFailedClientId,
        voice = state.voice != null,
        photo = state.photo != null,
        photoOpens = state.photoOpens,
        thinking = state.thinking != null,
        errorLine = state.errorLine,
        serverWait = state.serverWait,
        questionVersion = inlineQuestionVersion,
        summaryVersion = inlineSummaryVersion,
        recoveryVersion = inlineRecoveryVersion,
        summaryShown = inlineSummary != null
    )
    // The last seen marks, held in a single-slot array so the effect can read and
    // write it without causing recomposition.
    val followSeen = remember { arrayOfNulls<DescribeFollowSeen>(1) }
    // A scroll still owed; cleared only once a scroll attempt ends while the effect is active.
    val followOwed = remember { booleanArrayOf(false) }
    // Keyed on marks, so each change cancels the running scroll and starts over; followOwed
    // carries an unfinished scroll into the next run.
    LaunchedEffect(marks) {
        // Previews and inspection get no real frames, so following is skipped there.
        if (inspection) return@LaunchedEffect
        // The debt is only ever raised here; an unchanged or non-moving marks value leaves an
        // existing debt in place.
        if (describeFollowMoves(followSeen[0], marks)) followOwed[0] = true
        // Stored before scrolling, so a cancelled run still counts these marks as seen and the
        // next comparison starts from them.
        followSeen[0] = followSeen[0].after(marks)
        if (followOwed[0]) {
            try {
                // Wait one frame so newly added content is laid out and maxValue covers it before
                // scrolling.
                withFrameNanos { }
                scroll.animateScrollTo(scroll.maxValue)
            } finally {
                // A run cancelled by a newer marks value is no longer active and leaves the debt
                // set, so the next run scrolls even if its own marks would not move the view.
                if (isActive) followOwed[0] = false
            }
        }
    }

    val entry = state.describeEntry
    // The column layout only applies while a describe entry exists; otherwise it stays false
    // without reading the window info.
    val entryColumn = if (entry != null) describeEntryUsesColumn(
        LocalAdaptiveWindowInfo.current,
        LocalConfiguration.current.screenWidthDp
    ) else false
    // Hide the path chip once a problem has been selected.
    val hidePathChip = entryColumn && !entry?.selectedProblem.isNullOrBlank()
    // One stable content slot for both composer placements. Current state and callbacks
    // reach it through rememberUpdatedState while the movableContentOf identity holds.
    val currentConversationRenderer = rememberUpdatedState<@Composable (Boolean) -> Unit> { includeSummary ->
        describeScreenBody(
            scroll, state, loadPhoto, loadVideo, resolveMediaKind, onRetrySend,
            onPlay, onTryNow, inlineRecovery, inlineQuestions, inlineQuestionsWithSummary,
            inlineSummary,
            hidePathChip, onRound, onVoice, editingVoiceId, onFixVoice,
            editingVoiceTypeInstead, onSendVoiceEdit, editingVoiceWords,
            editingVoiceSending, voiceEditError, includeSummary
        )
    }
    // Remembered without keys, so the same movable content identity lasts for the whole screen.
    // Moving it between composer placements keeps its inner state instead of recreating it, and it
    // always draws with the latest renderer.
    val movableConversation = remember { movableContentOf { includeSummary: Boolean -> currentConversationRenderer.value(includeSummary) } }

    TikramScreen {
        // Passes the screen's receiver scope so the chrome can lay out inside it.
        describeScreenChrome(
            onBack, state, entry, entryColumn, mic, onDescribeDraft, onAddPhotos,
            onMic, onStartQuestions, onCamera, onType, onDraft,
            onSendDraft, composerSendEnabled, composerSendDisabledHint, aboutKarimOpen,
            inlineQuestionSummary, movableConversation, this
        )
    }
}

// Read and write access to the about-sheet open state.
private fun readAboutKarimOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writeAboutKarimOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

