/*
 * Renders one step of a safety card as a Compose row and builds a single spoken label from the
 * step position, the optional condition and the text. The badge side shows either the step number
 * or a pictogram with a small numbered dot on its corner. The text side shows an optional
 * condition chip above the step text, which is passed through highlightEmergencyNumber with the
 * general emergency number. When compact and capCompactText are both set, large font scales shrink
 * both text specs. measurementOnly removes all semantics so the row can be composed for sizing
 * without being announced.
 */
package om.tikram.app.design

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import om.tikram.app.R

// Lays out one safety step as a row: a numbered badge or pictogram beside the step text.
@Composable
fun SafetyStepRowV7(
    index: Int,
    count: Int,
    step: SafetyStepV7,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    capCompactText: Boolean = false,
    measurementOnly: Boolean = false,
) {
    val colors = LocalTikramColors.current
    val pos = stringResource(R.string.sv7_step_of, index, count)
    // With a condition the label reads "<position> <condition>: <text>", otherwise "<position>
    // <text>"; it becomes the row's only content description.
    val label = if (step.condition != null) {
        "$pos ${step.condition}: ${step.text}"
    } else {
        "$pos ${step.text}"
    }
    val badge = if (compact) 44.dp else 56.dp
    val fontScale = LocalDensity.current.fontScale
    val systemFontScale = LocalConfiguration.current.fontScale
    // Uses the larger of the density and configuration font scales, so the cap still engages when
    // either one reports enlarged text.
    val progressiveFontScale = maxOf(fontScale, systemFontScale)
    val stepTextScale = if (compact && capCompactText && progressiveFontScale > 1.15f) {
        // Caps the effective step size at 20 once the scale exceeds 1.15. For example, a base size
        // of 18 at scale 1.5 gives 20 / 27 ≈ 0.74, and 18 × 0.74 × 1.5 ≈ 20. minOf keeps the
        // factor at or below 1, so the text is never enlarged.
        minOf(1f, 20f / (SafetyV7Type.step.size.value * progressiveFontScale))
    } else {
        1f
    }
    // Caps the chip the same way, but at an effective size of 14.
    val chipTextScale = if (compact && capCompactText && progressiveFontScale > 1.15f) {
        minOf(1f, 14f / (SafetyV7Type.chip.size.value * progressiveFontScale))
    } else {
        1f
    }
    val stepTextSpec = SafetyV7Type.step.let { it.copy(size = it.size * stepTextScale) }
    val conditionTextSpec = SafetyV7Type.chip.let { it.copy(size = it.size * chipTextScale) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (measurementOnly) {
                    // A measurement copy exposes no accessibility node, so the step is not
                    // announced twice.
                    Modifier.clearAndSetSemantics { }
                } else {
                    // Merging descendants and setting the label makes screen readers read the
                    // whole row as one item instead of reading the badge, chip and text
                    // separately.
                    Modifier.semantics(mergeDescendants = true) {
                        contentDescription = label
                    }
                }
            ),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Cleared so the visible number is not spoken in addition to the position already in the
        // label.
        Box(
            modifier = Modifier
                .size(badge)
                .clearAndSetSemantics { },
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .size(badge)
                    .background(
                        colors.emberContainer,
                        RoundedCornerShape(if (compact) 12.dp else 16.dp)
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (step.icon != null) {
                    SafetyPictogram(step.icon, colors.ember, if (compact) 28.dp else 36.dp)
                } else {
                    TikramText(
                        index.toString(),
                        dpSpec(22.dp, 800),
                        color = colors.ember,
                        maxLines = 1,
                    )
                }
            }
            // With a pictogram the index moves to a 26 dp dot shifted 6 dp up and left, past the
            // badge corner. The background, then padding, then background order draws a 2 dp ring
            // in the surface color around the ember fill, separating the dot from the badge.
            if (step.icon != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .offset(x = (-6).dp, y = (-6).dp)
                        .size(26.dp)
                        .background(colors.surfaceContainerLowest, CircleShape)
                        .padding(2.dp)
                        .background(colors.ember, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    TikramText(
                        index.toString(),
                        dpSpec(13.dp, 700),
                        color = Color.White,
                        maxLines = 1,
                    )
                }
            }
        }

        // weight(1f) gives the text the width that remains after the badge and spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (step.condition != null) {
                SafetyConditionChip(step.condition, textSpec = conditionTextSpec)
            }
            // The capped stepTextSpec is passed to FitText as its spec, so the cap also sets the
            // size at which fitting starts.
            FitText(
                text = highlightEmergencyNumber(
                    text = step.text,
                    number = stringResource(R.string.emergency_number_general),
                    ember = colors.ember,
                ),
                spec = stepTextSpec,
                color = colors.ink,
            )
        }
    }
}
