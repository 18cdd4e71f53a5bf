package om.tikram.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity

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
        // Nothing below is composed for tablets, so the phone-only state such as collapsed and
        // scroll is never remembered while the tablet layout shows.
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
    var collapsed by remember { mutableStateOf(startCollapsed) }
    val scroll = rememberScrollState()
    // On compact screens the card collapses while the body is scrolled away
    // from the top.
    LaunchedEffect(compactChrome) {
        // Keyed on compactChrome, so when the screen stops being compact the collector is
        // cancelled and collapsed keeps its last value instead of resetting.
        if (compactChrome) {
            // snapshotFlow emits the current value as soon as collection starts, so a compact body
            // resting at the top sets collapsed to false and overrides startCollapsed. After that
            // it emits only when the boolean flips, not on every scrolled pixel.
            snapshotFlow { scroll.value > 0 }
                .collect { scrolled -> collapsed = scrolled }
        }
    }
    TikramScreen(true) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.void),
        ) {
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
            }
        }
    }
}
