/*
 * Renders each WhyReason as a row that pairs its icon, inside a tinted rounded badge, with its
 * rich text, taking all colors from LocalTikramColors.
 */
package om.tikram.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Draws the list of reasons in a column, each with an icon badge and its text.
@Composable
fun WhyList(reasons: List<WhyReason>, modifier: Modifier = Modifier) {
    // Colors come from the composition local, so the list follows whatever palette an enclosing
    // provider supplies.
    val c = LocalTikramColors.current
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty list gives an empty column that still fills the width; reasons appear in list
        // order, 12 dp apart.
        for (r in reasons) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The 34 dp badge holds an 18 dp icon, which leaves 8 dp of space around the
                // centered icon on each side.
                Box(
                    modifier =
                        Modifier.size(34.dp).background(c.primaryContainer, RoundedCornerShape(11.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    TikramIcon(r.icon, c.onPrimaryContainer, 18.dp)
                }
                // weight(1f) gives the text all the width left after the badge and the 12 dp gap,
                // so long text wraps within the row.
                TikramRichText(
                    r.text,
                    TikramType.bodyLarge,
                    Modifier.weight(1f),
                    c.ink,
                )
            }
        }
    }
}
