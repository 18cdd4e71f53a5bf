/*
 * Draws a seven-step job progress row in which the current step is a wide pill and every other
 * step is a small dot, filled once passed and outlined when upcoming. Step index 1 has two states.
 * In the finding state there are no offers yet, and the pill is an outlined card with waiting
 * dots. In the collecting state there is at least one offer, and the pill gets a honey gradient, a
 * pulsing ring and a see-offers chip. The whole row is collapsed into one accessibility node,
 * which gains a button action only when the collecting pill is openable. Motion is switched off in
 * previews and when system animators are disabled, and that choice is passed down to WaitingDots.
 */
package om.tikram.app.design

import android.animation.ValueAnimator
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import om.tikram.app.R

@Composable
fun JobFocusStep(
    current: Int,
    labels: List<String>,
    liveLine: String,
    timeLine: String?,
    offerCount: Int?,
    canOpen: Boolean,
    onSeeOffers: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With any other label count nothing is composed, which keeps labels[clampedStep] below in
    // bounds.
    if (labels.size != 7) return

    val colors = LocalTikramColors.current
    val pill = RoundedCornerShape(24.dp)
    // Out-of-range input is pinned to the ends, e.g. -2 becomes 0 and 9 becomes 6.
    val clampedStep = current.coerceIn(0, 6)
    // A null offerCount counts as zero. Step 1 with null or 0 offers is finding, step 1 with 3
    // offers is collecting, and no other step is either.
    val collecting = clampedStep == 1 && (offerCount ?: 0) >= 1
    val finding = clampedStep == 1 && !collecting
    val done = clampedStep == 6
    // canOpen has no effect outside the collecting state.
    val openable = collecting && canOpen

    // Previews always render without motion; otherwise follow the system animator setting.
    val reduceMotion = if (LocalInspectionMode.current) true else remember { !ValueAnimator.areAnimatorsEnabled() }

    // Runs from 0 to 1 every 1800 ms and restarts. It stays at 0 when not collecting or when
    // motion is reduced.
    val pulse = if (collecting && !reduceMotion) {
        rememberInfiniteTransition(label = "focus pulse").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1_800), RepeatMode.Restart),
            label = "ring",
        ).value
    } else {
        0f
    }

    // Not applied while finding, because that pill uses the card fill instead.
    val focusBrush = when {
        collecting -> Brush.horizontalGradient(listOf(colors.honey, Color(0xFFF6C65A)))
        done -> Brush.horizontalGradient(listOf(colors.success, Color(0xFF15803D)))
        else -> Brush.horizontalGradient(listOf(colors.ember, Color(0xFFB3400E)))
    }
    // Ink on the plain card while finding, onHoney over the honey gradient, and white over the
    // ember or green gradients.
    val focusInk = when {
        finding -> colors.ink
        collecting -> colors.onHoney
        else -> Color.White
    }
    // The format arguments are 1-based, so clampedStep 3 passes 4 and 7, then the label is
    // appended after a colon.
    val description = stringResource(R.string.mf_progress_described, clampedStep + 1, 7) +
        ": " +
        labels[clampedStep]

    // Clearing semantics here also clears every descendant's semantics, so screen readers hear
    // only this description and this click action.
    Row(
        modifier
            .fillMaxWidth()
            .testTag("job-focus-step")
            .clearAndSetSemantics {
                contentDescription = description
                // Mirrors the pill's clickable so the accessibility action exists exactly when
                // touch does.
                if (openable) {
                    role = Role.Button
                    onClick {
                        onSeeOffers()
                        true
                    }
                }
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the current index gets weight(1f) and takes the remaining width, while the other
        // positions are fixed 10 dp dots.
        for (i in 0 until 7) {
            if (i == clampedStep) {
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .drawBehind {
                            // The ring is drawn outside the pill's bounds and only in the
                            // collecting state.
                            if (!collecting) return@drawBehind
                            // Expanding, fading ring around the pill while offers are coming in.
                            val glow = if (reduceMotion) 0.35f else (1f - pulse) * 0.45f
                            // The origin shifts up and left by 4 dp × pulse while the size grows
                            // by 8 dp × pulse. At pulse 1 the ring therefore extends 4 dp beyond
                            // every side.
                            val overflow = 4.dp.toPx()
                            val grow = pulse * 8.dp.toPx()
                            drawRoundRect(
                                color = colors.honey.copy(alpha = glow),
                                topLeft = Offset(-overflow * pulse, -overflow * pulse),
                                size = Size(size.width + grow, size.height + grow),
                                cornerRadius = CornerRadius(18.dp.toPx()),
                                style = Stroke(2.dp.toPx()),
                            )
                        }
                        .then(
                            if (finding) {
                                // The finding state is an outlined card rather than a filled
                                // gradient.
                                Modifier
                                    .background(colors.card, pill)
                                    .border(2.dp, colors.honey, pill)
                            } else {
                                Modifier.background(focusBrush, pill)
                            }
                        )
                        .then(
                            if (openable) {
                                // Handles touch only. The accessibility action comes from the
                                // row's semantics, because this node's own semantics are cleared
                                // by its ancestor.
                                Modifier.clickable(role = Role.Button, onClick = onSeeOffers)
                            } else {
                                Modifier
                            }
                        )
                        .testTag("job-focus-pill"),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Lets the see-offers chip wrap below the text when the pill is narrower than
                    // the 110 dp text column plus the chip.
                    FlowRow(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 9.dp)
                            .clearAndSetSemantics { },
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Column(
                            Modifier.weight(1f).widthIn(min = 110.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // A blank liveLine falls back to the label of the current step.
                            BasicText(
                                if (liveLine.isBlank()) labels[clampedStep] else liveLine,
                                style = TextStyle(
                                    color = focusInk,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = fontFamilyFor("display"),
                                    lineHeight = 18.sp,
                                    lineBreak = LineBreak.Simple,
                                    hyphens = Hyphens.None,
                                ),
                            )
                            // Omitted when null or blank, so the column can be a single line.
                            if (!timeLine.isNullOrBlank()) {
                                BasicText(
                                    timeLine,
                                    style = TextStyle(
                                        color = focusInk,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Medium,
                                        fontFamily = fontFamilyFor("body"),
                                        lineHeight = 16.sp,
                                        lineBreak = LineBreak.Simple,
                                        hyphens = Hyphens.None,
                                    ),
                                )
                            }
                            // The waiting dots appear only while no offers have arrived.
                            if (finding) WaitingDots(reduceMotion, colors.honey)
                        }
                        // The chip shows whenever offers are arriving, even if canOpen is false,
                        // but in that case nothing reacts to a tap.
                        if (collecting) {
                            Row(
                                Modifier
                                    .background(Color.White, RoundedCornerShape(50))
                                    .padding(horizontal = 9.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                BasicText(
                                    stringResource(R.string.jobs_see_offers),
                                    style = TextStyle(
                                        color = colors.ember,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = fontFamilyFor("display"),
                                        lineBreak = LineBreak.Simple,
                                        hyphens = Hyphens.None,
                                    ),
                                )
                                TikramIcon(IconName.chevronRight, colors.ember, 14.dp)
                            }
                        }
                    }
                }
            } else {
                // Each dot is hidden from accessibility and tagged with its index for tests.
                Canvas(
                    Modifier
                        .size(10.dp)
                        .clearAndSetSemantics { }
                        .testTag("job-focus-dot-$i")
                ) {
                    // Passed steps are filled, upcoming ones are outlined.
                    if (i < clampedStep) {
                        drawCircle(colors.ember)
                    } else {
                        drawCircle(colors.line2, style = Stroke(1.5.dp.toPx()))
                    }
                }
            }
        }
    }
}

/**
 * Three dots, with phase running from 0 to 3 over 1200 ms and lighting one dot at a time. With
 * reduced motion, all three dots stay lit.
 */
@Composable
private fun WaitingDots(reduceMotion: Boolean, color: Color) {
    val phase = if (reduceMotion) {
        0f
    } else {
        rememberInfiniteTransition(label = "waiting dots").animateFloat(
            initialValue = 0f,
            targetValue = 3f,
            animationSpec = infiniteRepeatable(tween(1_200), RepeatMode.Restart),
            label = "bob",
        ).value
    }
    Row(
        Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (i in 0 until 3) {
            // Dot i is lit while phase is in [i, i+1), so phase 1.4 lights only the middle dot and
            // the others sit at 0.45 alpha.
            val lit = reduceMotion || (phase >= i && phase < i + 1f)
            Box(
                Modifier
                    .size(4.dp)
                    .alpha(if (lit) 1f else 0.45f)
                    .background(color, CircleShape)
            )
        }
    }
}
