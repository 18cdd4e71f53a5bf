/*
 * Renders one settings row for the me screen from a MeRow, choosing the tile colours, glyph and
 * test tag by the row's kind. Whether the row takes clicks is decided by meRowTappable, which is
 * applied to the whole row. All colours come from LocalTikramColors, so the row follows the
 * palette of the surrounding theme.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import om.tikram.app.design.HouseholdAddBadge
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.honeyText
import om.tikram.app.design.infoText
import om.tikram.app.design.ink
import om.tikram.app.design.ink2

// One row of the me screen: a coloured icon tile, the title, an optional value and,
// except for sign-out and version rows, a chevron. Only tappable kinds react to clicks.
@Composable
fun SettingsRow(row: MeRow, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = LocalTikramColors.current
    // Picks the tile background and icon tint as a pair. Four kinds share the honey pair, Help
    // uses the info pair, and SignOut uses the neutral chip with ink2. Every other kind falls back
    // to primaryContainer, including Household, whose pair is computed but never shown.
    val (tileBg, tileIconColor) = when (row.kind) {
        MeRowKind.Pros, MeRowKind.AiHelp, MeRowKind.Style, MeRowKind.History -> c.honeyContainer to c.honeyText
        MeRowKind.Help -> c.infoContainer to c.infoText
        MeRowKind.SignOut -> c.chip to c.ink2
        else -> c.primaryContainer to c.onPrimaryContainer
    }
    val tileShape = RoundedCornerShape(12.dp)
    // The clip comes before clickable, so the press ripple stays inside the 18dp rounded corners.
    // The padding comes after clickable, so the touch area includes the padding. A minimum height
    // of 56dp keeps rows without a value at a steady height.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(18.dp))
            .then(if (meRowTappable(row.kind)) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The icon tile is a fixed 40dp square. Household gets no background here because
        // HouseholdAddBadge is drawn at the full 40dp and supplies its own look.
        Box(
            modifier = Modifier
                .size(40.dp)
                .then(if (row.kind == MeRowKind.Household) Modifier else Modifier.background(tileBg, tileShape)),
            contentAlignment = Alignment.Center,
        ) {
            val s = 20.dp
            // Several kinds share a glyph: Pros and Style both use star, Privacy and Security use
            // lock, and four kinds use info. The tile colour from the pair above is the only other
            // visual cue that separates them.
            when (row.kind) {
                MeRowKind.Pros -> TikramIcon(IconName.star, tileIconColor, s)
                MeRowKind.AiHelp -> TikramIcon(IconName.bulb, tileIconColor, s)
                MeRowKind.Style -> TikramIcon(IconName.star, tileIconColor, s)
                MeRowKind.History -> TikramIcon(IconName.clock, tileIconColor, s)
                MeRowKind.Help -> TikramIcon(IconName.help, tileIconColor, s)
                // SignOut is the only kind drawn with RoleIcon and a RoleGlyph instead of
                // TikramIcon.
                MeRowKind.SignOut -> RoleIcon(RoleGlyph.signOut, tileIconColor, s)
                MeRowKind.Household -> HouseholdAddBadge(size = 40.dp)
                MeRowKind.Places -> TikramIcon(IconName.pin, tileIconColor, s)
                MeRowKind.Notifications -> TikramIcon(IconName.bell, tileIconColor, s)
                MeRowKind.HomeCare -> TikramIcon(IconName.calendar, tileIconColor, s)
                MeRowKind.Payment -> TikramIcon(IconName.card, tileIconColor, s)
                MeRowKind.Privacy,
                MeRowKind.Security -> TikramIcon(IconName.lock, tileIconColor, s)
                MeRowKind.Voice -> TikramIcon(IconName.mic, tileIconColor, s)
                MeRowKind.Language -> TikramIcon(IconName.globe, tileIconColor, s)
                MeRowKind.Company -> TikramIcon(IconName.building, tileIconColor, s)
                MeRowKind.ProTranslate -> TikramIcon(IconName.chat, tileIconColor, s)
                MeRowKind.VoluntaryFee,
                MeRowKind.DirectPay,
                MeRowKind.Licences,
                MeRowKind.Version -> TikramIcon(IconName.info, tileIconColor, s)
                MeRowKind.Knowledge -> TikramIcon(IconName.bulb, tileIconColor, s)
            }
        }
        // weight(1f) gives the text column all the width left over, which keeps the chevron pinned
        // to the end edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            // Household gets the fixed tag "household-add-title". Every other kind gets
            // "me-row-title-" followed by the kind's string form, so UI tests can find a row by
            // its kind.
            TikramText(
                text = row.title,
                style = TikramType.titleLarge,
                color = c.ink,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag(
                    if (row.kind == MeRowKind.Household) "household-add-title" else "me-row-title-${row.kind}",
                ),
            )
            // A null, empty or whitespace-only value shows nothing, leaving a title-only row.
            // Longer values are cut after two lines with an ellipsis.
            if (!row.value.isNullOrBlank()) {
                TikramText(
                    text = row.value,
                    style = TikramType.bodyLarge,
                    color = c.ink2,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The chevron depends only on the kind, not on meRowTappable. A row that is not tappable
        // can still show a chevron unless it is SignOut or Version.
        if (row.kind != MeRowKind.SignOut && row.kind != MeRowKind.Version) {
            TikramIcon(IconName.chevronRight, c.ink2, 24.dp)
        }
    }
}
