/*
 * Chooses between a list pane alone and a list-beside-detail split, based on the window width
 * class and the measured width, then draws the result. The scaffold reads its own maximum width
 * and passes it to adaptiveListDetailLayout. It shows only the list pane unless the result is
 * expanded. When expanded, both panes sit side by side, the tertiary pane is hidden, and each pane
 * box gets the width the layout computed.
 */
package om.tikram.app.design

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffold
import androidx.compose.material3.adaptive.layout.PaneAdaptedValue
import androidx.compose.material3.adaptive.layout.PaneScaffoldDirective
import androidx.compose.material3.adaptive.layout.ThreePaneScaffoldValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Two panes need both an Expanded width class and at least 760 dp. Otherwise the whole width goes
 * to the list.
 */
fun adaptiveListDetailLayout(
    window: AdaptiveWindowInfo,
    measuredContentWidthDp: Int,
): AdaptiveListDetailLayout {
    // Negative input is clamped to zero, so the single-pane list width is never negative.
    val safeMeasuredContentWidthDp = measuredContentWidthDp.coerceAtLeast(0)
    val shouldUseTwoPane =
        window.widthClass == WindowWidthClass.Expanded &&
            safeMeasuredContentWidthDp >= 760

    if (!shouldUseTwoPane) {
        return AdaptiveListDetailLayout(
            expanded = false,
            listWidthDp = safeMeasuredContentWidthDp,
            detailWidthDp = 0,
        )
    }

    // The list takes 36% of the width, held between 320 and 460 dp. For example, 1000 dp gives a
    // 360 dp list and 640 dp detail. 760 dp gives 274, raised to 320, with 440 dp detail.
    val listWidthDp = (safeMeasuredContentWidthDp * 0.36f).roundToInt().coerceIn(320, 460)
    return AdaptiveListDetailLayout(
        expanded = true,
        listWidthDp = listWidthDp,
        detailWidthDp = (safeMeasuredContentWidthDp - listWidthDp).coerceAtLeast(0),
    )
}

@Composable
fun AdaptiveListDetailScaffold(
    window: AdaptiveWindowInfo,
    listPane: @Composable () -> Unit,
    detailPane: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val availableWidth = maxWidth.value
        // An unbounded width has no layout and falls back to the single pane.
        val layout = if (availableWidth.isFinite()) {
            // Converting to Int drops any fractional dp before the 760 threshold and the
            // percentage are applied.
            adaptiveListDetailLayout(
                window = window,
                measuredContentWidthDp = availableWidth.toInt(),
            )
        } else {
            null
        }

        // In single-pane mode the detail pane is never composed.
        if (layout == null || !layout.expanded) {
            listPane()
            return@BoxWithConstraints
        }

        // A zero spacer fits the computed widths, which already add up to the measured width.
        ListDetailPaneScaffold(
            directive = PaneScaffoldDirective.Default.copy(
                maxHorizontalPartitions = 2,
                horizontalPartitionSpacerSize = 0.dp,
                defaultPanePreferredWidth = layout.listWidthDp.dp,
            ),
            value = ThreePaneScaffoldValue(
                primary = PaneAdaptedValue.Expanded,
                secondary = PaneAdaptedValue.Expanded,
                tertiary = PaneAdaptedValue.Hidden,
            ),
            listPane = {
                Box(
                    modifier = Modifier
                        .preferredWidth(layout.listWidthDp.dp)
                        .fillMaxHeight(),
                ) {
                    listPane()
                }
            },
            detailPane = {
                Box(
                    modifier = Modifier
                        .preferredWidth(layout.detailWidthDp.dp)
                        .fillMaxHeight(),
                ) {
                    detailPane()
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
