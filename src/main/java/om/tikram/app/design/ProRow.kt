package om.tikram.app.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// A row with an avatar, a title and subtitle in a column, and optional trailing
// content whose position depends on the font size.
@Composable
fun ProRow(
    name: String,
    sub: String,
    avatar: AvatarKind,
    modifier: Modifier = Modifier,
    avatarSize: Dp = 56.dp,
    radius: Dp = 18.dp,
    trailing: @Composable (() -> Unit)? = null,
) {
    val c = LocalTikramColors.current
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The name doubles as the avatar's accessibility description.
        Avatar(avatar, size = avatarSize, radius = radius, contentDescription = name)
        // Read once so both checks below use the same value, and trailing content is composed in
        // exactly one place, never twice.
        val largePx = isLargeFont()
        // The weight lets the text take the width left after the avatar and any trailing content,
        // so the trailing content keeps its own width at the right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            TikramText(
                name,
                style = TikramType.titleMedium,
                color = c.ink,
            )
            TikramText(
                sub,
                style = TikramType.bodySmall,
                color = c.ink3,
            )
            // Large font: show trailing content below the text
            if (largePx && trailing != null) {
                Box(modifier = Modifier.padding(top = 6.dp)) {
                    trailing()
                }
            }
        }
        // Default: trailing content placed to the right
        if (!largePx && trailing != null) {
            trailing()
        }
    }
}
