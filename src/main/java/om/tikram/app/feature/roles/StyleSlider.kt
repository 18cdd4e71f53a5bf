/*
 * Draws the style sliders. StyleSliders lays out four StyleSlider rows, one for each dimension of
 * a StylePreferences, and gives each its notch names, its reasons, its current index, its
 * recommended index and its colors. A slider keeps only its in-progress drag position. On release
 * it reports the snapped notch, StyleSliders turns that into a copy of the preferences with that
 * one index changed, and the caller's new value comes back as the next selected index, which
 * resets the drag state.
 */
package om.tikram.app.feature.roles

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import om.tikram.app.R
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.categoryColors
import om.tikram.app.design.honeyText
import om.tikram.app.design.ink2

/**
 * One style dimension as a slider over its named notches: the [icon] and [label], the track,
 * and the selected notch's name with its "why" line. [loved] is the recommended notch and
 * carries a filled star. The slider holds no selection of its own: a released notch goes to
 * [onSelect], and the caller passes the new [selected] back in.
 */
@Composable
fun StyleSlider(
    label: String,
    icon: IconName,
    @StringRes names: List<Int>,
    @StringRes whys: List<Int>,
    selected: Int,
    loved: Int,
    accent: Color,
    tint: Color,
    enabled: Boolean,
    onSelect: (Int) -> Unit,
) {
    // The theme colors in scope; only their ink2 shade is used here, for the line under the track.
    val c = LocalTikramColors.current
    // names must hold at least one entry, because an empty list gives a last of -1 and coerceIn(0,
    // -1) throws. whys is read at the same index, so it needs at least as many entries as names.
    val last = names.lastIndex
    // An out-of-range selection is clamped, not rejected: with five notches, a selected of 7 shows
    // notch 4 and a selected of -1 shows notch 0.
    val applied = selected.coerceIn(0, last)
    // The thumb drags freely and snaps to a notch on release.
    var drag by remember(applied) { mutableFloatStateOf(applied.toFloat()) }
    // This is the notch under the thumb during a drag, so the star, name and reason follow the
    // finger before release. A drag position of 2.4 reads as notch 2, and 2.6 reads as notch 3.
    val live = drag.roundToInt().coerceIn(0, last)
    val name = stringResource(names[live])
    val recommended = stringResource(R.string.st_recommended)
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(tint),
                contentAlignment = Alignment.Center,
            ) {
                TikramIcon(icon, tint = accent, size = 20.dp)
            }
            TikramText(label, TikramType.titleMedium, Modifier.weight(1f), color = accent)
            // The star is tested against the live position, so it appears as soon as the thumb
            // passes over loved, not only after release.
            if (live == loved) {
                TikramIcon(
                    IconName.star,
                    tint = accent,
                    size = 16.dp,
                    modifier = Modifier.semantics { contentDescription = recommended },
                )
            }
        }
        // steps counts the stops between the two ends, so names.size - 2 gives one stop per notch.
        // Five names make a range of 0 to 4 with three inner steps. With one name the range is
        // 0..0 and steps is held at 0.
        Slider(
            value = drag,
            onValueChange = { if (enabled) drag = it },
            valueRange = 0f..last.toFloat(),
            steps = (names.size - 2).coerceAtLeast(0),
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = "$label. $name" },
            colors = SliderDefaults.colors(
                thumbColor = accent,
                activeTrackColor = accent,
                inactiveTrackColor = tint,
                activeTickColor = tint,
                inactiveTickColor = accent,
            ),
            onValueChangeFinished = {
                val next = drag.roundToInt().coerceIn(0, last)
                drag = next.toFloat()
                // Releasing on the notch already selected changes nothing.
                if (next != applied) onSelect(next)
            },
        )
        // Names the live notch and gives its reason from whys at the same index.
        TikramText("$name · ${stringResource(whys[live])}", TikramType.bodySmall, color = c.ink2)
    }
}

/**
 * The four style dimensions (price, parts, repair, speed) as [StyleSlider]s over [style].
 */
@Composable
fun StyleSliders(style: StylePreferences, enabled: Boolean, onChange: (StylePreferences) -> Unit) {
    // Each dimension takes its accent and tint from a fixed source: price from the honey colors,
    // parts from the "elec" category, repair from "garden" and speed from "pool".
    val colors = LocalTikramColors.current
    val electrician = categoryColors(colors, "elec")
    val plumber = categoryColors(colors, "garden")
    val welder = categoryColors(colors, "pool")
    // Each onSelect copies the style of this composition with only its own index replaced, so the
    // other three dimensions carry over unchanged. The caller must pass the result back as style,
    // or the slider returns to the old notch.
    StyleSlider(
        label = stringResource(R.string.st_price),
        icon = IconName.star,
        names = StyleCopy.priceNames,
        whys = StyleCopy.priceWhys,
        selected = style.priceIndex(),
        loved = StylePreferences.recommendedPriceIndex(),
        accent = colors.honeyText,
        tint = colors.honeyContainer,
        enabled = enabled,
        onSelect = { i -> onChange(style.withPriceIndex(i)) },
    )
    StyleSlider(
        label = stringResource(R.string.st_parts),
        icon = IconName.tool,
        names = StyleCopy.partsNames,
        whys = StyleCopy.partsWhys,
        selected = style.partsIndex(),
        loved = StylePreferences.recommendedPartsIndex(),
        accent = electrician.text,
        tint = electrician.container,
        enabled = enabled,
        onSelect = { i -> onChange(style.withPartsIndex(i)) },
    )
    StyleSlider(
        label = stringResource(R.string.st_repair),
        icon = IconName.shield,
        names = StyleCopy.repairNames,
        whys = StyleCopy.repairWhys,
        selected = style.repairIndex(),
        loved = StylePreferences.recommendedRepairIndex(),
        accent = plumber.text,
        tint = plumber.container,
        enabled = enabled,
        onSelect = { i -> onChange(style.withRepairIndex(i)) },
    )
    StyleSlider(
        label = stringResource(R.string.st_speed),
        icon = IconName.clock,
        names = StyleCopy.speedNames,
        whys = StyleCopy.speedWhys,
        selected = style.speedIndex(),
        loved = StylePreferences.recommendedSpeedIndex(),
        accent = welder.text,
        tint = welder.container,
        enabled = enabled,
        onSelect = { i -> onChange(style.withSpeedIndex(i)) },
    )
}
