/*
 * Renders a profile header row with a bordered avatar beside a column holding the name, the
 * company and a chip row of badges. Colors come from the composition-local theme, and the name and
 * company use the band foreground tones. When present, the star chip comes first in the chip row
 * and can only be tapped if a handler is supplied; the other badges follow in list order.
 */
package om.tikram.app.design

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Pro hero block: avatar + name + company on the band, an optional star
 * chip (clickable when [onStar] is set), and status badges.
 */
@Composable
fun ProHero(
    name: String,
    company: String,
    avatar: AvatarKind,
    badges: List<Pair<String, IconName>>,
    modifier: Modifier = Modifier,
    starBadge: String? = null,
    onStar: (() -> Unit)? = null,
) {
    val c = LocalTikramColors.current
    // The empty semantics block with mergeDescendants makes accessibility services treat the
    // avatar, texts and badges as one node.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 3dp white border at 20% alpha uses the avatar's own size and corner shape, so the
        // outline matches the image.
        Box(
            Modifier
                .size(TikramSizes.avatarHero)
                .border(3.dp, Color(0xFFFFFFFF).copy(alpha = .2f), RoundedCornerShape(TikramShapes.avatarLarge))
        ) {
            Avatar(
                kind = avatar,
                size = TikramSizes.avatarHero,
                shape = TikramShapes.avatarLarge,
                contentDescription = name,
            )
        }
        // weight(1f) gives the text column all the width left after the avatar and the 14dp gap.
        Column(Modifier.weight(1f)) {
            TikramText(name, style = TikramType.heroName, color = c.onBand)
            TikramText(company, style = TikramType.bodySmall, color = c.onBandMuted,
                modifier = Modifier.padding(top = 2.dp))
            ChipRow(Modifier.padding(top = 8.dp)) {
                // A null starBadge leaves out the chip even when onStar is set.
                starBadge?.let {
                    // The clickable modifier carries Role.Button, and the fourth positional
                    // argument is true only for this chip.
                    Badge(
                        it,
                        if (onStar != null) Modifier.clickable(role = Role.Button, onClick = onStar) else Modifier,
                        IconName.star,
                        true,
                    )
                }
                // An empty list leaves only the star chip, or an empty row.
                badges.forEach { (text, icon) -> Badge(text, icon = icon) }
            }
        }
    }
}
