/*
 * Builds a small chip whose colors and icon are both derived from the category string, with the
 * category's color pair resolved against the theme colors read from LocalTikramColors.
 */
package om.tikram.app.feature.match

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramShapes
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.categoryColors
import om.tikram.app.design.pill
import om.tikram.app.design.tradeIcon

// Draws the TradePill chip: a rounded, category-tinted row with a trade icon and a text label.

@Composable
internal fun TradePill(category: String, label: String, modifier: Modifier = Modifier) {
  // Resolving the pair once keeps the chip background, icon tint and label color consistent for
  // one category.
  val tc = categoryColors(LocalTikramColors.current, category)
  // The minimum height lets the chip grow if text scales, and because background precedes padding,
  // the tint fills the padded area too.
  Row(
    modifier = modifier
      .heightIn(min = 26.dp)
      .background(tc.container, RoundedCornerShape(TikramShapes.full))
      .padding(horizontal = 10.dp, vertical = 2.dp),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    TikramIcon(tradeIcon(category), tc.text, 14.dp)
    // One line keeps the chip at pill height.
    TikramText(label, TikramType.pill, color = tc.text, maxLines = 1)
  }
}
