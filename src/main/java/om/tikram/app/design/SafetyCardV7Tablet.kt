/*
 * Lays out a safety card on tablets in one of two arrangements: a single centered column, or steps
 * and actions side by side. safetyTabletLayout maps the window width class and content width to a
 * layout, or to null. SafetyCardV7TabletScreen takes that layout and picks a SafetyTabletSizes set
 * from it. It builds the steps list and the action buttons once as composable lambdas, then places
 * them under the header that SafetyTabletBand draws. SafetyTabletStepRow renders each step with
 * its numbered tile and a single merged accessibility announcement.
 */
package om.tikram.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import om.tikram.app.R

/**
 * Tablet layouts for the safety card.
 *
 *  • Column (at least 600 dp, below the two-pane threshold): the content is
 *    limited to [SafetyTabletColumnMaxWidth] and centered; the actions sit
 *    below the steps.
 *  • TwoPane (expanded width class, at least 840 dp): steps and actions side by
 *    side; the actions are vertically centered, the steps scroll on their own.
 *
 * The band background spans the whole width, its content is limited to the
 * layout's maximum width.
 */

/** Test tag of the tablet layout root. */
const val SafetyTabletLayoutTag = "safety-tablet-layout"

/** Minimum content width (dp) for the two-pane layout. */
const val SafetyTabletTwoPaneMinWidthDp = 840

/** Maximum content width of the column layout. */
val SafetyTabletColumnMaxWidth = 560.dp

/** Maximum content width of the two-pane layout. */
val SafetyTabletTwoPaneMaxWidth = 1200.dp

/** Which tablet layout a given width uses, or null when no tablet layout applies. */
fun safetyTabletLayout(window: AdaptiveWindowInfo, contentWidthDp: Int): SafetyTabletLayout? {
    // The Compact and under-600 dp check comes first, so even an Expanded window narrower than 600
    // dp gets no tablet layout. TwoPane needs both the Expanded class and at least 840 dp:
    // Expanded at 900 dp gives TwoPane, Expanded at 700 dp gives Column, and Medium at 1000 dp
    // gives Column.
    return when {
        window.widthClass == WindowWidthClass.Compact || contentWidthDp < 600 -> null
        window.widthClass == WindowWidthClass.Expanded && contentWidthDp >= SafetyTabletTwoPaneMinWidthDp ->
            SafetyTabletLayout.TwoPane
        else -> SafetyTabletLayout.Column
    }
}

/**
 * The urgent button shows only when urgentLabel is non-blank and onUrgent is non-null;
 * urgentDisclaimer shows only with it. extra is drawn after the last step inside the scrolling
 * steps card, and continuePending is passed to the continue button.
 */
@Composable
fun SafetyCardV7TabletScreen(
    layout: SafetyTabletLayout,
    card: SafetyCardV7,
    onBack: () -> Unit,
    onCall: () -> Unit,
    onContinue: () -> Unit,
    continuePending: Boolean,
    extra: (@Composable () -> Unit)?,
    urgentLabel: String?,
    urgentDisclaimer: String?,
    onUrgent: (() -> Unit)?,
) {
    val colors = LocalTikramColors.current
    val configuration = LocalConfiguration.current
    val uiDensity = LocalDensity.current
    // The larger of the two font scales is passed, so enlarged text reported by either the density
    // or the configuration counts, together with the screen height, in safetyBandCompact's
    // decision.
    val compactBand = safetyBandCompact(
        configuration.screenHeightDp,
        maxOf(uiDensity.fontScale, configuration.fontScale),
    )
    // Column uses the Medium sizes and TwoPane the Expanded sizes; because this when is an
    // expression without else, adding a layout value forces a size choice here.
    val metrics = when (layout) {
        SafetyTabletLayout.Column -> SafetyTabletSizes.Medium
        SafetyTabletLayout.TwoPane -> SafetyTabletSizes.Expanded
    }
    // The state is held by the screen, not by the lambda, and each layout branch calls stepsColumn
    // exactly once, so this state is attached to one scrollable at a time.
    val listState = rememberScrollState()

    // The caller's modifier comes first so its weight applies before the rest. clip before
    // background rounds the card, and padding after verticalScroll makes the 24 dp inset scroll
    // with the steps instead of staying fixed.
    val stepsColumn: @Composable (Modifier) -> Unit = { modifier ->
        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(colors.surfaceContainerLowest)
                .verticalScroll(listState)
                .padding(24.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Numbering is 1-based while forEachIndexed is 0-based; three steps render as 1 of 3,
            // 2 of 3 and 3 of 3.
            card.steps.forEachIndexed { index, step ->
                SafetyTabletStepRow(
                    index = index + 1,
                    total = card.steps.size,
                    step = step,
                    metrics = metrics,
                )
            }
            // Caller content sits after the last step, inside the same scroll area and the same 16
            // dp spacing.
            extra?.invoke()
        }
    }

    // The order is fixed as call, then optional urgent button and disclaimer, then continue. The
    // caller's modifier lets the two-pane branch add its own scrolling here.
    val actions: @Composable (Modifier) -> Unit = { actionsModifier ->
        Column(
            modifier = actionsModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The minimum height comes from the size set, so the call button's height follows the
            // chosen layout.
            Call9999Button(onCall, modifier = Modifier.heightIn(min = metrics.callMinHeight))
            // Without a label or a handler the whole urgent block is skipped, including a
            // disclaimer that was supplied.
            if (urgentLabel != null && !urgentLabel.isNullOrBlank() && onUrgent != null) {
                TonalButton(urgentLabel, onUrgent)
                if (!urgentDisclaimer.isNullOrBlank()) {
                    TikramText(
                        urgentDisclaimer,
                        TikramType.bodySmall,
                        color = colors.ink2,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Continue is placed last, below any urgent block, and shows its pending state from
            // continuePending.
            SafeContinueButton(onContinue, pending = continuePending)
        }
    }

    TikramScreen(true) {
        // The root fills the screen, paints the surface color and carries SafetyTabletLayoutTag so
        // tests can find the tablet layout.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.surface)
                .testTag(SafetyTabletLayoutTag),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Both branches draw the band first; the body below takes the remaining height through
            // weight(1f).
            when (layout) {
                SafetyTabletLayout.Column -> {
                    SafetyTabletBand(card, onBack, metrics, compactBand, SafetyTabletColumnMaxWidth)
                    // fillMaxWidth then wrapContentWidth centers a child capped at 560 + 40 = 600
                    // dp. The 20 dp start and end padding take the 40 dp back, leaving 560 dp of
                    // content that lines up with the band text above.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .wrapContentWidth(Alignment.CenterHorizontally)
                            .widthIn(max = SafetyTabletColumnMaxWidth + 40.dp)
                            .padding(start = 20.dp, end = 20.dp, bottom = 16.dp),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // weight(1f) gives the steps whatever height remains after the 24 dp
                        // spacer and the actions. The list scrolls internally, so the actions stay
                        // on screen below it.
                        stepsColumn(Modifier.weight(1f))
                        Spacer(Modifier.height(24.dp))
                        actions(Modifier)
                    }
                }

                SafetyTabletLayout.TwoPane -> {
                    SafetyTabletBand(card, onBack, metrics, compactBand, SafetyTabletTwoPaneMaxWidth)
                    // Same centering as the column branch: the cap is 1200 + 48 = 1248 dp and 24
                    // dp padding on each side leaves 1200 dp, matching the band content width.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .wrapContentWidth(Alignment.CenterHorizontally)
                            .widthIn(max = SafetyTabletTwoPaneMaxWidth + 48.dp)
                            .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(32.dp),
                    ) {
                        // The 0.6/0.4 weights split the width left after the 32 dp gap. With 1200
                        // dp of content, 1168 dp becomes about 700.8 dp for steps and 467.2 dp for
                        // actions.
                        Column(
                            modifier = Modifier
                                .weight(0.6f)
                                .fillMaxHeight(),
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // The pane fills the row height, and weight(1f) lets the steps card
                            // stretch to it and scroll inside.
                            stepsColumn(Modifier.weight(1f))
                        }
                        // The actions column is vertically centered in its pane
                        // and scrolls on its own.
                        Box(
                            modifier = Modifier
                                .weight(0.4f)
                                .fillMaxHeight()
                                .padding(top = safetyBandOverlap),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A fresh scroll state separate from listState lets the actions pane
                            // scroll independently of the steps. The 16 dp vertical padding sits
                            // inside the scroll, so it scrolls with the buttons.
                            actions(
                                Modifier
                                    .verticalScroll(rememberScrollState())
                                    .padding(vertical = 16.dp),
                            )
                        }
                    }
                }
            }
        }
        HomeIndicatorMock()
    }
}

/** Ember band header for tablets: the background spans the whole width,
 *  the content is centered and limited to [contentMaxWidth]. */
@Composable
private fun SafetyTabletBand(
    card: SafetyCardV7,
    onBack: () -> Unit,
    metrics: SafetyTabletSizes,
    compactBand: Boolean,
    contentMaxWidth: Dp,
) {
    // The overlap is read once here and converted to pixels inside the draw scope with the current
    // density.
    val overlap = safetyBandOverlap
    // stringResource is composable and cannot be called inside the semantics lambda, so the label
    // is resolved during composition.
    val backLabel = stringResource(R.string.sv7_back)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // The gradient reaches below the band by the overlap.
                val bandHeight = size.height + overlap.toPx()
                // The gradient runs from the top-left to a point 36% across at the extended
                // bottom. For example, a 1000 by 300 px box with a 40 px overlap gets a 1000 by
                // 340 px rect whose gradient ends at (360, 340).
                drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(SafetyV7Colors.ember, SafetyV7Colors.emberDeep),
                        start = Offset.Zero,
                        end = Offset(size.width * 0.36f, bandHeight),
                    ),
                    size = Size(size.width, bandHeight),
                )
            }
            .padding(top = statusBarInset())
            // A non-compact band keeps a minimum height.
            .then(if (compactBand) Modifier else Modifier.heightIn(min = 168.dp)),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The 40 dp added to the cap equals the 20 dp start and end padding, the same as the body
        // below, so the band text aligns with the content width.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentWidth(Alignment.CenterHorizontally)
                .widthIn(max = contentMaxWidth + 40.dp)
                .padding(
                    start = 20.dp,
                    top = if (compactBand) 8.dp else 20.dp,
                    end = 20.dp,
                    bottom = if (compactBand) 12.dp else 16.dp,
                )
                // The band texts are announced together as one heading.
                .semantics(mergeDescendants = true) { heading() },
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The circle clip comes before clickable, so the 48 dp touch target and its ripple
                // are round; the back label is set as the description.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .clickable(role = Role.Button, onClick = onBack)
                        .semantics { contentDescription = backLabel },
                    contentAlignment = Alignment.Center,
                ) {
                    SafetyPictogram(SafetyIcon.ArrowBack, Color.White, 28.dp)
                }
                Spacer(Modifier.width(4.dp))
                // The compact band puts the headline in the top row with up to three lines and
                // drops both the eyebrow and the icon tile.
                if (compactBand) {
                    FitText(
                        card.headline,
                        SafetyV7Type.headlineCompact,
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        maxLines = 3,
                    )
                } else {
                    FitText(
                        stringResource(R.string.sv7_eyebrow),
                        metrics.eyebrow,
                        modifier = Modifier.weight(1f),
                        color = Color.White.copy(alpha = 0.92f),
                    )
                    Spacer(Modifier.width(12.dp))
                    // The icon tile appears only in the non-compact band, sized by the chosen size
                    // set.
                    Box(
                        modifier = Modifier
                            .size(metrics.tile)
                            .background(Color.White.copy(alpha = 0.18f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        SafetyPictogram(card.icon, Color.White, metrics.pictogram)
                    }
                }
            }
            // In the compact band the headline sits in the top row; otherwise it goes below it.
            if (!compactBand) {
                FitText(
                    card.headline,
                    metrics.headline,
                    modifier = Modifier.padding(top = 12.dp),
                    color = Color.White,
                )
            }
            // The sub line appears in both band forms, with a tighter 4 dp top gap when compact.
            FitText(
                card.sub,
                metrics.sub,
                modifier = Modifier.padding(top = if (compactBand) 4.dp else 6.dp),
                color = Color.White.copy(alpha = 0.92f),
            )
        }
    }
}

/** Step row: tile with the pictogram (or the step number) and a number
 *  badge, then the optional condition chip and the step text. */
@Composable
private fun SafetyTabletStepRow(
    index: Int,
    total: Int,
    step: SafetyStepV7,
    metrics: SafetyTabletSizes,
) {
    val colors = LocalTikramColors.current
    // The step number is part of the announcement.
    val stepLabel = stringResource(R.string.sv7_step_of, index, total)
    // With step label L, condition C and text T the announcement reads "L C: T"; without a
    // condition it reads "L T".
    val announce = step.condition?.let { "$stepLabel $it: ${step.text}" } ?: "$stepLabel ${step.text}"
    // mergeDescendants with an explicit contentDescription makes the row one accessibility node
    // that speaks the composed announcement.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { contentDescription = announce },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The empty clearAndSetSemantics hides the tile's number and pictogram from accessibility,
        // so the number is heard only in the row announcement.
        Box(modifier = Modifier.size(metrics.tile).clearAndSetSemantics { }) {
            Box(
                modifier = Modifier
                    .size(metrics.tile)
                    .background(colors.emberContainer, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // A step without an icon shows its number in the tile instead of a pictogram.
                step.icon?.let { SafetyPictogram(it, colors.ember, metrics.pictogram) }
                    ?: TikramText(
                        index.toString(),
                        dpSpec(24.dp, 800),
                        maxLines = 1,
                        color = colors.ember,
                    )
            }
            // The badge is drawn only over a pictogram, since an icon-less tile already shows the
            // number. It is a 28 dp circle shifted 6 dp up and left. The 2 dp padding between the
            // two backgrounds leaves a surface-colored ring around a 24 dp ember circle.
            if (step.icon != null) {
                // Number badge on the pictogram tile.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .offset(x = (-6).dp, y = (-6).dp)
                        .size(28.dp)
                        .background(colors.surfaceContainerLowest, CircleShape)
                        .padding(2.dp)
                        .background(colors.ember, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    TikramText(
                        index.toString(),
                        dpSpec(14.dp, 700),
                        maxLines = 1,
                        color = Color.White,
                    )
                }
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The condition chip is rendered only for steps that have a condition, above the step
            // text.
            if (step.condition != null) {
                Box(
                    modifier = Modifier
                        .background(colors.emberContainer, RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    FitText(step.condition, metrics.chip, color = colors.emberText)
                }
            }
            // The step text and the general emergency number resource go through
            // highlightEmergencyNumber with the ember color, and FitText renders the result.
            FitText(
                highlightEmergencyNumber(
                    step.text,
                    stringResource(R.string.emergency_number_general),
                    colors.ember,
                ),
                metrics.step,
                color = colors.ink,
            )
        }
    }
}
