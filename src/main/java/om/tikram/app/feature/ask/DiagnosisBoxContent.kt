/*
 * Lays out a two-column diagnosis screen inside a constraint-aware box, sizing both columns from
 * the available width. A centered row holds a fixed 420dp left pane for diagnosis, location and
 * remaining sections, and a right pane for choices that takes whatever width is left. Each pane is
 * tagged for UI tests and grouped for accessibility traversal.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.unit.dp

// Box-with-constraints content of the diagnosis screen, which lays out the diagnosis pane
// beside the choices pane.
@Composable
private fun BoxWithConstraintsScope.DiagnosisBoxContent(
    whereContent: @Composable ColumnScope.() -> Unit,
    remainingContent: @Composable ColumnScope.() -> Unit,
    diagnosisAndQuote: @Composable ColumnScope.() -> Unit,
    choicesContent: @Composable ColumnScope.() -> Unit,
) {
    val maxWidth = maxWidth
    // Leaves 16dp on each side and caps the pair at 916dp; for example, 1000dp gives min(968, 916)
    // = 916dp, and 700dp gives 668dp.
    val pairWidth = minOf((maxWidth - 32.dp).coerceAtLeast(0.dp), 916.dp)
    // 436dp is the fixed 420dp left pane plus the 16dp row spacing, so 916dp leaves 480dp and
    // 668dp leaves 232dp; it never goes below zero.
    val compactWidth = (pairWidth - 436.dp).coerceAtLeast(0.dp)
    val rightColumnWidth = compactWidth.coerceAtMost(480.dp)
    Row(
        modifier = Modifier
            .width(pairWidth)
            .align(Alignment.TopCenter)
            .semantics { isTraversalGroup = true },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .width(420.dp)
                .testTag("job-spec-tablet-diagnosis-pane"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics {
                        // Grouping the diagnosis content with traversal index 0 makes screen
                        // readers read it as one unit ahead of its siblings.
                        isTraversalGroup = true
                        traversalIndex = 0f
                    }
                    .testTag("job-spec-tablet-diagnosis-content"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                diagnosisAndQuote()
            }
            // The location and remaining sections follow the diagnosis block in the same left
            // pane, in this order.
            whereContent()
            remainingContent()
        }
        Column(
            modifier = Modifier
                .width(rightColumnWidth)
                .testTag("job-spec-tablet-choices-pane"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            choicesContent()
        }
    }
}
