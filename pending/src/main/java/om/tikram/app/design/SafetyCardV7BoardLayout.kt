/*
 * Lays out a safety card screen so that the first step and a compact circuit map can share the
 * first viewport. BoardFirstViewportLayout first composes measurement-only copies of the regular
 * band, the footer and the first step to learn their heights. It then picks the regular or compact
 * band and composes the live band, footer and scrolling steps column. The band goes at the top,
 * the steps directly below it and the footer at the bottom. placeCompactLayout uses the same
 * three-part placement for pre-measured placeables, and compactStepsContent passes its flag to the
 * steps lambda.
 */
package om.tikram.app.design

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.feature.ask.BreakerBoardUi

@Composable
private fun compactStepsContent(
    steps: @Composable (urgentInSteps: Boolean) -> Unit,
    urgentInSteps: Boolean,
) = steps(urgentInSteps)

/**
 * Places the footer from constraints.maxHeight, so the layout must have a bounded height; a footer
 * taller than the space overlaps the steps.
 */
private fun Placeable.PlacementScope.placeCompactLayout(
    bandPlaceable: Placeable,
    stepsPlaceable: Placeable,
    footerPlaceable: Placeable,
    constraints: Constraints,
) {
    bandPlaceable.placeRelative(0, 0)
    stepsPlaceable.placeRelative(x = 0, y = bandPlaceable.height)
    footerPlaceable.placeRelative(0, constraints.maxHeight - footerPlaceable.height)
}

// Measures the band, footer and first step first, then chooses between the
// regular and compact band so the first step and the board fit the viewport.
@Composable
internal fun BoardFirstViewportLayout(
    modifier: Modifier,
    card: SafetyCardV7,
    board: BreakerBoardUi,
    onBack: () -> Unit,
    onCall: () -> Unit,
    onContinue: (() -> Unit)?,
    continuePending: Boolean,
    extra: @Composable () -> Unit,
    urgentLabel: String,
    urgentDisclaimer: String,
    onUrgent: (() -> Unit)?,
    scroll: ScrollState,
) {
    val colors = LocalTikramColors.current
    val density = LocalDensity.current
    val backLabel = stringResource(R.string.sv7_back)
    SubcomposeLayout(modifier) { constraints ->
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        // Every band and footer pass gets exactly the parent's width, with height capped at the
        // viewport height.
        val fullWidth = Constraints(minWidth = w, maxWidth = w, maxHeight = h)
        // Each subcompose key is unique within this measure pass, so the measurement copies and
        // the live copies of the same composables stay in separate slots.
        val regularBandHeight = subcompose("board-fit-regular-band") {
            SafetyBandV7(card.icon, card.headline, card.sub, onBack, backLabel,
                measurementOnly = true,
            )
        }.single().measure(fullWidth).height
        val footerHeight = subcompose("board-fit-footer") {
            // This copy only supplies a height: it gets empty call and continue callbacks and runs
            // with inspection mode set to true.
            CompositionLocalProvider(LocalInspectionMode provides true) {
                SafetyActionsV7({}, {}, continuePending, Modifier, 56.dp, 10.dp,
                    urgentLabel = urgentLabel,
                    urgentDisclaimer = urgentDisclaimer,
                    onUrgent = onUrgent,
                )
            }
        }.single().measure(fullWidth).height
        // The first step is measured at the width left after 20.dp of horizontal padding on each
        // side, matching the live column's padding.
        val contentWidth = (w - with(density) { 40.dp.roundToPx() }).coerceAtLeast(0)
        val firstStepHeight = if (contentWidth == 0) 0 else subcompose("board-fit-first-step") {
            SafetyStepRowV7(1, card.steps.size, card.steps.first(), measurementOnly = true)
        }.single().measure(Constraints.fixedWidth(contentWidth)).height
        // With the band and footer together taller than the viewport, nothing is left for steps
        // and the compact band is chosen.
        val availableStepHeight = (h - regularBandHeight - footerHeight).coerceAtLeast(0)
        // At density 1 with a 60px first step, this needs 20+60+10+130 = 220px; a 640px viewport
        // with a 200px band and a 240px footer leaves 200px, so the band becomes compact.
        val fullRequiredStepHeight = with(density) {
            20.dp.roundToPx() + firstStepHeight + 10.dp.roundToPx() + 130.dp.roundToPx()
        }
        val compactBand = availableStepHeight < fullRequiredStepHeight
        val band = subcompose("board-live-band") {
            SafetyBandV7(card.icon, card.headline, card.sub, onBack, backLabel,
                compact = compactBand,
            )
        }.single().measure(fullWidth)
        val footer = subcompose("board-live-footer") {
            SafetyActionsV7(onCall, onContinue, continuePending, Modifier, 56.dp, 10.dp,
                urgentLabel = urgentLabel,
                urgentDisclaimer = urgentDisclaimer,
                onUrgent = onUrgent,
            )
        }.single().measure(fullWidth)
        // Uses the live band's height, so a compact band gives the steps column the space it
        // frees.
        val stepsHeight = (h - band.height - footer.height).coerceAtLeast(0)
        val steps = subcompose("board-live-steps") {
            Column(
                Modifier.fillMaxWidth()
                    .background(colors.bg)
                    .verticalScroll(scroll)
                    .padding(horizontal = 20.dp),
            ) {
                card.steps.forEachIndexed { index, step ->
                    SafetyStepRowV7(index + 1, card.steps.size, step)
                    // The circuit map is inserted only after the first step, which is what the fit
                    // check measured for.
                    if (index == 0) {
                        CircuitMap(
                            circuits = board.rows,
                            selectedIndex = board.selectedIndex,
                            onSelect = board.onSelect,
                            pebbleExpanded = false,
                            compact = true,
                        )
                    }
                }
                extra()
            }
        }.single().measure(Constraints.fixed(w, stepsHeight))
        layout(w, h) {
            band.placeRelative(0, 0)
            steps.placeRelative(0, band.height)
            footer.placeRelative(0, h - footer.height)
        }
    }
}
