package om.tikram.app.design

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import om.tikram.app.R

/** Test tag of the same-visit checklist block. */
const val SameVisitChoicesTag = "same-visit-choices"

/** Test tag of a single same-visit option card, keyed by its id. */
fun sameVisitOptionTag(id: String): String = "same-visit-option-$id"

/**
 * Maps a benefit slug to its string resource.
 * Empty / unknown values render no benefit line (the row stays readable on its
 * what/why alone).
 */
@StringRes
fun sameVisitBenefitRes(benefit: String?): Int? = when (benefit) {
    "saves-a-visit" -> R.string.sv_benefit_saves_a_visit
    "saves-money" -> R.string.sv_benefit_saves_money
    "safety" -> R.string.sv_benefit_safety
    else -> null
}

/**
 * Renders the same-visit checklist: a title, a hint, and one tappable card per
 * choice with a [Checkbox], the "what" text, an optional "why" line and an
 * optional benefit line.
 *
 * The checkbox reflects each choice's `ticked` flag; toggles are reported via
 * [onToggle] with the choice id, so the ticked state is owned by the caller.
 *
 * [locked] disables all rows.
 */
@Composable
fun SameVisitChoices(
    choices: List<SameVisitChoiceUi>,
    locked: Boolean,
    onToggle: (id: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalTikramColors.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .testTag(SameVisitChoicesTag),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TikramText(
            text = stringResource(R.string.sv_ask_title),
            style = TikramType.titleSmall,
            color = colors.ink,
        )
        TikramText(
            text = stringResource(R.string.sv_ask_hint),
            style = TikramType.bodySmall,
            color = colors.ink3,
        )
        // With an empty list, only the title and hint are shown.
        for (ui in choices) {
            // Read once, so the background, the toggle value and the checkbox all show the same
            // state.
            val ticked = ui.ticked
            // onValueChange drops the proposed value and passes only the id, so the caller decides
            // the new state. While locked, toggleable is disabled and taps are not reported.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = TikramSizes.touchMin)
                    .clip(RoundedCornerShape(TikramShapes.large))
                    .background(if (ticked) colors.primaryContainer else colors.card)
                    .testTag(sameVisitOptionTag(ui.id))
                    .toggleable(
                        value = ticked,
                        enabled = !locked,
                        role = Role.Checkbox,
                        onValueChange = { onToggle(ui.id) },
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The row handles the toggle; the checkbox only mirrors it.
                Checkbox(
                    checked = ticked,
                    onCheckedChange = null,
                    enabled = !locked,
                )
                // weight(1f) gives the text column the width the checkbox leaves, so long text
                // wraps rather than pushing the checkbox aside. The 2dp top padding works with the
                // row's Top alignment to line up the first text line with the checkbox.
                Column(modifier = Modifier.weight(1f).padding(top = 2.dp)) {
                    TikramText(
                        text = ui.what,
                        style = TikramType.bodyMedium,
                        color = colors.onSurface,
                    )
                    // When why is null, the line is left out and no space is reserved for it.
                    ui.why?.let { why ->
                        TikramText(
                            text = why,
                            style = TikramType.bodySmall,
                            color = colors.ink2,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                    // An empty, null or unknown slug maps to null, so no benefit line is drawn.
                    sameVisitBenefitRes(ui.benefit)?.let { benefitRes ->
                        TikramText(
                            text = stringResource(benefitRes),
                            style = TikramType.bodySmall,
                            color = colors.success,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }
            }
        }
    }
}
