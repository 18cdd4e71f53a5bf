/*
 * Renders a round profile picture inside a 64 dp frame, with a 56 dp circle centred in it. The
 * circle shows the given bitmap cropped to fill it, or else a placeholder IdentityAvatar built
 * from the state's role and initial. A non-null onPhoto turns the whole frame into one labelled
 * button and adds a badge at its bottom-end corner.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramIcon
import om.tikram.app.feature.context.IdentityAvatar

// Draws the user's photo, or an identity avatar when there is none, and a camera badge
// that is shown and clickable only when onPhoto is given.
@Composable
internal fun ProfilePhoto(
  state: MeUiState,
  photo: ImageBitmap?,
  onPhoto: (() -> Unit)?,
) {
  val colors = LocalTikramColors.current
  // Read here because stringResource is composable and cannot be called inside the non-composable
  // semantics lambda.
  val editPhoto = stringResource(R.string.rn_me_photo)
  // The 64 dp frame centres the 56 dp circle with 4 dp spare on each side, so a 26 dp badge at
  // BottomEnd covers 22 dp of the circle and 4 dp of margin.
  Box(
    modifier = Modifier.size(64.dp).then(
      if (onPhoto != null) {
        Modifier.semantics { contentDescription = editPhoto }
          .clickable(role = Role.Button, onClick = onPhoto)
      } else {
        Modifier
      },
    ),
    contentAlignment = Alignment.TopStart,
  ) {
    Box(modifier = Modifier.align(Alignment.Center).size(56.dp), contentAlignment = Alignment.TopStart) {
      if (photo != null) {
        // No description of its own; when clickable, the frame's label covers this image.
        Image(
          bitmap = photo,
          contentDescription = null,
          contentScale = ContentScale.Crop,
          modifier = Modifier.fillMaxSize().clip(CircleShape),
        )
      } else {
        IdentityAvatar(
          role = state.role,
          initial = state.initial,
          size = 56.dp,
          placeholder = true,
        )
      }
    }
    if (onPhoto != null) {
      Box(
        modifier = Modifier.align(Alignment.BottomEnd).size(26.dp)
          .background(colors.honey, CircleShape)
          .border(2.dp, colors.card, CircleShape),
        contentAlignment = Alignment.Center,
      ) {
        TikramIcon(name = IconName.camera, color = colors.onHoney, size = 14.dp)
      }
    }
  }
}
