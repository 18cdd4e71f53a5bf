package om.tikram.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import om.tikram.app.R
import om.tikram.app.data.model.JobRef

// Shared list primitives: segmented tabs, live strip, trade tile, job reference line,
// job-code chip and tonal pill.
//
// Reads palette ONLY via [LocalTikramColors].

/**
 * An equal-width segmented control. The selected tab gets a raised `card` pill; the rest
 * stay on the `chip` track.
 *
 * @param labels Plain tab titles. Counts are NOT parsed from these — pass them in
 *   [counts] (index-aligned).
 * @param counts Optional pending counts per tab. `null`/`0` renders no dot.
 */
@Composable
fun SegmentedTabs(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    counts: List<Int?> = emptyList(),
) {
    val colors = LocalTikramColors.current
    val pill = RoundedCornerShape(TikramShapes.full)

    // With a fixed height of 46dp and 4dp inner padding, each tab is 38dp tall. The tabs fill that
    // height, so the `Top` alignment has no visible effect.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp)
            .background(colors.chip, pill)
            .padding(4.dp)
            .selectableGroup(),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the tab whose index equals `selected` is raised. A `selected` outside `0 until
        // labels.size` leaves every tab unraised.
        labels.forEachIndexed { index, label ->
            val isSelected = index == selected
            // `counts` may be shorter than `labels` or empty; a missing entry reads as `null` and
            // shows no count dot.
            val count = counts.getOrNull(index)
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(
                        if (isSelected) {
                            // The shadow comes before the `card` background so it draws under the
                            // fill. Unselected tabs add nothing here and show the `chip` track.
                            Modifier
                                .shadow(
                                    elevation = 3.dp,
                                    shape = pill,
                                    ambientColor = colors.scrim.copy(alpha = 0.25f),
                                    spotColor = colors.scrim.copy(alpha = 0.25f),
                                )
                                .background(colors.card, pill)
                        } else {
                            Modifier
                        },
                    )
                    .clip(pill)
                    .selectable(
                        selected = isSelected,
                        role = Role.Tab,
                        onClick = { onSelect(index) },
                    )
                    // Include a pending count in the tab's spoken label.
                    .semantics {
                        // This replaces the visible label for accessibility services. The count is
                        // added under the same `count > 0` condition as the dot below, so the
                        // spoken and visible counts agree; for example, label "Open" with count 3
                        // is spoken as "Open, 3".
                        contentDescription =
                            if (count != null && count > 0) "$label, $count" else label
                    },
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TikramText(
                    text = label,
                    style = TikramType.buttonSmall,
                    color = if (isSelected) colors.ink else colors.ink2,
                    maxLines = 1,
                )
                if (count != null && count > 0) {
                    Box(
                        modifier = Modifier
                            .size(22.dp)
                            .background(colors.primary, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        TikramText(
                            text = count.toString(),
                            style = TikramType.pill,
                            color = colors.onPrimary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A slim status line on `primaryContainer`, announced politely as a live region.
 *
 * @param text Already-resolved message.
 * @param trailing Right-aligned detail.
 */
@Composable
fun LiveStrip(
    text: String,
    trailing: String,
    modifier: Modifier = Modifier,
) {
    val colors = LocalTikramColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .background(colors.primaryContainer)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .semantics {
                // A polite live region announces changes to `text` or `trailing` after current
                // speech rather than interrupting it.
                liveRegion = LiveRegionMode.Polite
            },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Status dot.
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(colors.success, CircleShape),
        )
        // Isolate numeric text for BiDi.
        TikramText(
            text = bidiIsolateIfNumeric(text),
            style = TikramType.titleSmall,
            color = colors.onPrimaryContainer,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The text before this has `weight(1f)`, so `trailing` is measured first and keeps its
        // full width. Long `text` is the part that ellipsizes.
        TikramText(
            text = trailing,
            style = TikramType.bodySmall,
            color = colors.onPrimaryContainer,
        )
    }
}

/**
 * A work order's trade/category tile — the category-color square carrying a white
 * trade pictogram.
 */
@Composable
fun TradeTile(
    category: String,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    soft: Boolean = false,
) {
    val colors = LocalTikramColors.current
    val accent = colors.categoryColors(category).accent
    // `soft` lightens the fill.
    val fill = if (soft) accent.copy(alpha = 0.82f) else accent
    Box(
        modifier = modifier
            .size(size)
            .background(fill, RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The pictogram stays 22dp whatever `size` is. At the default 44dp it fills half the
        // tile's width.
        TikramIcon(tradeIcon(category), size = 22.dp, tint = Color.White)
    }
}

/**
 * The tenant's own job reference line. Renders nothing when [raw] holds no reference.
 *
 * @param raw The raw reference string read via [om.tikram.app.data.model.JobRef].
 * @param onBand Render on the band (muted) vs. elsewhere (`ink2`).
 */
@Composable
fun JobRefLine(
    raw: String?,
    modifier: Modifier = Modifier,
    onBand: Boolean = false,
) {
    // Returns before reading any colors or emitting any node, so nothing is laid out when
    // `JobRef.read` yields `null`.
    val ref = JobRef.read(raw) ?: return
    val colors = LocalTikramColors.current
    TikramText(
        // Isolate the reference for BiDi.
        text = stringResource(R.string.jobs_ref, bidiIsolate(ref)),
        style = TikramType.bodyMedium,
        color = if (onBand) colors.onBandMuted else colors.ink2,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier,
    )
}

/**
 * The tenant's job reference, BiDi-isolated, or `null` when there is none.
 */
@Composable
fun jobNumber(raw: String?): String? = JobRef.read(raw)?.let { bidiIsolate(it) }

/**
 * A job's four-digit code in the numeric face, tracked per [TikramFormat.JobCode] so the digits
 * read one by one; [compact] sets it at the medium size.
 */
@Composable
fun JobCode(
    code: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    color: Color = Color.Unspecified,
) = NumText(
    code,
    modifier,
    if (compact) TikramType.numMedium else TikramType.numLarge,
    color,
    letterSpacing = TikramFormat.JobCode.letterSpacing.em,
)

/**
 * A caption [Tag] over a small raised card showing a [JobCode].
 */
@Composable
fun JobCodeChip(
    code: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    val colors = LocalTikramColors.current
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Tag(label)
        Box(
            modifier = Modifier
                .shadow(
                    elevation = 2.dp,
                    shape = RoundedCornerShape(16.dp),
                    ambientColor = colors.scrim.copy(alpha = 0.2f),
                    spotColor = colors.scrim.copy(alpha = 0.2f),
                )
                .background(colors.card, RoundedCornerShape(16.dp))
                .border(1.dp, colors.lineSoft, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            JobCode(code, Modifier, false, color = colors.ink)
        }
    }
}

/**
 * A tonal pill button on `primaryContainer`, with an optional leading icon.
 */
@Composable
fun TonalPill(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: IconName? = null,
) {
    val colors = LocalTikramColors.current
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .widthIn(min = 96.dp)
            .clip(RoundedCornerShape(TikramShapes.full))
            .background(colors.primaryContainer)
            .semantics(mergeDescendants = false) { contentDescription = label }
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, the label is centered alone. The 8dp spacing applies only between two
        // children.
        if (icon != null) {
            TikramIcon(
                name = icon,
                size = 20.dp,
                tint = colors.onPrimaryContainer,
            )
        }
        TikramText(
            text = label,
            style = TikramType.button,
            color = colors.onPrimaryContainer,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
