/*
 * Draws a bottom sheet over a dimmed scrim that lists every option in the ContextUiState. Each
 * option becomes a ContextRow, and the row whose id equals state.activeId is highlighted and
 * checked. The sheet keeps no state of its own apart from the list's scroll position. Every action
 * leaves through a callback: a row passes its option id to onSelect, and the buttons call
 * onAddPlace, onAddRole or onDemoPersonas. The cancel button, a tap on the scrim and the system
 * Back key all call the same onDismiss.
 */
package om.tikram.app.feature.context

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.Sheet
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink
import om.tikram.app.design.ink2

/**
 * The context switcher: one row per context the account can act in, the active one checked.
 * Tapping a row hands its id to [onSelect]. [onAddPlace] and [onDemoPersonas] add their actions
 * only when given; [photo] stands in for the active customer's avatar.
 */
@Composable
fun ContextSwitcherSheet(
    state: ContextUiState,
    onSelect: (String) -> Unit,
    onAddRole: () -> Unit,
    onDismiss: () -> Unit,
    onDemoPersonas: (() -> Unit)? = null,
    photo: ImageBitmap? = null,
    onAddPlace: (() -> Unit)? = null,
) {
    // While the sheet is in composition, system Back goes to onDismiss instead of to the screen
    // underneath.
    BackHandler(onBack = onDismiss)
    val c = LocalTikramColors.current
    // A tap on the scrim closes the sheet, the same as cancel.
    Box(
        Modifier.fillMaxSize().background(c.scrim).clickable(onClick = onDismiss).testTag("context-switcher"),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // navigationBarsPadding keeps the bottom buttons clear of the system navigation bar.
        Sheet(Modifier.clickable(enabled = false, onClick = {}).navigationBarsPadding()) {
            TikramText(stringResource(R.string.rn_switch_role), TikramType.headlineSmall, color = c.ink, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // The list is capped at 420dp and scrolls inside that height, so a long list of
            // contexts cannot push the action buttons off screen.
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // If no option's id equals state.activeId, no row is highlighted and no check mark
                // is shown.
                state.options.forEach { option ->
                    val active = option.id == state.activeId
                    // The photo goes only to the active row, and only if that row is a Customer.
                    // All other rows, and the active row when photo is null, get an
                    // IdentityAvatar. For example, with two Customer options and the second
                    // active, only the second shows the photo.
                    ContextRow(option, active, photo.takeIf { active && option.kind == ContextKind.Customer }) {
                        onSelect(option.id)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // The add-place button and the spacer after it sit inside the same check, so when
            // onAddPlace is null there is no leftover gap.
            if (onAddPlace != null) {
                TonalButton(stringResource(R.string.pl_add_home_business), onAddPlace, leadingIcon = IconName.house)
                Spacer(Modifier.height(8.dp))
            }
            // Adding a role is always offered, whichever callbacks are optional.
            TonalButton(stringResource(R.string.rn_switch_add_role), onAddRole, leadingIcon = IconName.briefcase)
            // The spacer before the demo button is inside the check, so no gap is added when there
            // is no demo action.
            if (onDemoPersonas != null) {
                Spacer(Modifier.height(8.dp))
                GhostButton(stringResource(R.string.rn_switch_demo), onDemoPersonas)
            }
            Spacer(Modifier.height(8.dp))
            // Cancel calls the same onDismiss as the scrim tap and system Back.
            GhostButton(stringResource(R.string.rn_switch_cancel), onDismiss)
        }
    }
}

/**
 * One tappable row per context: an avatar, a title, an optional subtitle and a check mark when
 * active. The whole row acts as a button that calls onClick, and its test tag carries the option
 * id.
 */
@Composable
private fun ContextRow(option: ContextOption, active: Boolean, photo: ImageBitmap?, onClick: () -> Unit) {
    val c = LocalTikramColors.current
    // clip comes before background so the fill follows the rounded corners. padding comes after
    // clickable, so the touch area includes the padding.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(if (active) c.primaryContainer else c.card)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(12.dp)
            .testTag("context-option-${option.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A supplied photo replaces the role-coloured initial avatar and is cropped to a 40dp
        // circle.
        if (photo != null) {
            Image(photo, null, Modifier.size(40.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        } else {
            IdentityAvatar(option.role, option.initial)
        }
        // weight(1f) gives the text all the width left after the avatar and the check. A long
        // title is then cut with an ellipsis instead of pushing the check off the row.
        Column(Modifier.weight(1f)) {
            TikramText(option.title, TikramType.titleMedium, color = c.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank subtitle is left out entirely, so the row shows only the title.
            if (option.sub.isNotBlank()) {
                TikramText(option.sub, TikramType.bodyMedium, color = c.ink2, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (active) TikramIcon(IconName.check, c.primary, 20.dp)
    }
}
