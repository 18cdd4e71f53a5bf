/*
 * Builds a card for picking a home and then a location within that home, shown alone, above a map
 * preview, or beside it. finalLocationPreviewLayoutPlan turns the window size and the card's
 * measured width into a placement with widths and a map height. FinalJobLocationCard measures
 * itself with BoxWithConstraints, asks the planner for a placement and arranges previewContent and
 * the form to match. Location tiles appear only once a chosen home is in the list. A collapsed
 * mode narrows both lists to the saved choices behind a change button, and ChoiceTile draws each
 * home or location as a selectable row.
 */
package om.tikram.app.feature.places

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramShapes
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.field

/**
 * Picks Split, Stacked or Hidden from dp sizes. For example, window width 900 with available width
 * 1000 gives form 400 and map 600, so Split. Available width 700 gives form 280, raised to 340,
 * leaving a 360 map, which is under 400, so Stacked at the full 700. Window width 500 gives
 * Hidden.
 */
fun finalLocationPreviewLayoutPlan(
    windowWidthDp: Int,
    availableContentWidthDp: Float,
    windowHeightDp: Int,
): FinalLocationPreviewLayoutPlan {
    // Computed before the branches so every plan, Hidden included, carries it: window height 600
    // gives 252, raised to 320, and 2000 gives 840, capped at 560.
    val mapHeight = (windowHeightDp * 0.42f).coerceIn(320f, 560f)
    // Narrow windows or an unusable measured width get no preview.
    if (windowWidthDp >= 600 && availableContentWidthDp.isFinite() && availableContentWidthDp > 0f) {
        // The form takes 40% of the width, clamped so it stays between 340 and 480 dp; the map
        // gets whatever remains.
        val formWidth = (0.4f * availableContentWidthDp).coerceIn(340f, 480f)
        val mapWidth = availableContentWidthDp - formWidth
        if (windowWidthDp >= 840 && mapWidth >= 400f) {
            return FinalLocationPreviewLayoutPlan(FinalLocationPreviewPlacement.Split, formWidth, mapWidth, mapHeight)
        }
        // Stacked leaves the form width null because the form then spans the full width under the
        // map.
        return FinalLocationPreviewLayoutPlan(FinalLocationPreviewPlacement.Stacked, null, availableContentWidthDp, mapHeight)
    }
    return FinalLocationPreviewLayoutPlan(FinalLocationPreviewPlacement.Hidden, null, null, mapHeight)
}

@Composable
fun FinalJobLocationCard(
    homes: List<LocationOption>,
    locations: List<LocationTile>,
    selectedHomeId: String?,
    savedLocationKey: String?,
    copy: FinalLocationCopy,
    busy: Boolean,
    locationsReady: Boolean,
    error: String?,
    canRestartHousehold: Boolean,
    onHome: (String) -> Unit,
    onLocation: (String) -> Unit,
    onOtherHousehold: () -> Unit,
    modifier: Modifier = Modifier,
    selectionNotice: String? = null,
    onAddHome: () -> Unit = {},
    canAddHome: Boolean = false,
    previewContent: (@Composable () -> Unit)? = null,
    collapsed: Boolean = false,
    changeLabel: String = "",
    onChange: () -> Unit = {},
) {
    // False when selectedHomeId is null or no longer matches any home, which also hides the whole
    // location section.
    val homeSelected = homes.any { it.id == selectedHomeId }
    val locationSelected = locations.any { it.key == savedLocationKey }
    // Collapsing applies only when both saved choices still exist in the lists; otherwise the full
    // lists show even if collapsed is requested.
    val collapsedReturn = collapsed && homeSelected && locationSelected
    val colors = LocalTikramColors.current
    // Held as a lambda so the same form can be placed in each of the three layouts below.
    val card = @Composable {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TikramText(copy.title, TikramType.headlineSmall)
            Spacer(Modifier.height(4.dp))
            TikramText(copy.home, TikramType.titleMedium)
            // In collapsed mode only the chosen home is listed, and it can't be tapped.
            homes.filter { !collapsedReturn || it.id == selectedHomeId }.forEach { home ->
                ChoiceTile(
                    label = home.label,
                    icon = IconName.house,
                    chosen = home.id == selectedHomeId,
                    enabled = !busy && !collapsedReturn,
                    onClick = { onHome(home.id) },
                )
            }
            if (canAddHome && !busy && !collapsedReturn) GhostButton(copy.addHome, onAddHome)
            if (homeSelected) {
                Spacer(Modifier.height(4.dp))
                TikramText(copy.location, TikramType.titleMedium)
                // Location tiles also stay disabled until locationsReady, so they can be seen
                // before they can be picked.
                locations.filter { !collapsedReturn || it.key == savedLocationKey }.forEach { location ->
                    ChoiceTile(
                        label = location.label,
                        icon = location.icon,
                        chosen = location.key == savedLocationKey,
                        enabled = !busy && locationsReady && !collapsedReturn,
                        onClick = { onLocation(location.key) },
                    )
                }
                // The only way out of collapsed mode offered here; it is disabled while busy.
                if (collapsedReturn) GhostButton(changeLabel, onChange, enabled = !busy)
            }
            // Polite live regions let screen readers announce notices and errors when they change,
            // without cutting off current speech.
            selectionNotice?.let { BodyText(it, Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
            error?.let { BodyText(it, Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
            // Hidden while a saved home and location are shown collapsed.
            if (canRestartHousehold && !collapsedReturn) {
                // The busy check inside the lambda adds a second guard on top of enabled = !busy.
                GhostButton(copy.otherHousehold, { if (!busy) onOtherHousehold() }, Modifier.padding(top = 4.dp), enabled = !busy)
            }
        }
    }
    Column(
        modifier
            .background(colors.card, RoundedCornerShape(TikramShapes.field))
            .padding(16.dp),
    ) {
        // Plan the preview against this child's own measured width.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The screen size in dp from the configuration sets the window breakpoints, while
            // maxWidth gives this card's own width.
            val configuration = LocalConfiguration.current
            val layout = finalLocationPreviewLayoutPlan(
                windowWidthDp = configuration.screenWidthDp,
                availableContentWidthDp = maxWidth.value,
                windowHeightDp = configuration.screenHeightDp,
            )
            // Without previewContent the plan is ignored and only the form is drawn.
            if (previewContent == null || layout.placement == FinalLocationPreviewPlacement.Hidden) {
                card()
            } else if (layout.placement == FinalLocationPreviewPlacement.Split) {
                // Map and form side by side with the planned fixed widths.
                Row(Modifier.fillMaxWidth()) {
                    Box(
                        Modifier
                            .width(layout.mapWidthDp!!.dp)
                            .height(layout.mapHeightDp.dp),
                    ) { previewContent() }
                    Column(Modifier.width(layout.formWidthDp!!.dp)) { card() }
                }
            } else {
                // Stacked layout puts the map at full width above the form, separated by 16 dp.
                Column(Modifier.fillMaxWidth()) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(layout.mapHeightDp.dp),
                    ) { previewContent() }
                    Spacer(Modifier.height(16.dp))
                    card()
                }
            }
        }
    }
}

/**
 * Draws one selectable row: an icon badge, the label, and a trailing check when chosen or a
 * chevron otherwise. The chosen flag changes the background, badge and border colours.
 */
@Composable
private fun ChoiceTile(
    label: String,
    icon: IconName,
    chosen: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalTikramColors.current
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(shape)
            .background(if (chosen) colors.primaryContainer else colors.surfaceContainerLowest, shape)
            .border(if (chosen) 2.dp else 1.dp, if (chosen) colors.primary else colors.line, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label; selected = chosen }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(44.dp).background(if (chosen) colors.card else colors.primaryContainer, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) { TikramIcon(icon, colors.primary, 24.dp) }
        // The weight lets the label fill the leftover width, which pushes the trailing icon to the
        // row's end.
        TikramText(label, TikramType.titleMedium, color = colors.onSurface, modifier = Modifier.weight(1f))
        TikramIcon(if (chosen) IconName.check else IconName.chevronRight, if (chosen) colors.primary else colors.outline, 20.dp)
    }
}
