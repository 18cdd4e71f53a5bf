package om.tikram.app.feature.ask

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt
import om.tikram.app.design.MicUi
import om.tikram.app.design.QuestionState
import om.tikram.app.design.TikramScreen

// Plain data for the chat thread (no resources, no state).

/** Who said a line in the conversation. */
enum class ChatSpeaker { Host, You }

/** One line in the conversation thread. */
data class ChatLine(
    val id: String,
    val speaker: ChatSpeaker,
    val text: String,
    /** A question asks, an answer answers, media is an attached photo/video/voice
     *  note — it renders as a real attachment, never a text line. */
    val kind: ChatLineKind = ChatLineKind.Answer,
    /** The open question this attaches to; null for the user's free talk
     *  ("New note") or an uploaded video — anything not tied to a question's grid. */
    val questionId: String? = null,
    /** Server ids for a thumbnail that loads lazily into the bubbles AND the room
     *  gallery. thumbnailRangeKey is this row's CARVED object and wins; `ref` is the
     *  legacy concatenated-file locator kept for the old wire shape. Null on lines
     *  this session never received. */
    val visitId: String? = null,
    val ref: String? = null,
    val thumbnailRangeKey: String? = null,
    /** Device voice-note file (picked voice notes only, one IO) — decoded by the
     *  offload holder like media, seeking never slices it. */
    val audioUri: String? = null,
    /** The notebook answer a correction replaced: the answer made a wrong
     *  assumption and was deleted; the correction carries the user's own words. */
    val replacesLineId: String? = null,
    /** Media timestamp for jump/assembly; null = unknown. */
    val mediaStartSeconds: Int? = null,
    val mediaEndSeconds: Int? = null,
    /** Note-local deep-link emphasis; never reorders or merges a visit. */
    val highlight: TextHighlight? = null,
)

/**
 * The whole conversation across all visits: the today-world questions (floor 1)
 * mounted ONCE at the root with their dot grids (open question first/live, then
 * skipped "Later" ones, answered ones shrinking to their recap line), then every
 * terminal past-room question — room questions stay asked in their
 * room and never refloat — threaded with the user's answers, followed by every
 * visit's turns (host replies + their notes). So a note and its answer sit together
 * under the hypothesis that produced them, in the order they happened.
 */
fun chatThread(state: UnderstandUiState, roomsUnderstand: List<CategoryUnderstanding> = emptyList()): List<ChatLine> {
    val hypothesis = state.unit.hypothesis
    val hypothesisLine =
        if (state.questions.isEmpty()) emptyList()
        else listOf(
            ChatLine(
                "hypothesis",
                ChatSpeaker.Host,
                hypothesis,
                ChatLineKind.Note,
            )
        )
    /**
     * Every question gets its own copy of the room notes, tagged with that question's id. The
     * copies are followed by the question's own notes and then its closed exchanges from
     * otherQuestions. A question with no match in otherQuestions adds no exchanges.
     */
    val today = state.questions.flatMap { q ->
        val viewEvidence = state.roomNotes.map {
            ChatLine(
                id = it.id,
                speaker = ChatSpeaker.You,
                text = it.text,
                kind = it.kind,
                questionId = q.id,
                visitId = null,
                ref = null,
                thumbnailRangeKey = null,
                audioUri = null,
                mediaStartSeconds = it.mediaStartSeconds,
                mediaEndSeconds = it.mediaEndSeconds,
            )
        }
        // By position, audioUri is null and n.replacesLineId fills replacesLineId. highlight is
        // not carried over here, unlike the room notes further down.
        viewEvidence + q.notes.map { n ->
            ChatLine(
                n.id, ChatSpeaker.You, n.text, n.kind, q.id, n.visitId, n.ref,
                n.thumbnailRangeKey, null, n.replacesLineId,
                mediaStartSeconds = n.mediaStartSeconds,
                mediaEndSeconds = n.mediaEndSeconds,
            )
        } + state.otherQuestions.find { it.question.id == q.id }
            ?.closures.orEmpty()
            .foldIndexed(emptyList<ChatLine>()) { exchange, acc, closure ->
                val prompt = ChatLine(
                    "${closure.done.id}-prompt",
                    ChatSpeaker.Host,
                    closure.done.question,
                    ChatLineKind.Question,
                    q.id,
                )
                // Each closure yields its prompt, then, for each card, the answer before the
                // follow-up question. Ids number the exchange from 1 and the card from 0, so the
                // third card of the first closure gives "<doneId>-a1-2" and "<doneId>-q1-2".
                acc + prompt + closure.width.flatMapIndexed { line, card ->
                    listOfNotNull(
                        card.answerText?.takeIf { it.isNotBlank() }?.let {
                            // A null or blank answer is dropped, but the card's follow-up question
                            // is still emitted.
                            ChatLine(
                                "${closure.done.id}-a${exchange + 1}-$line",
                                ChatSpeaker.You,
                                it,
                                ChatLineKind.Answer,
                                q.id,
                            )
                        },
                        ChatLine(
                            "${closure.done.id}-q${exchange + 1}-$line",
                            ChatSpeaker.Host,
                            card.next.question,
                            ChatLineKind.Question,
                            q.id,
                            highlight = card.highlight,
                        ),
                    )
                }
            }
    }
    /**
     * A fallen hypothesis with no buckets adds nothing. Two buckets read "Changed 'H' to A (3) / B
     * (1)". windowId fills visitId by position.
     */
    val fallenBuckets = state.fallenHypotheses.flatMap { fallen ->
        if (fallen.buckets.isEmpty()) emptyList()
        else {
            val summary = listOf(
                ChatLine(
                    "fallen-${fallen.id}",
                    ChatSpeaker.Host,
                    "Changed '${fallen.hypothesis}' to ${fallen.buckets.joinToString(" / ") { bucket ->
                        "${bucket.label} (${bucket.count})"
                    }}",
                    ChatLineKind.Note,
                    fallen.questionId,
                    fallen.windowId,
                    null,
                    null,
                    null,
                )
            )
            summary
        }
    }
    /**
     * Only a count of exactly one takes the singular, so zero reads "0 Downloads files".
     */
    val fileHints = if (state.questions.isEmpty()) emptyList()
        else listOf(
            ChatLine(
                "view-evidence-summary",
                ChatSpeaker.Host,
                "App-view hint: ${state.viewFiles.size} Downloads file${if (state.viewFiles.size == 1) "" else "s"} can also be asked about.",
                ChatLineKind.Note,
            )
        )
    /**
     * By position, evidenceRef fills visitId, not ref, so these lines never take the media branch
     * in the line view.
     */
    val descriptors = if (state.questions.isEmpty()) emptyList()
        else state.descriptorCards.map { card ->
            ChatLine(
                "descriptor-${card.id}",
                ChatSpeaker.Host,
                buildString {
                    append(card.label)
                    append(" (")
                    append(card.count)
                    append(")")
                    // Confidence is appended only when present, giving "Label (4)" or "Label (4) ·
                    // high".
                    card.confidence?.let {
                        append(" · ")
                        append(it)
                    }
                },
                ChatLineKind.Note,
                card.questionId,
                card.evidenceRef,
                null,
                null,
                null,
                null,
                card.itemStartSeconds,
                card.itemEndSeconds,
            )
        }
    /**
     * Only events in the "roles" category count, and each observation becomes one Host note.
     */
    val structured = if (state.questions.isEmpty()) emptyList()
        else state.unit.events.filter { it.category == "roles" }.flatMap { event ->
            event.observations.map { observation ->
                ChatLine(
                    "role-${event.id}-${observation.type}",
                    ChatSpeaker.Host,
                    buildString {
                        append(observation.type)
                        append(": ")
                        append(observation.summary)
                        // A count of zero or below is left out of the text.
                        if (observation.count > 0) append(" (${observation.count})")
                    },
                    ChatLineKind.Note,
                    visitId = event.id,
                )
            }
        }
    // One rule — past-room CELLS live in their room (the Understand
    // card), but a TERMINAL (answered/declined) question STAYS as a recap line in
    // the centre thread, its answer nested where it happened. Open questions are the
    // work and live in their cell; done is done, it stays asked — recap, not dead.
    // Grouped by floor, one block per past room in ask order.
    val terminalLines = roomsUnderstand
        .groupBy { (it.question.floor ?: 2) >= 2 }
        .flatMap { (_, rooms) ->
            rooms.flatMap { room ->
                room.closures.foldIndexed(emptyList<ChatLine>()) { exchange, acc, closure ->
                    val prompt = ChatLine(
                        "doneq-${closure.done.id}",
                        ChatSpeaker.Host,
                        closure.done.question,
                        ChatLineKind.Question,
                        room.question.id,
                    )
                    // The "doneq-" prefix keeps these ids apart from the "roomq-" lines that
                    // roomLines builds from the same closures. The prompt id has no suffix.
                    acc + prompt + closure.width.flatMapIndexed { line, card ->
                        listOfNotNull(
                            card.answerText?.takeIf { it.isNotBlank() }?.let {
                                ChatLine(
                                    "doneq-${closure.done.id}-a${exchange + 1}-$line",
                                    ChatSpeaker.You,
                                    it,
                                    ChatLineKind.Answer,
                                    room.question.id,
                                )
                            },
                            ChatLine(
                                "doneq-${closure.done.id}-q${exchange + 1}-$line",
                                ChatSpeaker.Host,
                                card.next.question,
                                ChatLineKind.Question,
                                room.question.id,
                                highlight = card.highlight,
                            ),
                        )
                    }
                }
            }
        }
    // Per room: notes → answers → hypothesis. Notes and answers slot
    // under the hypothesis that produced them.
    val roomLines = roomsUnderstand.flatMap { room ->
        (listOfNotNull(
            room.notes.firstOrNull()?.let {
                // The header appears only when the room has at least one note. descriptors and
                // structured are not per room, so the same lines repeat in every room's block.
                ChatLine("room-evidence-${room.question.id}", ChatSpeaker.Host, "Downloads activity: ${room.fileCount} files", ChatLineKind.Note, room.question.id)
            }
        ) + descriptors + room.notes.map {
            // Block order per room is file header, descriptors, notes, closures, structured, then
            // the hypothesis line. When the room is unverified, that line's visitId slot holds
            // "suggested: <verifyQuestion>".
            ChatLine(
                it.id,
                ChatSpeaker.You,
                it.text,
                it.kind,
                room.question.id,
                it.visitId,
                it.ref,
                it.thumbnailRangeKey,
                null,
                it.replacesLineId,
                mediaStartSeconds = it.mediaStartSeconds,
                mediaEndSeconds = it.mediaEndSeconds,
                highlight = it.highlight,
            )
        } + room.closures.foldIndexed(emptyList<ChatLine>()) { exchange, acc, closure ->
            val prompt = ChatLine(
                "roomq-${closure.done.id}",
                ChatSpeaker.Host,
                closure.done.question,
                ChatLineKind.Question,
                room.question.id,
            )
            acc + prompt + closure.width.flatMapIndexed { line, card ->
                listOfNotNull(
                    card.answerText?.takeIf { it.isNotBlank() }?.let {
                        ChatLine(
                            "roomq-${closure.done.id}-a${exchange + 1}-$line",
                            ChatSpeaker.You,
                            it,
                            ChatLineKind.Answer,
                            room.question.id,
                        )
                    },
                    ChatLine(
                        "roomq-${closure.done.id}-q${exchange + 1}-$line",
                        ChatSpeaker.Host,
                        card.next.question,
                        ChatLineKind.Question,
                        room.question.id,
                        highlight = card.highlight,
                    ),
                )
            }
        } + structured + listOf(
            ChatLine(
                "hypothesis_${room.question.id}", ChatSpeaker.Host,
                room.hypothesis, ChatLineKind.Note, room.question.id,
                if (room.unverified) "suggested: ${room.verifyQuestion}" else null,
            )
        ))
    }
    /**
     * Final order is today's questions, file hint, hypothesis, fallen buckets, terminal recaps,
     * room blocks, then state.thread. With no questions, the hint, hypothesis, descriptor and role
     * lines are all empty.
     */
    return (today + fileHints + hypothesisLine + fallenBuckets + terminalLines + roomLines) + state.thread
}

/** The shipped terminal body for an unanswered question — shared so the chat
 *  thread line and the grid cell both say it. */
const val DEFERRED_BODY = "Come back later"

/** Chrome for the Understand screen: question progress only while a question is open. */
fun understandChrome(state: UnderstandUiState): UnderstandChrome {
    // A question counts as open only while one is in the Now state.
    val open = state.questions.any { it.state == QuestionState.Now }
    // Progress shows only when both the flag is set and a question is open. The second flag is
    // true exactly when none is open.
    return UnderstandChrome(state.showQuestionProgress && open, !open)
}

@Composable
fun UnderstandScreen(
    state: UnderstandUiState,
    onBack: () -> Unit,
    onAnswer: (String, String) -> Unit,
    onDontKnow: (String) -> Unit,
    onRetry: (() -> Unit)? = null,
    serverWait: ServerWait = ServerWait.None,
    onTryNow: () -> Unit = {},
    onRetrySend: (String) -> Unit = {},
    onContinueAnswer: (AnswerContinuationOffer) -> Unit = {},
    evidence: List<ChatLine> = emptyList(),
    onVoice: (VoiceAction) -> Unit = {},
    loadPhoto: (suspend (PhotoNote) -> ByteArray?)? = null,
    loadVideo: (suspend (PhotoNote) -> ByteArray?)? = null,
    resolveMediaKind: (suspend (String) -> String?)? = null,
    editingId: String? = null,
    editingWords: String = "",
    editingTypeInstead: Boolean = false,
    editingSending: Boolean = false,
    onFix: (String) -> Unit = {},
    onSendEdit: (String) -> Unit = {},
    editError: String? = null,
    mic: MicUi? = null,
    onMic: () -> Unit = {},
    composerPlaceholder: String? = null,
    composerDraft: String? = null,
    onComposerDraft: (String) -> Unit = {},
    onSendComposerDraft: () -> Unit = {},
    onCamera: () -> Unit = {},
    onType: () -> Unit = {},
    voiceNote: @Composable (String) -> Unit = {},
    mediaNote: @Composable (String) -> Unit = {},
    openAtPhotos: Boolean = false,
    onAnswerMulti: (String, List<String>) -> Unit = { _, _ -> },
    onAnswerText: (String, String) -> Unit = { _, _ -> },
    composerSendEnabled: Boolean = true,
    composerSendDisabledHint: String? = null,
    inlineOnly: Boolean = false,
    includeHypothesisSummary: Boolean = true,
    onSameVisit: (String, String) -> Unit = { _, _ -> },
) {
    // The inline path renders only the questions, with no evidence, thread, editing, composer or
    // auto-scroll. It is also the only path that honours includeHypothesisSummary.
    if (inlineOnly) {
        UnderstandQuestions(
            state, understandChrome(state), onBack, onAnswer, onAnswerMulti, onAnswerText, mic, onMic, onRetry,
            serverWait, onTryNow, onRetrySend, onContinueAnswer, voiceNote, mediaNote,
            includeHypothesisSummary = includeHypothesisSummary, onSameVisit = onSameVisit,
        )
        return
    }
    val scroll = rememberScrollState()
    val inspection = LocalInspectionMode.current
    // Stays null until the questions block has been laid out once.
    var questionTop by remember { mutableStateOf<Int?>(null) }
    val open = state.questions.any { it.state == QuestionState.Now }
    val withEvidence = evidence.isNotEmpty()
    // With evidence, item 0 is the evidence block; start past it unless photos were asked for.
    val lazy = rememberLazyListState(if (withEvidence && !openAtPhotos) 1 else 0)
    // Re-runs only when these counts or the correction flag change. Edits that keep the same
    // counts do not re-scroll.
    LaunchedEffect(state.questions.size, state.thread.size, state.correction, evidence.size) {
        // Preview and inspection do not run frames, so the effect is skipped there.
        if (inspection) return@LaunchedEffect
        // Wait one frame so the new layout (and questionTop) is measured.
        withFrameNanos { }
        // Anchor to the question only while one is open and no correction is in progress.
        // Otherwise null means scroll to the end.
        val top = if (open && !state.correction) questionTop else null
        if (withEvidence) {
            // Item 1 is the questions block, and questionTop is measured inside it, so it works as
            // an offset into that item. Without one, the large offset is clamped, landing at the
            // end of the list.
            lazy.animateScrollToItem(1, top ?: (Int.MAX_VALUE / 2))
        } else {
            scroll.animateScrollTo(understandScrollTarget(scroll.maxValue, top))
        }
    }
    // Remembered so the same lambda survives recomposition. onGloballyPositioned calls it on every
    // layout pass.
    val onQuestionTop: (Int) -> Unit = remember { { questionTop = it } }
    TikramScreen {
        val lineView: @Composable (ChatLine) -> Unit = { line ->
            val audio = line.audioUri
            when {
                line.id == editingId -> Column {
                    // Keyed by line id, so the field is seeded from editingWords only when a
                    // different line enters editing. Later changes to editingWords are ignored.
                    var words by remember(line.id) { mutableStateOf(editingWords) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextField(
                            value = words,
                            onValueChange = { words = it },
                            modifier = Modifier.weight(1f),
                            enabled = !editingSending,
                            singleLine = !editingTypeInstead,
                        )
                        // Sends the local words, not editingWords. Both the field and the button
                        // lock while a send is in flight.
                        IconButton(onClick = { onSendEdit(words) }, enabled = !editingSending) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                        }
                    }
                    editError?.let { Text(it) }
                }
                // The branch order is the priority. A line with both audioUri and a media id
                // renders as a voice note.
                audio != null -> voiceNote(audio)
                line.ref != null || line.thumbnailRangeKey != null -> mediaNote(line.id)
                // Only the user's own lines are tappable for a fix. Host lines are plain text.
                line.speaker == ChatSpeaker.You -> Text(line.text, Modifier.clickable { onFix(line.id) })
                else -> Text(line.text)
            }
        }
        Column(Modifier.fillMaxSize()) {
            val questions: @Composable () -> Unit = {
                Column {
                    // positionInParent is relative to the enclosing Column, which is the scroll
                    // content in both layouts, so the value can serve as a scroll position.
                    Box(Modifier.onGloballyPositioned { onQuestionTop(it.positionInParent().y.roundToInt()) }) {
                        UnderstandQuestions(
                            state, understandChrome(state), onBack, onAnswer, onAnswerMulti, onAnswerText, mic,
                            onMic, onRetry, serverWait, onTryNow, onRetrySend, onContinueAnswer, voiceNote,
                            mediaNote, includeHypothesisSummary = true, onSameVisit = onSameVisit,
                        )
                    }
                    state.thread.forEach { lineView(it) }
                }
            }
            // The whole questions block and thread form a single lazy item, so only the
            // evidence/questions split is lazy.
            if (evidence.isNotEmpty()) {
                LazyColumn(Modifier.weight(1f), state = lazy) {
                    item { Column { evidence.forEach { lineView(it) } } }
                    item { questions() }
                }
            } else {
                Column(Modifier.weight(1f).verticalScroll(scroll)) { questions() }
            }
            // The hint shows only when sending is disabled and a hint was given.
            if (!composerSendEnabled) composerSendDisabledHint?.let { Text(it) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A null draft shows as an empty field.
                TextField(
                    value = composerDraft.orEmpty(),
                    onValueChange = onComposerDraft,
                    modifier = Modifier.weight(1f),
                    placeholder = composerPlaceholder?.let { hint -> @Composable { Text(hint) } },
                )
                IconButton(onClick = onSendComposerDraft, enabled = composerSendEnabled) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                }
            }
        }
    }
}

@Composable
fun UnderstandQuestions(
    state: UnderstandUiState,
    chrome: UnderstandChrome,
    onBack: () -> Unit,
    onAnswer: (id: String, optionId: String) -> Unit,
    onAnswerMulti: (id: String, optionIds: List<String>) -> Unit = { _, _ -> },
    onAnswerText: (id: String, text: String) -> Unit = { _, _ -> },
    mic: MicUi? = null,
    onMic: () -> Unit = {},
    onRetry: (() -> Unit)? = null,
    serverWait: ServerWait = ServerWait.None,
    onTryNow: () -> Unit = {},
    onRetrySend: (String) -> Unit = {},
    onContinueAnswer: (AnswerContinuationOffer) -> Unit = {},
    voiceNote: @Composable (String) -> Unit = {},
    mediaNote: @Composable (String) -> Unit = {},
    /**
     * The ΜΕΡΑΚΙ player — ONLY as [TikramScreen]'s dark bottom-sheet `content`,
     * above the composer dock. Null everywhere else, so no player can sneak
     * onto another screen. `dockHeight` is the live player-sheet inset the note
     * feed scrolls its last card clear of (past the dock gap, like the keyboard).
     */
    traceSheet: (@Composable (dockHeight: Dp) -> Unit)? = null,
    includeHypothesisSummary: Boolean = true,
    onSameVisit: (String, String) -> Unit = { _, _ -> },
) {
    // traceSheet is forwarded as the scaffold's sheet. Callers that leave it null get no player.
    QuestionsScaffold(state, chrome, onBack, onAnswer, onAnswerMulti, onAnswerText, mic, onMic, onRetry, serverWait, onTryNow, onRetrySend, onContinueAnswer, voiceNote, mediaNote, includeHypothesisSummary = includeHypothesisSummary, onSameVisit = onSameVisit, sheet = traceSheet)
}

@LayoutPreview
@Composable
private fun QuestionsSheetPreview() {
    TikramTheme { UnderstandPreview(REALM_PENSIEVE, chrome = UnderstandChrome(shell = true)) }
}
