/*
 * Draws a rounded profile card from MeUiState, with an image slot beside a column of the name, an
 * optional phone, a role pill and an optional context line. The caller passes in the decoded photo
 * and two optional callbacks. The card keeps no state of its own, so it redraws only from what it
 * is given.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.lineSoft
import om.tikram.app.feature.context.IdentityAvatar
import om.tikram.app.feature.context.roleLabel
import om.tikram.app.feature.context.rolePillKind

@Composable
internal fun ProfileCard(
    state: MeUiState,
    photo: ImageBitmap?,
    onPhoto: (() -> Unit)?,
    onHome: (() -> Unit)?,
) {
    val colors = LocalTikramColors.current
    // The clip comes before the background so the fill follows the 28dp corners, and the border
    // draws the same shape on top. Padding comes last, so it insets only the content and leaves
    // the border and fill at the edge.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(colors.card)
            .border(1.dp, colors.lineSoft, RoundedCornerShape(28.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The role avatar only when there is neither a photo nor a way to add
        // one; otherwise the photo slot takes its place.
        if (photo == null && onPhoto == null) {
            IdentityAvatar(state.role, state.initial, size = 56.dp, showRing = true)
        } else {
            // This branch also runs when photo is null but onPhoto is set, so ProfilePhoto can
            // receive an empty image together with a tap action.
            ProfilePhoto(state, photo, onPhoto)
        }
        // The weight of 1f gives this column all the width left after the image slot and the 14dp
        // gap. Long names therefore wrap inside it and ellipsize after two lines instead of
        // pushing the image out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            TikramText(
                state.name,
                style = TikramType.headlineSmall,
                color = colors.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Bold,
            )
            // With a null phone no child is added, and spacedBy only puts gaps between children
            // that exist, so no extra gap is left behind.
            state.phone?.let {
                // Phones read LTR so the numerals stay intact.
                TikramText(
                    ltr(it),
                    style = TikramType.bodyLarge,
                    color = colors.ink2,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Role pill, then the contextual line beneath as plain text; the
            // line is clickable only when onHome is given.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                RolePill(roleLabel(state.role), rolePillKind(state.role))
                // An unset home shows in the primary color.
                state.context?.let {
                    TikramText(
                        it,
                        style = TikramType.bodyLarge,
                        modifier = Modifier.fillMaxWidth().then(
                            if (onHome != null) {
                                // With fillMaxWidth, the whole row width becomes the tap target,
                                // and Role.Button tells accessibility services it is a button.
                                // Without onHome the plain Modifier keeps the text inert.
                                Modifier.clickable(role = Role.Button, onClick = onHome)
                            } else {
                                Modifier
                            }
                        ),
                        color = if (state.homeSet) colors.ink2 else colors.primary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
