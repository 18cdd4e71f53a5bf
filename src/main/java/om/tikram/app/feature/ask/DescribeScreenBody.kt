/*
 * Builds the describe screen from two composables: one lays out the fixed parts of the screen, and
 * the other fills the scrolling conversation. describeScreenChrome stacks the status inset, the
 * app bar, an optional offline strip and a weighted area, then puts an entry composer or a chat
 * composer below them. It chooses between a single pane and a two-pane scaffold, and passes a flag
 * to the caller's movableConversation lambda that says whether the thinking card belongs in the
 * conversation. describeScreenBody lists the greeting, the opening inputs, the later lines and the
 * inline cards in order. The app bar and the about sheet both use the shared aboutKarimOpen state,
 * one to open the sheet and the other to close it.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.ScrollState
import om.tikram.app.design.Bubble
import om.tikram.app.design.GhostButton
import om.tikram.app.design.QuestionAnswerField
import om.tikram.app.design.ThinkingCard
import om.tikram.app.design.VoiceNoteBubble
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.adaptive.layout.PaneAdaptedValue
import androidx.compose.material3.adaptive.layout.PaneScaffoldDirective
import androidx.compose.material3.adaptive.layout.SupportingPaneScaffold
import androidx.compose.material3.adaptive.layout.ThreePaneScaffoldValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.AskAppBar
import om.tikram.app.design.ChatComposer
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.LocalAdaptiveWindowInfo
import om.tikram.app.design.MicUi
import om.tikram.app.design.OfflineStrip
import om.tikram.app.design.WindowWidthClass
import om.tikram.app.design.statusBarInset

/**
 * Each of these four helpers wraps one VoiceAction variant around the line's key, so each voice
 * lambda in describeScreenBody stays a single call and the handler can tell which voice line
 * acted.
 */
private fun describeVoiceToggle(onVoice: (VoiceAction) -> Unit, key: String) {
    onVoice(VoiceAction.Toggle(key))
}

private fun describeVoiceSeek(onVoice: (VoiceAction) -> Unit, key: String, position: Float) {
    onVoice(VoiceAction.Seek(key, position))
}

private fun describeVoiceOriginal(onVoice: (VoiceAction) -> Unit, key: String) {
    onVoice(VoiceAction.Original(key))
}

private fun describeVoiceType(onVoice: (VoiceAction) -> Unit, key: String) {
    onVoice(VoiceAction.Type(key))
}

/**
 * Gives back whatever composable the State holds at the moment of the call, and reading .value
 * during composition makes the reader recompose when the renderer changes.
 */
private fun currentConversationRenderer(
    renderer: State<@Composable (Boolean) -> Unit>,
): @Composable (Boolean) -> Unit = renderer.value

// Main body of the describe screen: status inset, app bar, offline strip, the
// conversation area in a single or split-pane layout, and the entry or composer below.
@Composable
internal fun describeScreenChrome(
    onBack: () -> Unit,
    state: DescribeUiState,
    entry: DescribeEntryUi?,
    entryColumn: Boolean,
    mic: MicUi?,
    onDescribeDraft: (String) -> Unit,
    onAddPhotos: () -> Unit,
    onMic: () -> Unit,
    onStartQuestions: () -> Unit,
    onCamera: () -> Unit,
    onType: () -> Unit,
    onDraft: (String) -> Unit,
    onSendDraft: () -> Unit,
    composerSendEnabled: Boolean,
    composerSendDisabledHint: String?,
    aboutKarimOpen: MutableState<Boolean>,
    inlineQuestionSummary: (@Composable () -> Unit)?,
    movableConversation: (@Composable (showThinkingCard: Boolean) -> Unit),
    tikramScreen: BoxScope,
): Unit {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(statusBarInset()))
        // The thinking dot shows whenever state.thinking is not null, whatever it holds; onExitAsk
        // only sets the shared flag, and the about sheet further down reads it.
        AskAppBar(
            onBack = onBack,
            showThinkingDot = state.thinking != null,
            onExitAsk = { aboutKarimOpen.value = true }
        )
        // The strip needs both conditions, so it stays hidden while any ServerWait other than None
        // is active, even when the device is offline.
        if (state.offline && state.serverWait == ServerWait.None) {
            OfflineStrip(stringResource(R.string.sh_offline_strip))
        }
        // weight(1f) gives this box all the height left over by the app bar, the strip and the
        // composer, and BoxWithConstraints makes its measured width available as maxWidth.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1.0f)
                .fillMaxWidth()
        ) {
            // maxWidth.value is a Float in dp and toInt truncates it, so 599.7dp is passed on as
            // 599.
            val wDp = maxWidth.value.toInt()
            // The layout rests on three inputs: the truncated width, whether the window class is
            // Expanded, and whether a summary composable was supplied.
            val layout = questionsPaneLayout(
                contentWidthDp = wDp,
                expandedWindow = LocalAdaptiveWindowInfo.current.widthClass == WindowWidthClass.Expanded,
                summaryAvailable = inlineQuestionSummary != null
            )
            // Of the three cases, both single-pane cases pass true so the thinking card stays
            // inside the conversation; only the split case passes false.
            if (!layout.showSupportingPane && entryColumn) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // The outer TopCenter box centres this column, which is capped at
                    // DescribeEntryColumnMaxWidth, and the test tag lets UI tests find the
                    // narrowed column.
                    Box(
                        modifier = Modifier
                            .widthIn(max = DescribeEntryColumnMaxWidth)
                            .fillMaxHeight()
                            .testTag("describe-entry-column"),
                        contentAlignment = Alignment.TopStart
                    ) {
                        movableConversation(true)
                    }
                }
            } else if (!layout.showSupportingPane) {
                movableConversation(true)
            } else {
                // The directive allows two side-by-side partitions with no spacer between them and
                // makes the supporting pane's width the default pane width.
                val paneCfg = PaneScaffoldDirective.Default.copy(
                    maxHorizontalPartitions = 2,
                    horizontalPartitionSpacerSize = 0.dp,
                    defaultPanePreferredWidth = layout.supportingWidthDp.dp
                )
                // With primary and secondary Expanded and tertiary Hidden, the main and supporting
                // panes always appear together.
                val paneValue = ThreePaneScaffoldValue(
                    primary = PaneAdaptedValue.Expanded,
                    secondary = PaneAdaptedValue.Expanded,
                    tertiary = PaneAdaptedValue.Hidden
                )
                SupportingPaneScaffold(
                    directive = paneCfg,
                    value = paneValue,
                    mainPane = {
                        Box(
                            modifier = Modifier
                                .preferredWidth(layout.conversationWidthDp.dp)
                                .fillMaxHeight()
                                .testTag("questions-conversation-pane"),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Passing false here leaves the thinking card out of the conversation
                            // while the summary pane is on screen.
                            movableConversation(false)
                        }
                    },
                    supportingPane = {
                        Column(
                            modifier = Modifier
                                .preferredWidth(layout.supportingWidthDp.dp)
                                .fillMaxHeight()
                                .testTag("questions-supporting-pane")
                                .padding(16.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // When the summary is null this pane is composed empty.
                            inlineQuestionSummary?.invoke()
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        // A non-null entry takes the place of the chat composer completely, so the two composers
        // never appear together.
        if (entry != null) {
            // In column mode the entry composer is centred and capped at the same
            // DescribeEntryColumnMaxWidth as the conversation column, so their edges line up.
            val entryMod = if (entryColumn) {
                Modifier
                    .fillMaxWidth()
                    .wrapContentWidth(Alignment.CenterHorizontally)
                    .widthIn(max = DescribeEntryColumnMaxWidth)
            } else {
                Modifier
            }
            DescribeEntryComposer(
                entry = entry,
                mic = mic,
                onDraft = onDescribeDraft,
                onAddPhotos = onAddPhotos,
                onMic = onMic,
                onStart = onStartQuestions,
                modifier = entryMod
            )
        } else {
            // The same onMic drives both composers; here the mic state goes in as mask, and
            // whether send is enabled, with its hint, comes from the caller.
            ChatComposer(
                placeholder = state.composerPlaceholder,
                onCamera = onCamera,
                onType = onType,
                onMic = onMic,
                modifier = Modifier.testTag("ask-conversation-composer"),
                mask = mic,
                draftText = state.draft,
                onDraftTextChange = onDraft,
                onSend = onSendDraft,
                sendEnabled = composerSendEnabled,
                sendDisabledHint = composerSendDisabledHint,
                showHomeIndicator = true
            )
        }
    }
    // This reads the flag outside the Column, so the sheet is composed after the whole column;
    // onClose clears the same state that onExitAsk set.
    val showAbout = aboutKarimOpen.value
    if (showAbout) {
        AboutKarimSheet(onClose = { aboutKarimOpen.value = false })
    }
    // HomeIndicatorMock is called as an extension on the BoxScope that was passed in, because this
    // function has no BoxScope receiver of its own.
    tikramScreen.HomeIndicatorMock()
}

// The conversation of the describe screen, in its scroll: the hello, the picked path, the opening
// voice note, photo and typed words, the later lines, then the inline cards and the waits.
// includeSummary is false in the split layout, where the summary sits in the supporting pane.
@Composable
internal fun describeScreenBody(
    scroll: ScrollState,
    state: DescribeUiState,
    loadPhoto: (suspend (PhotoNote) -> ByteArray?)?,
    loadVideo: (suspend (PhotoNote) -> ByteArray?)?,
    resolveMediaKind: (suspend (String) -> String?)?,
    onRetrySend: (String) -> Unit,
    onPlay: (() -> Unit)?,
    onTryNow: () -> Unit,
    inlineRecovery: (@Composable () -> Unit)?,
    inlineQuestions: (@Composable () -> Unit)?,
    inlineQuestionsWithSummary: (@Composable (Boolean) -> Unit)?,
    inlineSummary: (@Composable () -> Unit)?,
    hidePathChip: Boolean,
    onRound: (RoundEventUi) -> Unit,
    onVoice: (VoiceAction) -> Unit,
    editingVoiceId: String?,
    onFixVoice: (String) -> Unit,
    editingVoiceTypeInstead: Boolean,
    onSendVoiceEdit: (String) -> Unit,
    editingVoiceWords: String,
    editingVoiceSending: Boolean,
    voiceEditError: String?,
    includeSummary: Boolean,
) {
    // The caller owns the ScrollState, so it can read or drive the position; the padding comes
    // after verticalScroll and so sits inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Bubble(text = state.hello, fromUser = false)
        // The path bubble is left out when hidePathChip is true or when no path has been picked.
        if (!hidePathChip) state.selectedPath?.let { Bubble(text = it, fromUser = true) }
        state.voice?.let { voice ->
            Bubble(text = voice.transcript, fromUser = true)
            // The play button, labelled with the voice duration, appears only when an onPlay
            // handler was supplied.
            if (onPlay != null) GhostButton(voice.duration, onPlay)
        }
        state.photo?.let { DescribePhotoBubble(it, loadPhoto, loadVideo, resolveMediaKind) }
        state.typed?.let { Bubble(text = it, fromUser = true) }
        // The retry button passes the failed typed message's client id back to onRetrySend.
        state.typedFailedClientId?.let { id -> GhostButton(stringResource(R.string.mf_retry), { onRetrySend(id) }) }
        state.later.forEach { line ->
            val key = line.key ?: line.text
            val voice = line.voice
            val round = line.round
            // The branches are tried in order: round, then the voice line being edited, then
            // voice, then photo, then plain text, so a line holding both a round and a voice is
            // shown as a round.
            when {
                round != null -> {
                    // The round's own line text wins, and the line's text is the fallback when it
                    // is null.
                    Bubble(text = round.line ?: line.text, fromUser = false)
                    // Only a round event that opens something is offered as a button.
                    if (round.opens) GhostButton(round.statusLabel, { onRound(round) })
                }
                // Only the line whose key equals editingVoiceId turns into an edit field; with
                // editingVoiceTypeInstead the field starts empty rather than prefilled with the
                // heard words.
                voice != null && editingVoiceId == key -> {
                    // The transcript being fixed: typed instead of the words heard when asked.
                    QuestionAnswerField(
                        placeholder = line.text,
                        onSend = onSendVoiceEdit,
                        prefillText = if (editingVoiceTypeInstead) "" else editingVoiceWords,
                        sending = editingVoiceSending,
                    )
                    // An edit error shows as a bubble from the other side, directly under the
                    // field.
                    voiceEditError?.let { Bubble(text = it, fromUser = false) }
                }
                voice != null -> VoiceNoteBubble(
                    voice = voice,
                    onToggle = { describeVoiceToggle(onVoice, key) },
                    onSeek = { describeVoiceSeek(onVoice, key, it) },
                    onOriginal = { describeVoiceOriginal(onVoice, key) },
                    onType = { describeVoiceType(onVoice, key) },
                    onFixTranscript = { onFixVoice(key) },
                )
                line.photo != null -> DescribePhotoBubble(line.photo, loadPhoto, loadVideo, resolveMediaKind)
                else -> Bubble(text = line.text, fromUser = line.me)
            }
            // A retry button follows any kind of line that has a failedClientId, whichever branch
            // drew the line itself.
            line.failedClientId?.let { id -> GhostButton(stringResource(R.string.mf_retry), { onRetrySend(id) }) }
        }
        inlineRecovery?.invoke()
        // The variant with a summary flag takes priority and receives includeSummary; plain
        // inlineQuestions runs only when that variant is null.
        if (inlineQuestionsWithSummary != null) inlineQuestionsWithSummary(includeSummary) else inlineQuestions?.invoke()
        if (includeSummary) inlineSummary?.invoke()
        // In the split layout the thinking card gives way to the summary pane.
        if (includeSummary) state.thinking?.let { ThinkingCard(it.label, it.facts) }
        // The error line and the server wait come last, so they always sit at the bottom of the
        // scrolled content.
        state.errorLine?.let { Bubble(text = it, fromUser = false) }
        ConversationWait(state.serverWait, onTryNow)
    }
}
