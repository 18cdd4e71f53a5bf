/*
 * Draws a circular avatar at a fixed size, either from a supplied bitmap or from the illustrated
 * avatar drawn for an AvatarKind.
 */
package om.tikram.app.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp

/** A circular real-photo avatar; falls back to the illustrated [Avatar] when there is no photo. */
@Composable
fun PersonAvatar(
    photo: ImageBitmap?,
    fallback: AvatarKind,
    size: Dp,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    // A null photo is the only condition that selects the illustrated fallback.
    if (photo != null) {
        // Crop fills the sized square before the circle clip, so a non-square photo is trimmed
        // instead of distorted.
        Image(
            bitmap = photo,
            contentDescription = description,
            contentScale = ContentScale.Crop,
            modifier = modifier.size(size).clip(CircleShape),
        )
    } else {
        // The caller's modifier passes through untouched, with size and circular shape handed to
        // Avatar as arguments.
        Avatar(kind = fallback, modifier = modifier, size = size, circle = true, desc = description)
    }
}
