/*
 * Each chip's enabled and selected flags go through reviewChipTap, and its Switch, AlreadyShowing
 * or Disabled result sets onClick, selectable and enabled together.
 */
package om.tikram.app.feature.match

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import om.tikram.app.design.ChipRow
import om.tikram.app.design.ChipStyle
import om.tikram.app.design.Chip

// Review filter chip row: turns each chip's tap state into a click handler and chip style.
@Composable
internal fun ReviewFilterChips(chips: List<ReviewChipUi>, onFilter: (ReviewScope) -> Unit) {
    ChipRow {
        chips.forEach { chip ->
            val tap = reviewChipTap(chip.enabled, chip.selected)
            Chip(
                text = chip.label,
                style = if (chip.selected) ChipStyle.Selected else ChipStyle.Plain,
                onClick = when (tap) {
                    // Keyed on onFilter and chip, so the same lambda is kept across recompositions
                    // until either changes.
                    ReviewChipTap.Switch -> remember(onFilter, chip) { { onFilter(chip.scope) } }
                    // The chip already showing gets no handler and isn't selectable, but stays
                    // enabled.
                    ReviewChipTap.AlreadyShowing -> null
                    // Disabled chips get a remembered no-op handler.
                    ReviewChipTap.Disabled -> remember { {} }
                },
                selectable = tap == ReviewChipTap.Switch,
                enabled = tap != ReviewChipTap.Disabled,
            )
        }
    }
}
