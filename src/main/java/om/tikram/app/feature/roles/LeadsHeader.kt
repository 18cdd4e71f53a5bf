/*
 * Draws the leads screen's top row from one LeadsHeaderUi value and two tap callbacks, keeping no
 * state of its own. The avatar box sends taps to onMe, the bell button sends taps to onBell, and
 * the text column between them takes whatever width is left. Whether header.photo is null decides
 * both the avatar's spoken label and the camera badge, so the two always match.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.IconButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PersonAvatar
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramSizes
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.cardTitle
import om.tikram.app.design.ink
import om.tikram.app.design.ink2

// Header row of the leads screen: the user's avatar button,
// the company and contact lines, and the bell button.
@Composable
internal fun LeadsHeader(
    header: LeadsHeaderUi,
    onMe: () -> Unit,
    onBell: () -> Unit,
) {
    val colors = LocalTikramColors.current
    // Screen readers hear the add-photo string while no photo is set and the me string once one
    // exists. The label sits on the clickable box, so the whole touch target announces it.
    val meDesc = if (header.photo == null) stringResource(R.string.rn_add_photo) else stringResource(R.string.mf_nav_me)
    // heightIn sets only a minimum of TikramSizes.appBar, so the row can still grow taller if its
    // content needs more room.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TikramSizes.appBar)
            .padding(start = 10.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Avatar, with a camera badge while no photo is set
        Box(
            modifier = Modifier
                .size(TikramSizes.touchMin)
                .clip(CircleShape)
                .semantics { contentDescription = meDesc }
                .clickable(role = Role.Button, onClick = onMe),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar is drawn at 36.dp inside a box sized TikramSizes.touchMin, so the box
            // sets the tap area, not the avatar.
            PersonAvatar(header.photo, header.avatar, 36.dp)
            if (header.photo == null) {
                // Drawn after the avatar in the same Box, the badge paints on top of its
                // bottom-end corner.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(16.dp)
                        .background(colors.primary, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // A 10.dp icon centred in the 16.dp circle leaves 3.dp on each side.
                    TikramIcon(IconName.camera, tint = colors.onPrimary, size = 10.dp)
                }
            }
        }
        // weight(1f) gives this column all the width left after the avatar and the bell, so long
        // text is ellipsized instead of pushing the bell off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            TikramText(
                text = header.company,
                style = TikramType.cardTitle,
                color = colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Like the company line, this stays on one line so the row height does not change with
            // text length.
            TikramText(
                text = header.who,
                style = TikramType.bodySmall,
                color = colors.ink2,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The dot on the bell shows only while header.bellDot is true.
        IconButton(
            name = IconName.bell,
            contentDescription = stringResource(R.string.mf_control_notifications),
            onClick = onBell,
            showDot = header.bellDot,
        )
    }
}
