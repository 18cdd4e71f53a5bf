/*
 * Compose building blocks for the assistant's working and guidance screens: animated marks, a
 * working card, numbered step and annotation lists, an OCR reading grid, a photo capture card, a
 * countdown ring, a self-test card and a safety card. Each reads its colours from
 * LocalTikramColors.current and builds on shared design pieces such as TikramCard, TikramText,
 * NumText and Chip. The only state held here is animation state: the infinite transitions in the
 * marks and the Animatable in TimerRing. All data and selections arrive as parameters and leave
 * through callbacks, so callers own the screen state and recomposition shows each change.
 */
package om.tikram.app.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import om.tikram.app.R

// Readings below this confidence are flagged for the user to check.
private const val LowConfidence = 0.8f

/** Karim's mark while he works: the eyes rise and settle on the thinking rhythm. */
@Composable
fun ThinkingMark(modifier: Modifier = Modifier, size: Dp = TikramSizes.markThinking) {
    // The value runs from 0.7 to 1 and back, each leg taking half the EyesThink period, so one
    // full rise and fall lasts one period.
    val eyes by rememberInfiniteTransition(label = "thinking").animateFloat(
        initialValue = 0.7f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(TikramMotion.System.EyesThink.period / 2), RepeatMode.Reverse),
        label = "eyes",
    )
    // The third value moves against the second, and the two always sum to 1.7: eyes 0.7 gives 1.0,
    // and eyes 1 gives 0.7.
    TikramMark(modifier, size, MarkProgress(1f, eyes, 1.7f - eyes))
}

/** The mark in [primary] with [dark] eyes that blink on the blink rhythm. */
@Composable
fun BlinkingMark(primary: Color, dark: Color, modifier: Modifier = Modifier, size: Dp = TikramSizes.markAppBar) {
    // Start and target are both 1, so all motion comes from the keyframes. With the default
    // restart mode, every cycle begins with the eyes open.
    val open by rememberInfiniteTransition(label = "blink").animateFloat(
        initialValue = 1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            keyframes {
                val period = TikramMotion.System.EyesBlink.period
                val blink = TikramMotion.System.EyesBlink.blink
                durationMillis = period
                // The value holds at 1 until this point. For example, with a period of 4000 and a
                // blink of 200, the eyes stay open until 3800 ms, are shut at 3900 ms and are open
                // again at 4000 ms.
                1f at period - blink
                0f at period - blink / 2
                1f at period
            },
        ),
        label = "eyes",
    )
    // The same value drives both eye arguments, so both eyes blink together, and the colours
    // override the mark's defaults.
    TikramMark(modifier, size, MarkProgress(1f, open, open), stroke = primary, eye = dark)
}

/** The "Karim is working" card: the thinking mark, the [status] line and what he has understood. */
@Composable
fun ThinkingCard(status: String, facts: List<UnderstoodFact>, modifier: Modifier = Modifier) {
    val c = LocalTikramColors.current
    TikramCard(modifier.fillMaxWidth(), tonal = true, spacing = 8.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            ThinkingMark()
            // The weight gives the status text whatever width the mark leaves, so a long status
            // wraps instead of pushing the mark out.
            TikramText(status, TikramType.titleSmall, Modifier.weight(1f), c.ink)
        }
        ChipRow {
            // Facts are shown in list order. An empty list still places an empty ChipRow.
            facts.forEach { Chip(it.text, style = ChipStyle.Ai, source = it.source) }
        }
    }
}

/** A numbered list of steps, each number in a small round badge. */
@Composable
fun NumberedSteps(steps: List<String>, modifier: Modifier = Modifier) {
    val c = LocalTikramColors.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        steps.forEachIndexed { i, step ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.size(24.dp).background(c.primaryContainer, CircleShape), contentAlignment = Alignment.Center) {
                    // forEachIndexed counts from 0, so the first step shows badge 1.
                    NumText("${i + 1}", color = c.onPrimaryContainer, medium = true)
                }
                TikramText(step, TikramType.bodyMedium, Modifier.weight(1f), c.ink)
            }
        }
    }
}

/** The photo's annotations, numbered like the pins on the photo. */
@Composable
fun AnnotationList(annotations: List<AnnotatedString>, modifier: Modifier = Modifier) {
    val c = LocalTikramColors.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        annotations.forEachIndexed { i, text ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.size(22.dp).background(c.ember, CircleShape), contentAlignment = Alignment.Center) {
                    // The badge numbers come from list position alone, so the list must be in the
                    // same order as the pins drawn on the photo.
                    NumText("${i + 1}", color = c.onTertiary, medium = true)
                }
                TikramRichText(text, TikramType.bodyMedium, Modifier.weight(1f), c.ink)
            }
        }
    }
}

/**
 * Recognised nameplate readings as label / value rows. A value read with low confidence is shown
 * in the warning colour and, tapped, hands its label to [onLowConfidence] to be checked.
 */
@Composable
fun OcrGrid(rows: List<OcrRow>, onLowConfidence: (String) -> Unit, modifier: Modifier = Modifier) {
    val c = LocalTikramColors.current
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        rows.forEach { row ->
            val low = row.confidence < LowConfidence
            // Only low rows get a click handler and the Button role; other rows add no click
            // semantics. The test is strict: a confidence of 0.79 is flagged, while exactly 0.8 is
            // not.
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (low) Modifier.clickable(role = Role.Button) { onLowConfidence(row.label) } else Modifier),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                TikramText(row.label, TikramType.bodySmall, Modifier.weight(1f), c.ink2)
                NumText(row.value, color = if (low) c.warn else c.ink, medium = true)
                // The help icon repeats the warning colour as a second cue, so the flag does not
                // rest on colour alone.
                if (low) TikramIcon(IconName.help, c.warn, 16.dp)
            }
        }
    }
}

/**
 * A photo to take: the [title], then a preview area of [previewHeight] that shows the camera
 * until the photo is [done], and [doneLabel] after.
 */
@Composable
fun CaptureCard(title: String, done: Boolean, onClick: () -> Unit, doneLabel: String, previewHeight: Dp = 140.dp) {
    val c = LocalTikramColors.current
    TikramCard(Modifier.fillMaxWidth(), onClick = onClick, spacing = 10.dp) {
        TikramText(title, TikramType.titleMedium, color = c.ink)
        // The preview area changes its background as well as its content once done is true, and
        // the whole card stays clickable in both states.
        Box(
            Modifier
                .fillMaxWidth()
                .height(previewHeight)
                .background(if (done) c.successContainer else c.chip, RoundedCornerShape(TikramShapes.small)),
            contentAlignment = Alignment.Center,
        ) {
            if (done) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TikramIcon(IconName.check, c.success, 22.dp)
                    TikramText(doneLabel, TikramType.labelLarge, color = c.onSuccessContainer)
                }
            } else {
                TikramIcon(IconName.camera, c.ink2, 36.dp)
            }
        }
    }
}

/** A countdown ring drawn on to [progress] (0..1) around the [minutes] and [seconds] labels. */
@Composable
fun TimerRing(progress: Float, minutes: String, seconds: String, modifier: Modifier = Modifier, size: Dp = 140.dp) {
    val c = LocalTikramColors.current
    // The Animatable is remembered from 0, so on first show the ring sweeps up from empty to the
    // given progress.
    val drawn = remember { Animatable(0f) }
    // Keyed on progress, a new value cancels any running sweep and animates on from the currently
    // drawn value. Out-of-range input is clamped, so 1.3 draws a full ring.
    LaunchedEffect(progress) {
        drawn.animateTo(progress.coerceIn(0f, 1f), tween(TikramMotion.System.TimerRing.duration))
    }
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            val w = 10.dp.toPx()
            // this.size is the canvas size in pixels, not the Dp parameter. Shrinking it by the
            // stroke width and offsetting by half the width keeps the centred stroke inside the
            // canvas.
            val arc = Size(this.size.width - w, this.size.height - w)
            drawArc(c.chip, 0f, 360f, false, Offset(w / 2, w / 2), arc, style = Stroke(w))
            // The arc starts at -90°, the top, and sweeps clockwise. A drawn value of 0.25 gives
            // 90°, running from twelve to three o'clock over the full grey track.
            drawArc(c.primary, -90f, 360f * drawn.value, false, Offset(w / 2, w / 2), arc, style = Stroke(w, cap = StrokeCap.Round))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            NumText(minutes, spec = TikramType.numMedium, color = c.ink)
            TikramText(seconds, TikramType.bodySmall, color = c.ink2, textAlign = TextAlign.Center)
        }
    }
}

/**
 * One self-test: the [instruction], its illustration ([content]), the answer [options] with the
 * chosen [result] marked, and an optional [note]. Picking an option hands it to [onResult].
 */
@Composable
fun SelfTestCard(
    instruction: String,
    result: String?,
    options: List<String>,
    note: String?,
    onResult: (String) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val c = LocalTikramColors.current
    TikramCard(modifier.fillMaxWidth(), spacing = 12.dp) {
        TikramText(instruction, TikramType.titleMedium, color = c.ink)
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { content() }
        ChipRow {
            // An option is marked by string equality with result. A null result marks none, and
            // duplicate option strings are marked together.
            options.forEach { option ->
                Chip(
                    option,
                    style = if (option == result) ChipStyle.Selected else ChipStyle.Plain,
                    onClick = { onResult(option) },
                    selectable = true,
                )
            }
        }
        // A null note takes no space in the card.
        if (note != null) TikramText(note, TikramType.bodySmall, color = c.ink2)
    }
}

/**
 * A safety card: the warning header with [title] and [sub] ([subtitle]), the numbered [steps],
 * then its actions. The primary action ([onPrimary], or [onAck] under the "done" label) needs
 * both [primaryEnabled] and [doneEnabled] and spins while [busy]; the secondary action
 * ([onSecondary], or [onCall]) calls for help.
 */
@Composable
fun SafetyCard(
    title: String,
    steps: List<SafetyStep>,
    modifier: Modifier = Modifier,
    subtitle: String = "",
    sub: String = subtitle,
    onAck: (() -> Unit)? = null,
    onPrimary: (() -> Unit)? = onAck,
    primaryLabel: String? = null,
    primaryEnabled: Boolean = true,
    doneEnabled: Boolean = true,
    busy: Boolean = false,
    onCall: (() -> Unit)? = null,
    onSecondary: (() -> Unit)? = onCall,
    secondaryEnabled: Boolean = true,
) {
    // The parameters form alias chains: sub defaults to subtitle, onPrimary to onAck and
    // onSecondary to onCall. Passing the later parameter overrides the earlier one.
    val c = LocalTikramColors.current
    TikramCard(modifier, radius = TikramShapes.large, emberBorder = true, spacing = 12.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            TikramIcon(IconName.warning, c.ember, 26.dp)
            TikramText(title, TikramType.headlineSmall, Modifier.weight(1f), c.ink)
        }
        // A blank subtitle, including the empty default, hides the line entirely.
        if (sub.isNotBlank()) TikramText(sub, TikramType.bodyMedium, color = c.ink2)
        steps.forEachIndexed { i, step ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.size(26.dp).background(c.emberContainer, CircleShape), contentAlignment = Alignment.Center) {
                    NumText("${i + 1}", color = c.emberText, medium = true)
                }
                TikramRichText(step.text, TikramType.bodyLarge, Modifier.weight(1f), c.ink)
            }
        }
        // The primary button appears only when a handler exists. Its label falls back to the done
        // string, and it is enabled only when both flags are true.
        if (onPrimary != null) {
            PrimaryButton(
                primaryLabel ?: emergencyStringResource(R.string.mf_safety_done),
                onPrimary,
                Modifier.padding(top = 4.dp),
                enabled = primaryEnabled && doneEnabled,
                loading = busy,
                fullWidth = true,
            )
        }
        // The secondary button always uses the call label, whichever callback feeds it, and is
        // drawn in the ember colour.
        if (onSecondary != null) {
            GhostButton(
                emergencyStringResource(R.string.mf_safety_call),
                onSecondary,
                enabled = secondaryEnabled,
                fullWidth = true,
                color = c.ember,
            )
        }
    }
}
