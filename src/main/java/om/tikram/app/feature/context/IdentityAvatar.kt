/*
 * Draws the first character of the initial, uppercased and centred, in a filled circle of the
 * given size. The fill and text colours come from the role, mapped through rolePillKind. The
 * placeholder flag replaces the role colours with chip and ink2. showRing adds a 2dp border in the
 * primary colour. Some roles share colours: both owner roles use the honey pair, and Guest and Ops
 * both use chip with ink.
 */
package om.tikram.app.feature.context

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.emberText
import om.tikram.app.design.honeyText
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.feature.roles.RolePillKind

/**
 * The round avatar of a context: the [initial] on the role's pill colour. [showRing] edges it in
 * the primary colour; [placeholder] draws it muted, where a profile photo may still arrive.
 */
@Composable
fun IdentityAvatar(
    role: ContextRole,
    initial: String,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    showRing: Boolean = false,
    placeholder: Boolean = false,
) {
    val colors = LocalTikramColors.current
    // The placeholder check comes first, so every placeholder avatar looks the same whatever its
    // role.
    val (fill, ink) = if (placeholder) {
        colors.chip to colors.ink2
    } else {
        // rolePillKind merges HomeOwner and ProOwner into Owner, and Dispatcher and Accountant
        // into Dispatcher, so each pair gets one set of colours here.
        when (rolePillKind(role)) {
            RolePillKind.Owner -> colors.honeyContainer to colors.honeyText
            RolePillKind.Member -> colors.primaryContainer to colors.onPrimaryContainer
            RolePillKind.Staff -> colors.category.clean.container to colors.category.clean.text
            RolePillKind.Dispatcher -> colors.category.cctv.container to colors.category.cctv.text
            RolePillKind.Technician -> colors.category.ac.container to colors.category.ac.text
            RolePillKind.OmaniPro -> colors.successContainer to colors.onSuccessContainer
            RolePillKind.Dev -> colors.emberContainer to colors.emberText
            RolePillKind.Guest, RolePillKind.Ops -> colors.chip to colors.ink
        }
    }
    // The modifier passed in goes first, and the size, fill and optional ring are chained after
    // it.
    Box(
        modifier
            .size(size)
            .background(fill, CircleShape)
            .then(if (showRing) Modifier.border(2.dp, colors.primary, CircleShape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // take(1) on an empty initial gives an empty string, which draws an empty circle. "sara"
        // is drawn as "S".
        TikramText(initial.take(1).uppercase(), TikramType.titleLarge, color = ink, maxLines = 1)
    }
}
