package om.tikram.app.design

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import kotlinx.datetime.LocalDate

/**
 * Places the band at the top and the footer at the bottom, and gives the steps the height left
 * between them. When the urgent footer is too tall for its budget, the urgent content moves into
 * the steps instead.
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
        CompactUrgentPlacement()
    }

    SubcomposeLayout(modifier) { constraints ->
        val maxWidth = constraints.maxWidth
        // Runs before the inline check so the placement state sees the current size on every
        // measure pass.
        urgentPlacement.resetForSize(maxWidth, constraints.maxHeight)
        // Sets width to exactly maxWidth and leaves height unbounded, so each slot reports its
        // natural height.
        val exactWidth = Constraints(maxWidth, maxWidth)

        val bandPlaceable = subcompose("compact-safety-band", band)
            .single()
            .measure(exactWidth)

        // Clamped at zero for when the band alone is taller than the available height.
        val remaining = (constraints.maxHeight - bandPlaceable.height).coerceAtLeast(0)
        // The pinned urgent footer may occupy at most ⌊45×(maxHeight-band)/100⌋.
        val availableHeightBudget = (remaining * 45L / 100L).toInt()

        // Measures a semantics-free copy of the full footer against that budget.
        val urgentPlaceableForBudget = if (hasUrgent && !urgentPlacement.inline) {
            // Uses its own slot id because the real footer is subcomposed under another id in the
            // same pass. This copy is measured but never placed.
            subcompose("compact-safety-footer-measure") {
                Box(Modifier.testTag("safety-footer-sizing-copy")) {
                    // Cleared so accessibility does not see the footer text twice.
                    Box(Modifier.clearAndSetSemantics {}) {
                        fullFooterSizer()
                    }
                }
            }.single().measure(exactWidth)
        } else {
            null
        }
        // With no urgent content this is true, so the footer is called with true. Once inline is
        // set, this is false.
        val urgentFits = if (urgentPlaceableForBudget != null) {
            urgentPlaceableForBudget.height <= availableHeightBudget
        } else {
            !hasUrgent
        }
        // Only ever set to true here. Only resetForSize or a change to one of the remember keys
        // can clear it.
        if (hasUrgent && !urgentFits) {
            urgentPlacement.inline = true
        }
        val includeUrgentInSteps = hasUrgent && !urgentFits

        val footerPlaceable = subcompose("compact-safety-footer") { footer(urgentFits) }
            .single()
            .measure(exactWidth)

        // Whatever the band and footer leave over goes to the steps, with a minimum of zero.
        val stepsHeight = (
            constraints.maxHeight -
                bandPlaceable.height -
                footerPlaceable.height
            ).coerceAtLeast(0)
        // Fixed height, so the steps fill exactly the gap between the band and the footer.
        val stepsPlaceable = subcompose("compact-safety-steps") {
            steps(includeUrgentInSteps)
        }.single().measure(Constraints.fixed(maxWidth, stepsHeight))

        // The card always takes the full incoming height.
        layout(maxWidth, constraints.maxHeight) {
            bandPlaceable.placeRelative(0, 0)
            stepsPlaceable.placeRelative(0, bandPlaceable.height)
            // Pinned to the bottom. When the steps get zero height, the footer may overlap the
            // band.
            footerPlaceable.placeRelative(0, constraints.maxHeight - footerPlaceable.height)
        }
    }
}

@Preview(name = "360dp phone · 320sp", showBackground = true)
@Composable
private fun SafetyCardUsabilityMatrixPreview() = SafetyCardPreviewSurface(maxWidthDp = 360, fontScale = 3.2f) {
    SafetyCardV7(
        severe = true,
        stage = 3,
        signs = listOf(
            sign("energy", "🔋", Severity.SEVERE, 3, false, 1, 0.29f),
            sign("safety", "🛡️", Severity.SEVERE, 3, true, 2, 0.43f),
            sign("thirst", "💧", Severity.SEVERE, 3, false, 2, 0.14f),
            sign("out", "🚫", Severity.SEVERE, 2, false, 1, 0.14f),
        ),
        children = listOf(
            child("immediate-protection", Severity.SEVERE),
            child("sip-protected", Severity.SEVERE),
        ),
        beadCount = 1,
        distressed = true,
        anchor = LocalDate(2026, 4, 10),
        onLogBead = {},
        onSettings = {},
        onUndo = {},
    )
}

/**
 * Same content at a 520px compact height.
 */
@Preview(name = "small phone deterministic urgent", showBackground = true)
@Composable
private fun CompactUrgentDeterministicPreview() = SafetyCardPreviewSurface(maxWidthDp = 360, fontScale = 1f) {
    SafetyCardV7(
        severe = true,
        stage = 3,
        signs = listOf(
            sign("energy", "🔋", Severity.SEVERE, 3, false, 1, 0.29f),
            sign("safety", "🛡️", Severity.SEVERE, 3, true, 2, 0.43f),
        ),
        children = listOf(
            child("immediate-protection", Severity.SEVERE),
            child("sip-protected", Severity.SEVERE),
        ),
        beadCount = 1,
        distressed = true,
        anchor = LocalDate(2026, 4, 10),
        onLogBead = {},
        onSettings = {},
        onUndo = {},
        previewCompactHeightPx = 520,
    )
}

/**
 * Same content at 96px, a height named for the inline fallback.
 */
@Preview(name = "small phone inline urgent", showBackground = true)
@Composable
private fun CompactUrgentInlineFallbackPreview() = SafetyCardPreviewSurface(maxWidthDp = 360, fontScale = 1f) {
    SafetyCardV7(
        severe = true,
        stage = 3,
        signs = listOf(
            sign("energy", "🔋", Severity.SEVERE, 3, false, 1, 0.29f),
            sign("safety", "🛡️", Severity.SEVERE, 3, true, 2, 0.43f),
        ),
        children = listOf(
            child("immediate-protection", Severity.SEVERE),
            child("sip-protected", Severity.SEVERE),
        ),
        beadCount = 1,
        distressed = true,
        anchor = LocalDate(2026, 4, 10),
        onLogBead = {},
        onSettings = {},
        onUndo = {},
        previewCompactHeightPx = 96,
    )
}

@Preview(name = "watch deterministic inline", showBackground = true)
@Composable
private fun WatchUrgentInlinePreview() = SafetyCardPreviewSurface(maxWidthDp = 320, maxHeightDp = 570, fontScale = 1.6f) {
    SafetyCardV7(
        severe = true,
        stage = 3,
        signs = listOf(
            sign("energy", "🔋", Severity.SEVERE, 3, false, 1, 0.29f),
            sign("safety", "🛡️", Severity.SEVERE, 3, true, 2, 0.43f),
        ),
        children = listOf(
            child("immediate-protection", Severity.SEVERE),
            child("sip-protected", Severity.SEVERE),
        ),
        beadCount = 1,
        distressed = true,
        anchor = LocalDate(2026, 4, 10),
        onLogBead = {},
        onSettings = {},
        onUndo = {},
        previewCompactHeightPx = 180,
    )
}

@Preview(name = "Poco X7 Pro 1220×2712 body 250", showBackground = true)
@Composable
private fun PocoSafetyCardBody250Preview() = SafetyCardPreviewSurface(
    maxWidthDp = 406,
    maxHeightDp = 904,
    fontScale = 1f,
) {
    SafetyCardV7(
        severe = true,
        stage = 3,
        signs = listOf(
            sign("energy", "🔋", Severity.SEVERE, 3, false, 1, 0.29f),
            sign("safety", "🛡️", Severity.SEVERE, 3, true, 2, 0.43f),
        ),
        children = listOf(
            child("immediate-protection", Severity.SEVERE),
            child("sip-protected", Severity.SEVERE),
        ),
        beadCount = 1,
        distressed = true,
        anchor = LocalDate(2026, 4, 10),
        onLogBead = {},
        onSettings = {},
        onUndo = {},
        previewBodyLineHeightSp = 250f,
        previewDeviceNaturalHeightDp = 904,
    )
}

@Preview(name = "Samsung S22 1080×2340 standard scale", showBackground = true)
@Composable
private fun SamsungSafetyCardStandardScalePreview() = SafetyCardPreviewSurface(
    maxWidthDp = 360,
    maxHeightDp = 653,
    fontScale = 1f,
) {
    SafetyCardV7(
        severe = true,
        stage = 3,
        signs = listOf(
            sign("energy", "🔋", Severity.SEVERE, 3, false, 1, 0.29f),
            sign("safety", "🛡️", Severity.SEVERE, 3, true, 2, 0.43f),
        ),
        children = listOf(
            child("immediate-protection", Severity.SEVERE),
            child("sip-protected", Severity.SEVERE),
        ),
        beadCount = 1,
        distressed = true,
        anchor = LocalDate(2026, 4, 10),
        onLogBead = {},
        onSettings = {},
        onUndo = {},
        previewDeviceNaturalHeightDp = 653,
    )
}
