/*
 * Draws one row in a list of methods, with a round selection mark, a fixed-size scheme badge, a
 * title with a note, and a dashed divider below unless it is the last row. The caller owns the
 * selected state and passes it in with onClick, so the row keeps no state of its own. Theme colors
 * come from LocalTikramColors. The tap behaviour and accessibility role come from
 * methodRowAccessibility, which chooses between a selectable row and a plain clickable one.
 */
package om.tikram.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// A tappable method entry with a selection mark, a scheme badge, a title and a note.
@Composable
fun MethodRow(
    scheme: String,
    title: String,
    note: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    warn: Boolean = false,
    last: Boolean = false,
    enabled: Boolean = true,
    isPaymentMethod: Boolean = true,
    mark: (@Composable () -> Unit)? = null,
) {
    val c = LocalTikramColors.current
    val accessibility = methodRowAccessibility(isPaymentMethod, selected)
    // When methodRowAccessibility reports the row as selectable, Modifier.selectable is used,
    // which also exposes the selected state to accessibility services. Otherwise
    // Modifier.clickable gets the same role and onClick but no selected state.
    val interaction = if (accessibility.isSelectable) {
        Modifier.selectable(
            selected = accessibility.selected,
            enabled = enabled,
            role = accessibility.role,
            onClick = onClick,
        )
    } else {
        Modifier.clickable(
            enabled = enabled,
            role = accessibility.role,
            onClick = onClick,
        )
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // Modifier order matters here. Clipping before the interaction keeps the ripple inside the
        // rounded corners, and padding after it keeps the vertical padding inside the touch area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .then(interaction)
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Radio / payment-method selection mark.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(
                        if (selected) c.primary else Color.Transparent,
                        CircleShape,
                    )
                    .border(if (selected) 0.dp else 2.dp, c.line2, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A selected mark is filled with primary, has a 0.dp border and shows a check. An
                // unselected mark is transparent with a 2.dp line2 border, so it reads as an empty
                // ring.
                if (selected) {
                    TikramIcon(IconName.check, tint = c.onPrimary, size = 20.dp)
                }
            }

            // Scheme mark: custom content, or the scheme text as a fallback.
            Box(
                modifier = Modifier
                    .size(width = 58.dp, height = 44.dp)
                    .background(c.chip, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // A supplied mark replaces the scheme text entirely, so scheme is not drawn when
                // mark is given.
                if (mark != null) {
                    mark()
                } else {
                    NumText(scheme, color = c.ink2, medium = true)
                }
            }

            // The weight takes whatever width is left after the 44.dp and 58.dp boxes and the two
            // 12.dp gaps.
            Column(modifier = Modifier.weight(1f)) {
                TikramText(title, style = TikramType.titleMedium, color = c.ink)
                // The warn flag changes only the note's color and weight, and the title stays the
                // same.
                TikramText(
                    note,
                    style = TikramType.bodySmall,
                    color = if (warn) c.honeyText else c.ink2,
                    fontWeight = if (warn) FontWeight.SemiBold else null,
                )
            }
        }
        // Leaving out the divider on the last row means a stack of rows shows rules only between
        // entries.
        if (!last) {
            DashedRule()
        }
    }
}
