/*
 * Renders previews of SafetyCardV7 through SafetyCardPreviewSurface. Each preview sets a width in
 * dp, an optional height in dp and a font scale, then composes the card inside that surface. Every
 * preview passes the same severe, stage-3 card with the same children, bead count and no-op
 * callbacks. The renders therefore differ only in surface size, font scale, number of signs and
 * the preview-only height or line-height arguments. Because the callbacks do nothing, these
 * previews show layout only and do not respond to taps.
 */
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
 * Pairs a 360dp width with a 3.2 font scale and sets no max height, so text is larger relative to
 * the width than in any other preview here.
 */
@Preview(name = "360dp phone · 320sp", showBackground = true)
@Composable
private fun SafetyCardUsabilityMatrixPreview() = SafetyCardPreviewSurface(maxWidthDp = 360, fontScale = 3.2f) {
    // Only this preview passes four signs; the others pass just the first two, so this render
    // carries the most sign content.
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
    // Passes previewCompactHeightPx while leaving the surface height unset, unlike the font-scale
    // preview above.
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
    // Takes the same arguments as the 520px preview except previewCompactHeightPx, so any
    // difference between the two renders traces back to that one value.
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

/**
 * Uses the narrowest width of these previews, 320dp, together with a 570dp surface height and a
 * 1.6 font scale.
 */
@Preview(name = "watch deterministic inline", showBackground = true)
@Composable
private fun WatchUrgentInlinePreview() = SafetyCardPreviewSurface(maxWidthDp = 320, maxHeightDp = 570, fontScale = 1.6f) {
    // Also sets a 180px compact height, which falls between the 96px and 520px used by the two
    // previews above.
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

/**
 * Sets the surface height to 904dp, the same value passed below as previewDeviceNaturalHeightDp,
 * so the two heights agree.
 */
@Preview(name = "Poco X7 Pro 1220×2712 body 250", showBackground = true)
@Composable
private fun PocoSafetyCardBody250Preview() = SafetyCardPreviewSurface(
    maxWidthDp = 406,
    maxHeightDp = 904,
    fontScale = 1f,
) {
    // Only this preview passes previewBodyLineHeightSp, here 250, alongside the natural height.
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

/**
 * Uses a 360dp by 653dp surface at font scale 1.
 */
@Preview(name = "Samsung S22 1080×2340 standard scale", showBackground = true)
@Composable
private fun SamsungSafetyCardStandardScalePreview() = SafetyCardPreviewSurface(
    maxWidthDp = 360,
    maxHeightDp = 653,
    fontScale = 1f,
) {
    // Passes only previewDeviceNaturalHeightDp, matching the 653dp surface height, with no
    // compact-height or line-height argument.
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
