/*
 * Renders a safety card as a phone layout with a top band, a middle of steps and a bottom action
 * footer, unless the window gets a tablet layout. The screen composable works out compact chrome
 * from screen height and font scale. It shares one scroll state between the steps and a collapse
 * effect, and passes the band, steps and footer as slots to the layout. The layout measures the
 * band, then a hidden, non-interactive copy of the full footer, to decide whether the urgent
 * callout stays pinned or moves into the steps. Only then does it measure the real footer and give
 * the steps the height that is left.
 */
package om.tikram.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import om.tikram.app.R

import om.tikram.app.feature.ask.BreakerBoardUi

/**
 * The full-screen renderer for [SafetyCardV7]. Tablet layouts are handed to
 * [SafetyCardV7TabletScreen].
 */
@Composable
fun SafetyCardV7Screen(
    card: SafetyCardV7,
    onBack: () -> Unit,
    onCall: () -> Unit,
    onContinue: () -> Unit,
    continuePending: Boolean = false,
    extra: (@Composable () -> Unit)? = null,
    urgentLabel: String? = null,
    urgentDisclaimer: String? = null,
    onUrgent: (() -> Unit)? = null,
    startCollapsed: Boolean = false,
    pinCompactContinue: Boolean = false,
    board: BreakerBoardUi? = null,
) {
    val colors = LocalTikramColors.current
    val windowInfo = LocalAdaptiveWindowInfo.current
    // A tablet layout, when one applies, replaces the phone layout entirely.
    val tabletLayout = safetyTabletLayout(
        windowInfo, LocalConfiguration.current.screenWidthDp,
    )
    // This check runs before any phone-only state is remembered, so on tablets the return below
    // skips the scroll state and the collapse effect entirely.
    if (tabletLayout != null) {
        SafetyCardV7TabletScreen(
            layout = tabletLayout,
            card = card,
            onBack = onBack,
            onCall = onCall,
            onContinue = onContinue,
            continuePending = continuePending,
            extra = extra,
            urgentLabel = urgentLabel,
            urgentDisclaimer = urgentDisclaimer,
            onUrgent = onUrgent,
        )
        return
    }
    val config = LocalConfiguration.current
    // Uses the larger of the density and configuration font scales.
    val compactChrome = safetyBandCompact(
        screenHeightDp = config.screenHeightDp,
        fontScale = maxOf(
            LocalDensity.current.fontScale,
            config.fontScale,
        ),
    )
    // The continue action is pinned to the footer only on compact screens
    // that ask for it.
    val compactFooter = compactChrome && pinCompactContinue
    // The urgent callout needs both a non-blank label and a handler.
    val compactHasUrgentCallout = !urgentLabel.isNullOrBlank() && onUrgent != null
    // `startCollapsed` seeds the flag.
    val collapsed = remember { mutableStateOf(startCollapsed) }
    // The steps receive this state, and the collapse effect below reads its offset, so both see
    // the same scroll position.
    val scroll = rememberScrollState()
    // On compact screens the card collapses while the body is scrolled away
    // from the top.
    LaunchedEffect(compactChrome) {
        // The effect is keyed on compactChrome, so the collector is cancelled and restarted when
        // the screen crosses the compact threshold. When the screen is not compact, nothing writes
        // collapsed, so it keeps its last value.
        if (compactChrome) {
            // snapshotFlow emits only when the boolean changes, so collapsed is written once each
            // time the top edge is crossed, not on every scrolled pixel.
            snapshotFlow { scroll.value > 0 }
                .collect { scrolled -> collapsed.value = scrolled }
        }
    }
    TikramScreen(true) {
        // The band, the steps and the actions: the actions stay pinned, and an urgent callout too
        // tall for the footer moves into the steps.
        CompactSafetyCardLayout(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.surface),
            hasUrgent = compactHasUrgentCallout,
            urgentLabel = urgentLabel.orEmpty(),
            urgentDisclaimer = urgentDisclaimer.orEmpty(),
            band = {
                if (compactFooter) {
                    // Only this band is given collapsed, so the scroll-driven collapse is visible
                    // only when the continue action is pinned.
                    SafetyCardV7ScreenBand(card, onBack, collapsed)
                } else {
                    SafetyBandV7(card.icon, card.headline, card.sub, onBack, stringResource(R.string.sv7_back), compact = compactChrome)
                }
            },
            steps = { urgentInSteps ->
                SafetyCardV7ScreenSteps(colors, scroll, card, extra, urgentLabel, onUrgent, urgentDisclaimer, pinCompactContinue, board, urgentInSteps)
            },
            footer = { includeUrgent ->
                SafetyActionsV7(
                    onCall, onContinue, continuePending,
                    urgentLabel = urgentLabel.takeIf { includeUrgent },
                    urgentDisclaimer = urgentDisclaimer.takeIf { includeUrgent },
                    onUrgent = onUrgent.takeIf { includeUrgent },
                )
            },
            fullFooterSizer = {
                SafetyActionsV7({}, {}, continuePending, urgentLabel = urgentLabel, urgentDisclaimer = urgentDisclaimer, onUrgent = {}, interactive = false)
            },
        )
        HomeIndicatorMock()
    }
}

/**
 * Stacks band, steps and footer at full width and decides on each measure pass whether the urgent
 * callout fits in the pinned footer. The decision latches: once inline is true, later passes skip
 * the sizing copy and keep the callout in the steps.
 */
@Composable
private fun CompactSafetyCardLayout(
    modifier: Modifier = Modifier,
    hasUrgent: Boolean,
    urgentLabel: String,
    urgentDisclaimer: String,
    band: @Composable () -> Unit,
    steps: @Composable (urgentInSteps: Boolean) -> Unit,
    footer: @Composable (includeUrgent: Boolean) -> Unit,
    fullFooterSizer: @Composable () -> Unit,
) {
    // The inline/pinned decision is kept until the configuration, density, font scale
    // or urgent content changes.
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val densityValue = density.density
    val fontScale = density.fontScale
    val urgentPlacement = remember(
        configuration,
        densityValue,
        fontScale,
        hasUrgent,
        urgentLabel,
        urgentDisclaimer,
    ) {
        // A new instance replaces the old one when any key changes, and any inline flag set on the
        // old one goes with it.
        CompactUrgentPlacement()
    }

    SubcomposeLayout(modifier) { constraints ->
        val maxWidth = constraints.maxWidth
        urgentPlacement.resetForSize(maxWidth, constraints.maxHeight)
        // Band, sizing copy and footer all use this exact width, so each height is measured at the
        // width it will be shown at.
        val exactWidth = Constraints(maxWidth, maxWidth)

        val bandPlaceable = subcompose("compact-safety-band", band)
            .single()
            .measure(exactWidth)

        // The clamp means a band taller than the available height gives a zero budget rather than
        // a negative one.
        val remaining = (constraints.maxHeight - bandPlaceable.height).coerceAtLeast(0)
        // The pinned urgent footer may occupy at most ⌊45×(maxHeight-band)/100⌋.
        val availableHeightBudget = (remaining * 45L / 100L).toInt()

        // Measures a semantics-free copy of the full footer against that budget.
        val urgentPlaceableForBudget = if (hasUrgent && !urgentPlacement.inline) {
            // The copy is measured but never placed, so it is never drawn. Its own slot key keeps
            // its state apart from the real footer.
            subcompose("compact-safety-footer-measure") {
                // The test tag sits outside the cleared semantics, so tests can still find the
                // copy while its content stays hidden from accessibility.
                Box(Modifier.testTag("safety-footer-sizing-copy")) {
                    Box(Modifier.clearAndSetSemantics {}) {
                        fullFooterSizer()
                    }
                }
            }.single().measure(exactWidth)
        } else {
            null
        }
        // With no urgent callout, urgentFits is true and the footer gets its full form. With the
        // latch set, it is false. Continuing the example, a 700 copy fits the 720 budget and an
        // 800 copy does not.
        val urgentFits = if (urgentPlaceableForBudget != null) {
            urgentPlaceableForBudget.height <= availableHeightBudget
        } else {
            !hasUrgent
        }
        if (hasUrgent && !urgentFits) {
            urgentPlacement.inline = true
        }
        val includeUrgentInSteps = hasUrgent && !urgentFits

        // The footer is measured after the decision, so its height already reflects whether the
        // callout was kept.
        val footerPlaceable = subcompose("compact-safety-footer") { footer(urgentFits) }
            .single()
            .measure(exactWidth)

        // The steps get exactly the height the band and footer leave, clamped to zero when those
        // two fill the whole height.
        val stepsHeight = (
            constraints.maxHeight -
                bandPlaceable.height -
                footerPlaceable.height
            ).coerceAtLeast(0)
        val stepsPlaceable = subcompose("compact-safety-steps") {
            steps(includeUrgentInSteps)
        }.single().measure(Constraints.fixed(maxWidth, stepsHeight))

        layout(maxWidth, constraints.maxHeight) {
            bandPlaceable.placeRelative(0, 0)
            stepsPlaceable.placeRelative(0, bandPlaceable.height)
            // The footer is anchored to the bottom edge rather than placed after the steps. It is
            // placed last, so if it overlaps the band it draws on top.
            footerPlaceable.placeRelative(0, constraints.maxHeight - footerPlaceable.height)
        }
    }
}
