package om.tikram.app.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

const val PriceRangeSummaryTag = "price-range-summary"

/** A price range's two formatted bounds, as shown in a sum line. */
data class PriceRangeText(val lower: String, val upper: String)

/** Tikram PriceCard — the mode-coloured price block. [modeIcon] is drawn in the leading mode
 * [BigPill]. [unit] follows the amount, [sum] is a smaller line below it. The [guarantee] chip
 * wins over [trailing] when both are present. [description] replaces the composed content
 * description. */
@Composable
fun PriceCard(
    mode: PriceMode,
    modeLabel: String,
    amount: String,
    modifier: Modifier = Modifier,
    modeIcon: IconName? = IconName.check,
    unit: String? = null,
    sum: String? = null,
    guarantee: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    description: String? = null,
    sumRange: PriceRangeText? = null,
    extra: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val c = LocalTikramColors.current
    val mc = c.modeColors(mode)
    // This when is exhaustive, so a new PriceMode will not compile until it gets a pill kind.
    val pillKind = when (mode) {
        PriceMode.Fixed -> PillKind.Fixed
        PriceMode.Quote -> PillKind.Quote
        PriceMode.Inspect -> PillKind.Inspect
        PriceMode.Plan -> PillKind.Plan
    }
    // Whole card is read as one item: the given description, or the visible parts joined.
    val read = description ?: listOfNotNull(modeLabel, amount.takeUnless { it.isBlank() }, unit, sum, guarantee).joinToString(", ")
    TikramCard(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = read },
        radius = 20.dp,
        borderColor = mc.accent,
        padding = 16.dp,
    ) {
        // Mode pill + the guarantee chip (when shown, it ranks above the trailing slot).
        FlowRow(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            itemVerticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            BigPill(modeLabel, kind = pillKind, icon = modeIcon)
            // Only one trailing item is shown: a non-null guarantee hides the trailing slot
            // entirely.
            if (guarantee != null) BigPill(guarantee, kind = PillKind.Ok, icon = IconName.shield)
            else if (trailing != null) trailing()
        }
        // With a blank amount the unit is also hidden, since it only renders inside this row.
        if (amount.isNotBlank()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                itemVerticalAlignment = Alignment.Bottom,
                modifier = Modifier.padding(top = 10.dp),
            ) {
                TikramText(bidiIsolate(amount), style = TikramType.priceLarge, color = c.ink, maxLines = 1, shrinkTo = 18.sp)
                if (unit != null) TikramText(unit, style = TikramType.titleMedium, color = c.ink2, modifier = Modifier.padding(bottom = 4.dp))
            }
        }
        if (sum != null) {
            // Display-only: the range keeps its parts together (no-break spaces, word joiners
            // around the dash) when it occurs exactly once in the sum; the content description
            // keeps the original sum string.
            val visualSum = sumRange?.let { range ->
                val f = "${range.lower}–${range.upper}"
                val start = sum.indexOf(f)
                // The range is protected only when it occurs exactly once; if it is absent or
                // repeated, the sum is shown unchanged, so replace() below never touches a second
                // copy.
                if (start < 0 || start != sum.lastIndexOf(f)) return@let sum
                // No-break spaces inside each bound and word joiners around the dash keep the
                // range on one line. For example, lower "1 200" and upper "1 500" become one
                // unbreakable "1 200–1 500".
                val protected = "${range.lower.replace(' ', '\u00A0')}\u2060–\u2060${range.upper.replace(' ', '\u00A0')}"
                sum.replace(f, protected)
            } ?: sum
            // The tag is added whenever sumRange is given, even when the sum fell back to its
            // unprotected text.
            TikramText(visualSum, style = TikramType.bodySmall, color = c.ink2, modifier = Modifier.padding(top = 2.dp).then(if (sumRange != null) Modifier.testTag(PriceRangeSummaryTag) else Modifier))
        }
        if (extra != null) {
            Spacer(Modifier.height(10.dp))
            extra()
        }
    }
}

/** Slot label on the left, price on the right; with a large font scale the price stacks under
 * the slot. [slotSub] sits under the slot label, [priceSub] under the price; both are optional. */
@Composable
fun SlotPriceRow(
    slot: String,
    slotSub: String?,
    price: String,
    priceSub: String?,
    modifier: Modifier = Modifier,
) {
    val c = LocalTikramColors.current
    // Under a large font scale the price moves below the slot and is start-aligned instead of
    // end-aligned.
    if (isLargeFont()) {
        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TikramText(bidiIsolate(slot), style = TikramType.titleMedium, color = c.ink, maxLines = 1, shrinkTo = 14.sp)
            // slotSub is only null-checked, so an empty string still takes a padded line; priceSub
            // is skipped when blank.
            if (slotSub != null) TikramText(slotSub, style = TikramType.bodySmall, color = c.ink3, modifier = Modifier.padding(top = 2.dp))
            TikramText(bidiIsolate(price), style = TikramType.priceMedium, color = c.ink, modifier = Modifier.padding(top = 10.dp), maxLines = 1, shrinkTo = 14.sp)
            if (!priceSub.isNullOrBlank()) TikramText(priceSub, style = TikramType.labelSmall, color = c.ink3, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 4.dp))
        }
    } else {
        Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The weight lets the slot column take whatever width the price column leaves.
            Column(Modifier.weight(1f)) {
                TikramText(bidiIsolate(slot), style = TikramType.titleMedium, color = c.ink, maxLines = 1, shrinkTo = 14.sp)
                if (slotSub != null) TikramText(slotSub, style = TikramType.bodySmall, color = c.ink3, modifier = Modifier.padding(top = 2.dp))
            }
            Column(horizontalAlignment = Alignment.End) {
                TikramText(bidiIsolate(price), style = TikramType.priceMedium, color = c.ink, textAlign = TextAlign.End, maxLines = 1, shrinkTo = 14.sp)
                if (!priceSub.isNullOrBlank()) TikramText(priceSub, style = TikramType.labelSmall, color = c.ink3, fontWeight = FontWeight.Medium, textAlign = TextAlign.End, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/** The guarantee note: [floor] and [rights] as two muted lines. */
@Composable
fun GuaranteeRightsNote(floor: String, rights: String, modifier: Modifier = Modifier) {
    val c = LocalTikramColors.current
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        TikramText(floor, style = TikramType.bodySmall, color = c.ink2)
        TikramText(rights, style = TikramType.bodySmall, color = c.ink2)
    }
}
