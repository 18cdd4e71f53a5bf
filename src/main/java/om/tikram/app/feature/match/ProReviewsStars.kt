/*
 * Draws two small Compose rating visuals in the theme colours read from LocalTikramColors: a
 * five-star row and a horizontal fill meter. StarRow chooses a filled or outline icon for each
 * position and gives the row one accessibility label, while Meter draws a honey fill over a
 * translucent track.
 */
package om.tikram.app.feature.match

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.ink3

// A row of five stars that fills up to a rating.
@Composable
fun StarRow(
    rating: Int,
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
    emptyTint: Color = LocalTikramColors.current.ink3,
) {
    val colors = LocalTikramColors.current
    // The label is built from the raw rating, so a value above five is announced as given even
    // though at most five stars fill.
    val stars = stringResource(R.string.mtr_stars_of_five, rating)
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = stars },
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(5) { i ->
            val on = i + 1 <= rating
            TikramIcon(
                if (on) IconName.star else IconName.starOutline,
                if (on) colors.honey else emptyTint,
                size,
            )
        }
    }
}

// A thin horizontal meter that shows a fraction in honey colour on a faint track.
@Composable
internal fun Meter(fraction: Float, modifier: Modifier = Modifier) {
    val c = LocalTikramColors.current
    // The track is white at 22% opacity.
    Box(modifier.fillMaxWidth().height(6.dp).background(Color.White.copy(.22f), RoundedCornerShape(3.dp))) {
        // The fill's width is fraction times the track's width, so 0.5 covers half, and it shares
        // the 3dp corners.
        Box(Modifier.fillMaxWidth(fraction).height(6.dp).background(c.honey, RoundedCornerShape(3.dp)))
    }
}
