/*
 * Draws a profile hero header from one ProReviewsHeader: an avatar on the left and a column of
 * name, optional company and badges on the right. All colours come from the current
 * LocalTikramColors. The avatar tile is either a built-in initial tile for company headers or the
 * shared Avatar component for any other kind. The text column takes all width left over once the
 * fixed-size avatar and the 14dp gap are placed.
 */
package om.tikram.app.feature.match

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import om.tikram.app.design.AvatarKind
import om.tikram.app.design.Badge
import om.tikram.app.design.ChipRow
import om.tikram.app.design.TikramSizes
import om.tikram.app.design.TikramShapes
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.Avatar
import om.tikram.app.design.FitText
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.bandOverlay
import om.tikram.app.design.heroName
import om.tikram.app.design.tradeIcon

@Composable
internal fun ProReviewsHero(header: ProReviewsHeader, modifier: Modifier = Modifier) {
    val colors = LocalTikramColors.current
    // Built once and shared by the ring border and the company tile background, so the ring and
    // the fill have the same corner radius.
    val heroAvatarShape = RoundedCornerShape(TikramShapes.avatarLarge)
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Hero avatar with a faint white ring around it.
        Box(
            modifier = Modifier
                .size(TikramSizes.avatarHero)
                .border(
                    width = 3.dp,
                    color = Color.White.copy(alpha = 0.2f),
                    shape = heroAvatarShape,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Company headers get a tile that shows the initial on the band overlay colour; every
            // other AvatarKind goes to Avatar with the same size and corner radius.
            if (header.avatar == AvatarKind.Company) {
                // Company avatars show the initial on the band overlay.
                Box(
                    modifier = Modifier
                        .size(TikramSizes.avatarHero)
                        .background(colors.bandOverlay, heroAvatarShape)
                        .semantics(mergeDescendants = false) {
                            contentDescription = header.name
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // One line, because the initial is meant to fit inside the square tile.
                    TikramText(
                        text = header.initial,
                        style = TikramType.headlineLarge,
                        color = colors.onBand,
                        maxLines = 1,
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else {
                Avatar(
                    kind = header.avatar,
                    size = TikramSizes.avatarHero,
                    cornerRadius = TikramShapes.avatarLarge,
                    contentDescription = header.name,
                )
            }
        }
        // Weight 1f gives this column only the remaining width, so a long name cannot push the
        // avatar out of the row.
        Column(modifier = Modifier.weight(1f)) {
            // The name is limited to two lines.
            FitText(
                text = header.name,
                spec = TikramType.heroName,
                color = colors.onBand,
                maxLines = 2,
            )
            // An empty or whitespace-only company drops this line, along with its 2dp top gap.
            if (header.company.isNotBlank()) {
                TikramText(
                    text = header.company,
                    style = TikramType.bodySmall,
                    modifier = Modifier.padding(top = 2.dp),
                    color = colors.onBandMuted,
                )
            }
            ChipRow(modifier = Modifier.padding(top = 8.dp)) {
                // The trade badge is always shown, with its icon picked from the header category.
                Badge(
                    text = header.tradeLabel,
                    icon = tradeIcon(header.category),
                )
                // A null level label leaves only the trade badge in the row.
                header.levelLabel?.let { level ->
                    Badge(text = level)
                }
            }
        }
    }
}
