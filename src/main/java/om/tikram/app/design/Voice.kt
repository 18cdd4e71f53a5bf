/*
 * Renders the voice and chat pieces of a conversation: seeded waveform bars, a player row,
 * voice-note and text bubbles, a draft card, the mic button and the composer. Each composable
 * takes plain values or UI state objects (VoiceBubbleUi, MicUi, RecordingUi) and reports taps
 * through callbacks, drawing its colours from LocalTikramColors. Seek callbacks are wrapped in
 * rememberUpdatedState and handed to pointerInput blocks keyed on Unit, so gesture detection is
 * never restarted yet always calls the latest lambda. The composer chooses between the send button
 * and VoiceMic, and the mic's label and recording announcement come from the MicUi and RecordingUi
 * extensions here.
 */
package om.tikram.app.design

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import om.tikram.app.R

/** [n] waveform bar heights (0.2..1) made from [seed], the same every time for the same seed. */
fun previewBars(seed: String, n: Int = 24): List<Float> {
    // String.hashCode is fixed for a given string, so the same seed always gives the same
    // sequence; each bar is 0.2 plus 0.8 times a value in [0, 1), so it lies in [0.2, 1.0), and n
    // of 0 gives an empty list.
    val random = Random(seed.hashCode())
    return List(n) { 0.2f + 0.8f * random.nextFloat() }
}

/** A clip's length as m:ss, counting a started second as whole. */
fun durationLabel(ms: Long): String = formatCountdown(((ms.coerceAtLeast(0L) + 999L) / 1000L).toInt())

/** What the mic reads out as: recording, locked, or hold to talk. */
@Composable
fun MicUi?.micLabel(): String = stringResource(
    when (this?.recording?.kind) {
        // Hold and Tap both read as recording; only a locked recording has its own label.
        RecordingKind.Locked -> R.string.vc_locked
        RecordingKind.Hold, RecordingKind.Tap -> R.string.vc_recording
        // A null kind covers both a null MicUi and one with no recording; a null receiver makes
        // tapMode compare false, so it reads as hold to talk.
        null -> if (this?.tapMode == true) R.string.vc_preferTap else R.string.vc_holdToTalk
    },
)

/** The state the mic announces while recording, or null when it is not. */
@Composable
fun RecordingUi?.recordingState(): String? = when {
    // Any recording kind other than Locked is announced as listening.
    this == null -> null
    kind == RecordingKind.Locked -> stringResource(R.string.vc_locked)
    else -> stringResource(R.string.vc_listening)
}

/** Waveform bars, played part in [played] and the rest in [rest], up to [progress] (0..1). */
@Composable
private fun Waveform(bars: List<Float>, progress: Float, played: Color, rest: Color, modifier: Modifier) {
    Canvas(modifier) {
        // Returning on an empty list keeps the slot division below from dividing by zero.
        if (bars.isEmpty()) return@Canvas
        // Each bar gets an equal slot and is 60% of it, never under 1 px; for a width of 240 with
        // 24 bars, slot is 10, w is 6 and each bar is inset by 2.
        val slot = size.width / bars.size
        val w = (slot * 0.6f).coerceAtLeast(1f)
        bars.forEachIndexed { i, level ->
            val h = (size.height * level.coerceIn(0.1f, 1f))
            // A bar counts as played when its centre fraction is at most progress; with 24 bars
            // and progress 0.5, bar 11 (11.5/24 ≈ 0.48) is played and bar 12 (12.5/24 ≈ 0.52) is
            // not, so 12 bars are played.
            val color = if ((i + 0.5f) / bars.size <= progress) played else rest
            // The x offset centres the bar in its slot, and a corner radius of half the width
            // gives rounded pill ends.
            drawRoundRect(color, Offset(i * slot + (slot - w) / 2, (size.height - h) / 2), Size(w, h), CornerRadius(w / 2))
        }
    }
}

/** The round play / pause control; a spinner while the clip loads. */
@Composable
private fun PlayButton(playing: Boolean, loading: Boolean, onClick: () -> Unit, tint: Color, fill: Color) {
    // The label follows playing alone, so it still says play or stop while the spinner is shown.
    val label = stringResource(if (playing) R.string.jn_stop else R.string.jn_play)
    // Clicks are disabled while loading, but the content description stays set.
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(fill)
            .clickable(enabled = !loading, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Loading takes precedence over playing, so a loading clip shows the spinner even if
        // playing is true.
        when {
            loading -> CircularProgressIndicator(Modifier.size(18.dp), color = tint, strokeWidth = 2.dp)
            playing -> TikramIcon(IconName.pause, tint, 18.dp)
            else -> TikramIcon(IconName.play, tint, 18.dp)
        }
    }
}

/**
 * A clip player row: play / pause, the waveform (tap or drag it to seek, as a fraction of its
 * width) and the position and length labels.
 */
@Composable
fun VoicePlayerRow(
    bars: List<Float>,
    playing: Boolean,
    progress: Float,
    positionLabel: String,
    durationLabel: String,
    onPlayPause: () -> Unit,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalTikramColors.current
    // The pointerInput blocks below are keyed on Unit and never restart, so they read onSeek
    // through this state to always reach the newest lambda.
    val seek = rememberUpdatedState(onSeek)
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // This row has no loading state, so the button is never disabled here.
        PlayButton(playing, false, onPlayPause, c.onPrimary, c.primary)
        // Both a tap handler and a drag handler are installed on the waveform, each reading the
        // same seek state.
        Waveform(
            bars,
            progress,
            c.primary,
            c.line2,
            Modifier
                .weight(1f)
                .height(32.dp)
                .pointerInput(Unit, VoicePlayerRowTapSeek(seek))
                .pointerInput(Unit, VoicePlayerRowDragSeek(seek)),
        )
        // The position is shown once playback has started or progress has moved past zero; before
        // that the total length is shown.
        NumText(if (playing || progress > 0f) positionLabel else durationLabel, color = c.ink2)
    }
}

/**
 * A voice note in the thread: the player with its waveform (tap to seek), then what was written
 * down, or the writing indicator while it is being written. A translated note offers the
 * original ([onOriginal]); [VoiceBubbleUi.typeInstead] offers [onType]; [onFixEdit]
 * ([onFixTranscript]) offers to fix the words.
 */
@Composable
fun VoiceNoteBubble(
    voice: VoiceBubbleUi,
    onToggle: () -> Unit,
    onSeek: (Float) -> Unit,
    onOriginal: () -> Unit,
    onType: () -> Unit,
    modifier: Modifier = Modifier,
    onFixTranscript: (() -> Unit)? = null,
    onFixEdit: (() -> Unit)? = onFixTranscript,
) {
    val c = LocalTikramColors.current
    val seek = rememberUpdatedState(onSeek)
    // The user's own notes use the primary container colours; others use the card and ink colours.
    val fill = if (voice.me) c.primaryContainer else c.card
    val ink = if (voice.me) c.onPrimaryContainer else c.ink
    // Own notes align to the end side, others to the start side.
    Box(modifier.fillMaxWidth(), contentAlignment = if (voice.me) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .widthIn(max = 320.dp)
                .background(fill, RoundedCornerShape(TikramShapes.large))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (voice.label != null) TikramText(voice.label, TikramType.labelMedium, color = c.ink2)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // A note that is not playable gets no play button, but its waveform is still
                // drawn.
                if (voice.playable) PlayButton(voice.playing, voice.loading, onToggle, c.onPrimary, c.primary)
                // Only tap seeking is wired here, with no drag handler.
                Waveform(
                    voice.bars,
                    voice.progress,
                    c.primary,
                    c.line2,
                    Modifier.weight(1f).height(28.dp).pointerInput(Unit, VoiceNoteBubbleTapSeek(seek)),
                )
                // When the chosen value is null, no time label is drawn.
                val time = if (voice.playing) voice.position else voice.duration
                if (time != null) NumText(time, color = c.ink2)
            }
            // Parsed as showOriginal ? transcript : (translation ?: transcript), so without a
            // translation the transcript is shown either way.
            val words = if (voice.showOriginal) voice.transcript else voice.translation ?: voice.transcript
            // The writing indicator appears only while there are no words to show; with no words
            // and writing at None, nothing is drawn.
            when {
                words != null -> TikramText(words, TikramType.bodyMedium, color = ink)
                voice.writing != WritingIndicator.None -> TikramText(stringResource(R.string.vc_writing), TikramType.bodySmall, color = c.ink3)
            }
            // The source-language line is hidden while the original is shown.
            if (voice.translatedFrom != null && !voice.showOriginal) {
                TikramText(stringResource(R.string.vc_translatedFrom, voice.translatedFrom), TikramType.bodySmall, color = c.ink3)
            }
            // The link appears whenever a translation exists, including while the original is
            // showing; switching views is left to onOriginal's caller.
            if (voice.translation != null) LinkText(stringResource(R.string.mtr_show_original), onOriginal)
            if (voice.typeInstead) LinkText(stringResource(R.string.vc_typeInstead), onType)
            // onFixEdit defaults to onFixTranscript, so passing either one shows the fix link, and
            // leaving both null hides it.
            if (onFixEdit != null) LinkText(stringResource(R.string.vc_fix), onFixEdit)
            // The timestamp sits at the end edge regardless of whose note it is.
            if (voice.time != null) TikramText(voice.time, TikramType.labelSmall, Modifier.align(Alignment.End), c.ink3)
        }
    }
}

/**
 * The draft of a recorded note before it is sent: its [player], the status line ([status] /
 * [transcript]), the words written so far ([text] / [words]), where they were written
 * ([onPhoneNote] / [originLine]), and delete ([onDelete] / [onCancel]).
 */
@Composable
fun VoiceDraftCard(
    durationLabel: String,
    player: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    status: String? = null,
    transcript: String? = status,
    text: String? = null,
    words: String? = text,
    onPhoneNote: String? = null,
    originLine: String? = onPhoneNote,
    showSpinner: Boolean = false,
    onDelete: () -> Unit = {},
    onCancel: () -> Unit = onDelete,
) {
    val c = LocalTikramColors.current
    TikramCard(modifier.fillMaxWidth(), spacing = 8.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            NumText(durationLabel, Modifier.weight(1f), color = c.ink2)
            // The close button calls onCancel, which defaults to onDelete, so passing only
            // onDelete is enough.
            IconButton(IconName.close, stringResource(R.string.jn_delete), onCancel, tint = c.ink2)
        }
        player()
        // The spinner is only drawn beside a status line, so showSpinner has no effect without a
        // transcript or status.
        if (transcript != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (showSpinner) CircularProgressIndicator(Modifier.size(14.dp), color = c.primary, strokeWidth = 2.dp)
                TikramText(transcript, TikramType.bodySmall, color = c.ink2)
            }
        }
        if (words != null) TikramText(words, TikramType.bodyLarge, color = c.ink)
        if (originLine != null) TikramText(originLine, TikramType.labelSmall, color = c.ink3)
    }
}

/**
 * The mic button, at [size] with the mic icon at [micIconSize]. With [voice] it is a hold-to-talk
 * surface, otherwise a plain button for [onClick]. While [recording] it turns ember and pulses;
 * [expanded] adds the halo. It reads out as [label] and [recordingState].
 */
@Composable
fun VoiceMic(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = TikramSizes.micHome,
    voice: HoldToTalk? = null,
    recording: RecordingUi? = null,
    expanded: Boolean = false,
    recordingState: String? = null,
    micIconSize: Dp = 32.dp,
) {
    val c = LocalTikramColors.current
    // The mic counts as live exactly when a RecordingUi is passed.
    val live = recording != null
    // The transition runs all the time; when not live its target is 1, so the scale stays at 1,
    // and when live it goes from 1 to toScale over half the period and back.
    val pulse by rememberInfiniteTransition(label = "mic").animateFloat(
        initialValue = 1f,
        targetValue = if (live) TikramMotion.System.MicPulse.toScale else 1f,
        animationSpec = infiniteRepeatable(tween(TikramMotion.System.MicPulse.period / 2), RepeatMode.Reverse),
        label = "pulse",
    )
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // The halo is the full size at 18% alpha: ember and pulsing while live, a static primary
        // tint when only expanded.
        if (live || expanded) {
            Box(
                Modifier
                    .size(size)
                    .scale(if (live) pulse else 1f)
                    .background((if (live) c.ember else c.primary).copy(alpha = 0.18f), CircleShape),
            )
        }
        // The solid disc is 80% of the size, leaving a ring where the halo shows.
        Box(
            Modifier
                .size(size * 0.8f)
                .clip(CircleShape)
                .background(if (live) c.ember else c.primary)
                .then(
                    if (voice != null) {
                        // With a HoldToTalk, its gestures and semantics replace the click, so
                        // onClick is not called from this box.
                        Modifier.holdToTalk(voice, label, recordingState)
                    } else {
                        Modifier
                            .clickable(role = Role.Button, onClick = onClick)
                            .semantics { contentDescription = label }
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            TikramIcon(IconName.mic, c.onPrimary, micIconSize)
        }
    }
}

/**
 * The conversation's composer. With a [draft] ([draftText]) it is a text field that sends with
 * [onSendDraft] ([onSend]) while [sendEnabled], else it says [sendDisabledHint]. Beside it sit
 * the camera ([onCamera] / [onPhoto]), type ([onType]) and the mic ([mic] / [mask], [onMic]).
 * [embedded] drops its own surface; [showHomeIndicator] leaves room for the home indicator.
 */
@Composable
fun ChatComposer(
    placeholder: String?,
    onCamera: () -> Unit = {},
    onType: () -> Unit = {},
    onMic: () -> Unit = {},
    modifier: Modifier = Modifier,
    mic: MicUi? = null,
    draft: String? = null,
    onDraftChange: (String) -> Unit = {},
    onSendDraft: () -> Unit = {},
    sendEnabled: Boolean = true,
    sendDisabledHint: String? = null,
    embedded: Boolean = false,
    onPhoto: () -> Unit = onCamera,
    mask: MicUi? = mic,
    draftText: String? = draft,
    onDraftTextChange: (String) -> Unit = onDraftChange,
    onSend: () -> Unit = onSendDraft,
    showHomeIndicator: Boolean = false,
) {
    val c = LocalTikramColors.current
    val shape = RoundedCornerShape(TikramShapes.full)
    // The bottom padding grows from 8 to 21 dp when the home indicator needs room.
    Column(
        modifier
            .fillMaxWidth()
            .then(if (embedded) Modifier else Modifier.background(c.surface))
            .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = if (showHomeIndicator) 21.dp else 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The camera button calls onPhoto, which defaults to onCamera.
            IconButton(IconName.camera, stringResource(R.string.flow_attach_title), onPhoto, tint = c.ink2)
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = TikramSizes.composerField)
                    .background(c.card, shape)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // A non-null draft puts the composer in text-field mode; null shows a single-line
                // prompt that calls onType when tapped.
                if (draftText != null) {
                    // The placeholder is drawn in the same box under the field, so it shows
                    // through only while the draft is empty.
                    if (draftText.isEmpty() && placeholder != null) TikramText(placeholder, TikramType.bodyLarge, color = c.ink3)
                    // The field grows from one line up to five.
                    GrowingField(draftText, onDraftTextChange, Modifier.padding(vertical = 12.dp), minLines = 1, maxLines = 5, textStyle = TikramTextStyle.copy(color = c.ink))
                } else {
                    TikramText(
                        placeholder ?: stringResource(R.string.akd_field),
                        TikramType.bodyLarge,
                        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onType),
                        c.ink3,
                        maxLines = 1,
                    )
                }
            }
            // A blank or whitespace-only draft counts as empty, so the mic stays in place of send.
            if (draftText != null && draftText.isNotBlank()) {
                IconButton(IconName.send, stringResource(R.string.ask_input_send), onSend, tint = c.primary, enabled = sendEnabled)
            } else {
                // mask defaults to mic; a null mask gives the hold-to-talk label and a plain
                // button that calls onMic.
                VoiceMic(
                    mask.micLabel(),
                    onMic,
                    size = TikramSizes.micComposer,
                    voice = mask?.voice,
                    recording = mask?.recording,
                    recordingState = mask?.recording.recordingState(),
                    micIconSize = 22.dp,
                )
            }
        }
        // The hint appears only when the send button is shown and disabled.
        if (!sendEnabled && sendDisabledHint != null && draftText != null && draftText.isNotBlank()) {
            TikramText(sendDisabledHint, TikramType.bodySmall, color = c.ink3)
        }
    }
}

/**
 * A chat bubble. [mine] ([me], [fromUser]) puts it on the user's side; [senderPrefix]
 * ([fromLabel]) names another speaker above the text.
 */
@Composable
fun Bubble(
    text: String,
    mine: Boolean = false,
    modifier: Modifier = Modifier,
    senderPrefix: String? = null,
    me: Boolean = mine,
    fromUser: Boolean = me,
    fromLabel: String? = senderPrefix,
) {
    val c = LocalTikramColors.current
    // The defaults chain mine to me to fromUser, so passing mine alone sets the side, unless me or
    // fromUser is passed explicitly.
    Box(modifier.fillMaxWidth(), contentAlignment = if (fromUser) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .widthIn(max = 320.dp)
                .background(if (fromUser) c.primaryContainer else c.card, RoundedCornerShape(TikramShapes.large))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // The sender line is drawn only when a label is given.
            if (fromLabel != null) TikramText(fromLabel, TikramType.labelMedium, color = c.ink2)
            TikramText(text, TikramType.bodyMedium, color = if (fromUser) c.onPrimaryContainer else c.ink)
        }
    }
}

/** The user's photo message: the photo ([content]) over its [caption] and [time]. */
@Composable
fun PhotoBubble(caption: String?, time: String?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val c = LocalTikramColors.current
    // Photo messages are always placed on the user's end side.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        // Clipping before the background gives the bubble its rounded corners.
        Column(
            Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(TikramShapes.large))
                .background(c.primaryContainer)
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The inner clip rounds the content with a smaller radius, inside the 6 dp padding.
            Box(Modifier.clip(RoundedCornerShape(TikramShapes.medium))) { content() }
            if (caption != null) TikramText(caption, TikramType.bodyMedium, Modifier.padding(horizontal = 6.dp), c.onPrimaryContainer)
            if (time != null) TikramText(time, TikramType.labelSmall, Modifier.align(Alignment.End).padding(horizontal = 6.dp), c.ink3)
        }
    }
}
