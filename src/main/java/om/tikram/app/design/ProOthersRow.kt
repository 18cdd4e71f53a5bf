/*
 * Lays out a full-width row with a cluster of circular avatars and a label on one side and a
 * tappable link on the other. It also maps whether a method row is a payment method to the
 * accessibility role announced for it.
 */
package om.tikram.app.design

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// Row of circular avatars followed by a label, with a link pushed to the far end.
@Composable
fun OthersRow(avatars: List<AvatarKind>, label: String, link: String, onLink: () -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalTikramColors.current
    // With exactly two children, SpaceBetween places the avatar-and-label group at the start and
    // the link at the end.
    Row(modifier.fillMaxWidth().padding(horizontal = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Avatars are drawn in list order, each clipped to a 34dp circle with a 2dp
            // card-coloured border; an empty list leaves only the label.
            avatars.forEachIndexed { index, kind ->
                Box(Modifier.padding(start = if (index == 0) 0.dp else 0.dp).size(34.dp).then(Modifier.border(2.dp, colors.card, CircleShape)).clip(CircleShape), contentAlignment = Alignment.TopStart) {
                    // The avatar matches the 34dp box, so it fills the clipped circle.
                    Avatar(kind, size = 34.dp, ring = true)
                }
            }
            // The label sits 12dp after the last avatar.
            TikramText(label, TikramType.titleSmall, Modifier.padding(start = 12.dp), colors.ink)
        }
        LinkText(link, onLink)
    }
}

// Payment methods are announced as radio buttons, everything else as plain buttons.
fun methodRowAccessibility(isPaymentMethod: Boolean, selected: Boolean): MethodRowAccessibility = MethodRowAccessibility(isPaymentMethod, selected, if (isPaymentMethod) Role.RadioButton else Role.Button)
