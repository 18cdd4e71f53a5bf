/*
 * Renders the voluntary fee choices as tappable rows under an app bar, and reports a tap to
 * onSelect with that choice's bp value. The screen holds no state of its own. The caller owns the
 * current bp and the saving flag, so a tapped row shows as selected only after the caller passes
 * the new bp back in. While saving is true, every row ignores taps.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import om.tikram.app.design.BodyText
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/**
 * Voluntary fee picker: a fixed list of choices, with wording that a higher fee moves the user
 * earlier in the invite order without changing the customer's price.
 */
@Composable
fun VoluntaryFeeScreen(bp: Int, saving: Boolean, onBack: () -> Unit, onSelect: (Int) -> Unit) {
    // The incoming bp goes through VoluntaryFee.canonical before rows compare against it by plain
    // equality. If the result equals no choice's bp, no row is highlighted.
    val selected = VoluntaryFee.canonical(bp)
    TikramScreen {
        ScreenContent(
            padding = statusBarInset(),
            horizontalPadding = 0.dp,
            bottomPadding = 0.dp,
            topBar = { TikramAppBar(title = "Voluntary fee", onBack = onBack) },
        ) {
            // The horizontal padding is applied here because ScreenContent is given zero
            // horizontal and bottom padding.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                BodyText(
                    text = "A higher voluntary fee puts you earlier in the invite order. " +
                        "It never changes the customer's price.",
                    muted = true,
                )

                TikramCard(padding = 8.dp, spacing = 8.dp) {
                    // Rows appear in the order of VoluntaryFee.choices, and each receives the same
                    // selected value and saving flag.
                    VoluntaryFee.choices.forEach { choice ->
                        Choice(choice, selected, saving, onSelect)
                    }
                }
            }
        }
    }
}

@Composable
private fun Choice(
    choice: VoluntaryFee.Choice,
    selected: Int,
    saving: Boolean,
    onSelect: (Int) -> Unit,
) {
    val colors = LocalTikramColors.current
    // The highlight and the check icon both follow this flag, so two choices with equal bp would
    // both show as selected.
    val on = choice.bp == selected
    // Padding comes after clip, background and clickable, so the tinted rounded area and the touch
    // target cover the whole padded row. The click lambda is remembered, keyed on onSelect and
    // choice.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (on) colors.primaryContainer else colors.card)
            .clickable(
                enabled = !saving,
                role = Role.Button,
                onClick = remember(onSelect, choice) { { onSelect(choice.bp) } },
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A weight of 1f lets the label take the remaining width, which keeps the check icon at
        // the row's end.
        TikramText(
            choice.label,
            type = TikramType.titleLarge,
            color = colors.ink,
            weight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        if (on) TikramIcon(IconName.check, tint = colors.ink2, size = 22.dp)
    }
}
