package om.tikram.app.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Each depicted person's colours; the company avatar shows a sign instead of a person. */
private fun AvatarKind.palette(): AvatarPalette = when (this) {
    AvatarKind.Suresh -> AvatarPalette(Color(0xFFD2F2F8), Color(0xFF1097B5), Color(0xFF076A6C), Color(0xFFB07A55))
    AvatarKind.Rajan -> AvatarPalette(Color(0xFFFFE9BF), Color(0xFFBE7100), Color(0xFF7E4A00), Color(0xFF8D5B3C))
    AvatarKind.Biju -> AvatarPalette(Color(0xFFE6E3FF), Color(0xFF6357D9), Color(0xFF4A3FB5), Color(0xFFA06E4B))
    AvatarKind.Joseph -> AvatarPalette(Color(0xFFDCE7FF), Color(0xFF2E6BE0), Color(0xFF1F4FB0), Color(0xFFC08A62))
    AvatarKind.Khalid -> AvatarPalette(Color(0xFFC7F1F0), Color(0xFFF6F3EE), Color(0xFF0A7D82), Color(0xFFC69872))
    AvatarKind.Company -> AvatarPalette(Color(0xFFEEEAE2), Color(0xFF4A5553), Color(0xFF1B2423), Color(0xFFFFFFFF))
    AvatarKind.Salim -> AvatarPalette(Color(0xFFFFE3D5), Color(0xFFC2410C), Color(0xFF7A2A00), Color(0xFFB5835E))
}

/**
 * The illustrated avatar of [kind]: head and shoulders on the kind's own colours, a sign for
 * [AvatarKind.Company]. [circle] makes it round, else its corners take [radius] ([cornerRadius],
 * [shape]). [ring] edges it in the card colour, for avatars that overlap. With [initial] the
 * first letter of that name, at [initialsSize], stands in for the drawing. It reads out as
 * [contentDescription] ([desc], [label]).
 */
@Composable
fun Avatar(
    kind: AvatarKind,
    modifier: Modifier = Modifier,
    size: Dp = TikramSizes.avatar,
    contentDescription: String? = null,
    radius: Dp = TikramShapes.avatar,
    cornerRadius: Dp = radius,
    shape: Dp = cornerRadius,
    circle: Boolean = false,
    ring: Boolean = false,
    desc: String? = contentDescription,
    label: String? = desc,
    initial: String? = null,
    initialsSize: Dp = size * 0.4f,
) {
    val c = LocalTikramColors.current
    val p = kind.palette()
    val outline = if (circle) CircleShape else RoundedCornerShape(shape)
    Box(
        modifier
            .size(size)
            .clip(outline)
            .background(p.bg)
            .then(if (ring) Modifier.border(2.dp, c.card, outline) else Modifier)
            .then(if (label != null) Modifier.semantics { this.contentDescription = label } else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (initial != null) {
            TikramText(initial.take(1).uppercase(), dpSpec(initialsSize, 700), color = p.trim)
        } else Canvas(Modifier.size(size)) {
            val w = size.toPx()
            if (kind == AvatarKind.Company) {
                // A sign board on two posts.
                drawRect(p.shirt, Offset(w * 0.2f, w * 0.28f), Size(w * 0.6f, w * 0.36f))
                drawRect(p.trim, Offset(w * 0.3f, w * 0.64f), Size(w * 0.06f, w * 0.16f))
                drawRect(p.trim, Offset(w * 0.64f, w * 0.64f), Size(w * 0.06f, w * 0.16f))
            } else {
                // Shoulders, a collar and the head.
                drawOval(p.shirt, Offset(w * 0.14f, w * 0.66f), Size(w * 0.72f, w * 0.6f))
                drawArc(p.trim, 20f, 140f, false, Offset(w * 0.36f, w * 0.56f), Size(w * 0.28f, w * 0.2f), style = Stroke(w * 0.04f))
                drawCircle(p.skin, w * 0.2f, Offset(w / 2, w * 0.42f))
            }
        }
    }
}

/** A round avatar showing the first letter of [initial], for people without an illustration. */
@Composable
fun InitialAvatar(initial: String, modifier: Modifier = Modifier, size: Dp = TikramSizes.avatar) {
    val c = LocalTikramColors.current
    Box(
        modifier.size(size).background(c.primaryContainer, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        TikramText(initial.take(1).uppercase(), dpSpec(size * 0.42f, 700), color = c.onPrimaryContainer)
    }
}
