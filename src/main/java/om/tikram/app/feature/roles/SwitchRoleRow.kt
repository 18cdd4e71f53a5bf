/*
 * Draws a tappable themed card row that takes a caller-supplied subtitle and click callback: a
 * honey-tinted swap glyph tile, a bold localized title over the subtitle, and a trailing chevron.
 * Every colour comes from the current theme's colour set.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.IconName
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.honeyText
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.localTikramColors

/**
 * Clickable row with a swap glyph, the "switch role" title, a subtitle and a chevron.
 */
@Composable
fun SwitchRoleRow(sub: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = localTikramColors.current
    // One shape serves both clip and border, so the honey outline follows the same 28dp corners as
    // the clipped card fill.
    val shape = RoundedCornerShape(28.dp)
    // Modifier order matters here. Clip comes before background so the fill is rounded. Clickable
    // comes before padding so the touch area and ripple cover the whole row, padding included.
    // heightIn keeps the row at least 64dp tall when the subtitle is short.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(shape)
            .background(c.card)
            .border(2.5.dp, c.honey, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).background(c.honeyContainer, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is 22dp inside a 40dp tile, leaving 9dp on each side.
            RoleIcon(RoleGlyph.swap, color = c.honeyText, size = 22.dp)
        }
        // weight(1f) gives the text all leftover width, which keeps the chevron pinned to the
        // trailing edge.
        Column(Modifier.weight(1f)) {
            TikramText(stringResource(R.string.rn_switch_role), style = TikramType.titleLarge, color = c.ink, fontWeight = FontWeight.Bold)
            // The subtitle stops at two lines with an ellipsis. Two lines can push the row past
            // its 64dp minimum.
            TikramText(sub, style = TikramType.bodyLarge, color = c.ink2, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        TikramIcon(IconName.chevronRight, tint = c.ink2, size = 24.dp)
    }
}
