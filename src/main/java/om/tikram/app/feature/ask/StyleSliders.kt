/*
 * Draws a card of stop sliders, one per StyleAxis, that sets a job's StylePreferences and compares
 * them with the household's. StyleSlidersCard works out which axes the job sets itself through
 * jobTags, picks a one-line summary, and renders a StopSlider for each axis. Each slider keeps its
 * own float drag state, keyed to the applied stop, and commits once on release. That stop goes
 * back through withStopIndex into onChange. While ui.saving is true, drags are ignored and
 * thumbAfterSave holds the dropped stop until the save state changes again.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import om.tikram.app.R
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.design.BodyText
import om.tikram.app.design.CardHeader
import om.tikram.app.design.CategoryColors
import om.tikram.app.design.FitText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.Pill
import om.tikram.app.design.PillKind
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramType
import om.tikram.app.design.categoryColors
import om.tikram.app.design.honeyText
import om.tikram.app.design.ink2
import om.tikram.app.design.ink3
import om.tikram.app.feature.roles.StyleCopy

/** Which stop a job sits on for [axis]. */
internal fun StylePreferences.stopIndex(axis: StyleAxis): Int = when (axis) {
    // The when covers every StyleAxis entry, so a new axis fails to compile here until it is
    // mapped to its own index getter.
    StyleAxis.Price  -> priceIndex()
    StyleAxis.Parts  -> partsIndex()
    StyleAxis.Repair -> repairIndex()
    StyleAxis.Speed  -> speedIndex()
}

/** A copy with [axis] moved to [index], every other axis unchanged. */
internal fun StylePreferences.withStopIndex(axis: StyleAxis, index: Int): StylePreferences = when (axis) {
    // Each axis routes to its own setter, so this must match stopIndex axis by axis or a committed
    // stop lands on the wrong preference.
    StyleAxis.Price  -> withPriceIndex(index)
    StyleAxis.Parts  -> withPartsIndex(index)
    StyleAxis.Repair -> withRepairIndex(index)
    StyleAxis.Speed  -> withSpeedIndex(index)
}

/**
 * The axes this job sets differently from the household, or its own overridden
 * axes when there is no household.
 */
internal fun StylePreferences.jobTags(household: StylePreferences?): Set<StyleAxis> {
    // With a household, only keys that differ from it count; without one, the job's own override
    // set is used as it stands.
    val keys = if (household != null) overriddenAgainst(household) else overridden
    // Matching on key keeps the result in enum declaration order, and any key with no matching
    // axis is dropped.
    return StyleAxis.entries.filter { it.key in keys }.toSet()
}

/** Where the thumb rests once a save state changes: the dropped stop while saving, else the committed one. */
internal fun thumbAfterSave(dragged: Int, committed: Int, saving: Boolean): Int =
    if (saving) dragged else committed

/**
 * "For this job" — one stop slider per [StyleAxis] over the job's [StylePreferences].
 *
 * Each committed stop is handed to [onChange]; [onUseHousehold] is offered when the
 * job differs from the household style.
 */
@Composable
fun StyleSlidersCard(
    ui: JobStyleUi,
    onChange: (StylePreferences) -> Unit,
    onUseHousehold: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalTikramColors.current
    val tagged = ui.style.jobTags(ui.household)
    // A note both replaces the summary and locks every slider and the reset button.
    val canEdit = ui.editable && ui.note == null
    // The card's whole state in one sentence.
    val summary = when {
        // The first match wins: note, then saving, then changed, then intro. For example, with a
        // null note, saving true and two tagged axes, the card shows the saving text.
        ui.note != null -> ui.note
        ui.saving -> stringResource(R.string.st_job_saving)
        tagged.isNotEmpty() -> stringResource(R.string.st_job_changed)
        else -> stringResource(R.string.st_job_intro)
    }

    TikramCard(modifier = modifier, padding = 16.dp, selected = c.honey, radius = 14.dp) {
        CardHeader(icon = IconName.star, iconTint = c.honeyText, title = stringResource(R.string.st_for_job))
        // The summary is also set as the content description, so screen readers hear the same
        // sentence.
        BodyText(
            summary,
            Modifier
                .fillMaxWidth()
                .semantics { contentDescription = summary },
        )
        Spacer(Modifier.height(10.dp))
        // The spacer goes in only from the second axis on, so it sits between sliders and never
        // above the first.
        StyleAxis.entries.forEachIndexed { i, axis ->
            if (i > 0) Spacer(Modifier.height(14.dp))
            // The raw index is passed and StopSlider clamps it. onCommit applies the new stop to
            // the ui.style of this composition.
            StopSlider(
                axis = axis,
                index = ui.style.stopIndex(axis),
                tagged = axis in tagged,
                saving = ui.saving,
                enabled = canEdit,
                onCommit = { next -> onChange(ui.style.withStopIndex(axis, next)) },
            )
        }
        // Reset is offered only with a household to return to, at least one differing axis, and
        // editing allowed. While saving it is disabled rather than hidden.
        if (tagged.isNotEmpty() && canEdit && ui.household != null) {
            Spacer(Modifier.height(6.dp))
            GhostButton(
                label = stringResource(R.string.st_job_use_mine),
                enabled = !ui.saving,
                icon = IconName.refresh,
                tint = c.honeyText,
                onClick = onUseHousehold,
            )
        }
    }
}

/** One axis's look — its dedicated hue, label, and the stops' vocabulary. */
private class AxisLook(
    val hue: CategoryColors,
    val icon: IconName,
    val title: Int,
    val names: List<Int>,
    val whys: List<Int>,
    val poleStart: Int,
    val poleEnd: Int,
)

@Composable
private fun axisLook(axis: StyleAxis): AxisLook {
    val c = LocalTikramColors.current
    return when (axis) {
        StyleAxis.Price -> AxisLook(
            hue = CategoryColors(c.honey, c.honeyText, c.honeyContainer),
            icon = IconName.medal,
            title = R.string.st_price,
            names = StyleCopy.priceNames,
            whys = StyleCopy.priceWhys,
            poleStart = R.string.st_price_1,
            poleEnd = R.string.st_price_5,
        )
        // Positional arguments follow AxisLook's order: hue, icon, title, names, whys, poleStart,
        // poleEnd.
        StyleAxis.Parts -> AxisLook(c.categoryColors("appl"), IconName.tool,
            R.string.st_parts, StyleCopy.partsNames, StyleCopy.partsWhys,
            R.string.st_pole_parts_a, R.string.st_pole_parts_b)
        StyleAxis.Repair -> AxisLook(c.categoryColors("garden"), IconName.hammer,
            R.string.st_repair, StyleCopy.repairNames, StyleCopy.repairWhys,
            R.string.st_pole_repair_a, R.string.st_pole_repair_b)
        StyleAxis.Speed -> AxisLook(c.categoryColors("pool"), IconName.clock,
            R.string.st_speed, StyleCopy.speedNames, StyleCopy.speedWhys,
            R.string.st_pole_speed_a, R.string.st_pole_speed_b)
    }
}

@Composable
private fun StopSlider(
    axis: StyleAxis,
    index: Int,
    tagged: Boolean,
    saving: Boolean,
    enabled: Boolean,
    onCommit: (Int) -> Unit,
) {
    val c = LocalTikramColors.current
    val look = axisLook(axis)
    val hue = look.hue
    // For an axis with 5 stops, last is 4 and the slider spans 0f..4f.
    val last = axis.stopCount - 1
    // Clamping keeps an out-of-range index from reading past the names and whys lists.
    val applied = index.coerceIn(0, last)
    // The thumb drags freely and commits once, on release. When the save state
    // changes it keeps the dropped stop while saving, otherwise it returns to the
    // applied one.
    var drag by remember(applied) { mutableFloatStateOf(applied.toFloat()) }
    // Runs on first composition and on every change of saving. For example, with applied 1, the
    // user drops at 3 and commits, and saving turns true, so the thumb stays at 3. When saving
    // turns false, a successful save has already changed applied to 3 and reset drag through
    // remember. If applied is still 1, the thumb snaps back to 1.
    LaunchedEffect(saving) {
        drag = thumbAfterSave(drag.roundToInt(), applied, saving).toFloat()
    }
    // Labels follow the nearest stop while dragging: a drag value of 2.6 shows stop 3.
    val live = drag.roundToInt().coerceIn(0, last)
    // While saving, the slider keeps its enabled look but ignores input through this flag.
    val ready = enabled && !saving
    val title = stringResource(look.title)
    val stopName = stringResource(look.names[live])
    val why = stringResource(look.whys[live])
    val startPole = stringResource(look.poleStart)
    val endPole = stringResource(look.poleEnd)
    val recommendedLabel = stringResource(R.string.st_recommended)
    val thisJob = stringResource(R.string.st_this_job)

    // The axis icon in its hue, its name, and the honey tag when this job sets it.
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(hue.container),
            contentAlignment = Alignment.Center,
        ) {
            TikramIcon(look.icon, tint = hue.text, size = 20.dp)
        }
        FitText(
            title,
            spec = TikramType.titleMedium,
            modifier = Modifier.weight(1f),
            color = hue.text,
            weight = FontWeight.SemiBold,
        )
        if (tagged) Pill(thisJob, kind = PillKind.Honey)
    }

    // steps is stopCount minus 2, so 5 stops give 3 interior ticks plus the two ends.
    // coerceAtLeast(0) keeps it valid when an axis has fewer than 2 stops.
    Slider(
        value = drag,
        onValueChange = { if (ready) drag = it },
        valueRange = 0f..last.toFloat(),
        // Every interior tick is a stop you can land on.
        steps = (axis.stopCount - 2).coerceAtLeast(0),
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "$title. $stopName" },
        colors = SliderDefaults.colors(
            thumbColor = hue.accent,
            activeTrackColor = hue.accent,
            inactiveTrackColor = hue.container,
            activeTickColor = hue.container,
            inactiveTickColor = hue.accent,
        ),
        onValueChangeFinished = {
            if (ready) {
                // Rounds the release point to a whole stop and clamps it to the range.
                val next = drag.roundToInt().coerceIn(0, last)
                // Writes the rounded value back so the thumb settles exactly on the stop.
                drag = next.toFloat()
                // Dropping back on the applied stop fires no callback, so no save starts.
                if (next != applied) onCommit(next)
            }
        },
    )

    // Pole labels around a star that fills on the recommended stop; the pole the
    // thumb leans toward is emphasised in the axis hue.
    val leansLow = live < axis.recommended
    // At the recommended stop neither pole is emphasised. With recommended 2 and live 0, only the
    // start pole is highlighted.
    val leansHigh = live > axis.recommended
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.Top) {
        FitText(
            startPole,
            spec = TikramType.bodySmall,
            modifier = Modifier.weight(1f),
            color = if (leansLow) hue.text else c.ink3,
            weight = if (leansLow) FontWeight.SemiBold else null,
        )
        // The star is filled only when the live stop equals the recommended one. Its description
        // stays the same either way.
        TikramIcon(
            if (live == axis.recommended) IconName.star else IconName.starOutline,
            tint = c.honeyText,
            size = 16.dp,
            modifier = Modifier
                .padding(horizontal = 6.dp, vertical = 1.dp)
                .semantics { contentDescription = recommendedLabel },
        )
        FitText(
            endPole,
            spec = TikramType.bodySmall,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            color = if (leansHigh) hue.text else c.ink3,
            weight = if (leansHigh) FontWeight.SemiBold else null,
        )
    }

    // The current stop's name in the axis hue, followed by what it means.
    val line = buildAnnotatedString {
        // Only the stop name takes the hue and bold weight; the explanation after the separator
        // keeps the ink2 colour.
        withStyle(SpanStyle(color = hue.text, fontWeight = FontWeight.SemiBold)) { append(stopName) }
        append(" · $why")
    }
    FitText(
        line,
        spec = TikramType.bodySmall,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        color = c.ink2,
    )
}
