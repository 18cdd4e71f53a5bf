/*
 * Builds the navigation chrome that adapts to the window: a plain bottom area, a side rail, or a
 * permanent drawer. customerAdaptiveNavigationItems turns the shown NavTab values into
 * AdaptiveNavigationItem descriptors, each with a label, an icon lambda, a badge, a dot and a
 * select callback. AdaptiveNavigationScaffold reads the window's navigationMode and passes those
 * items to a rail or a drawer. In bottom-bar mode it ignores the items and places the caller's
 * compactNavigation below the content. The rail and the drawer share AdaptiveNavigationItemIcon
 * and accessibleLabel, so their badges and spoken labels match. adaptiveNavigationSuiteType maps
 * each mode to a Material navigation suite type.
 */
package om.tikram.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffoldLayout
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import om.tikram.app.R

/**
 * Width of every rail item; the rail label is held to this width minus 16dp, which is 64dp.
 */
val AdaptiveRailWidth = 80.dp
/**
 * Fixed width of the drawer column, including its 12dp side padding.
 */
val AdaptiveDrawerWidth = 240.dp

/**
 * Label and icon are looked up by tab.ordinal, so both lists must stay in NavTab declaration order
 * and cover every ordinal that SHOWN_NAV_TABS can hold. Only the Jobs tab receives jobsBadge and
 * liveJobs; every other tab gets a badge of 0 and no dot.
 */
@Composable
internal fun customerAdaptiveNavigationItems(
    selected: NavTab,
    onSelect: (NavTab) -> Unit,
    jobsBadge: Int = 0,
    liveJobs: Boolean = false,
): List<AdaptiveNavigationItem> {
    val labels = listOf(
        R.string.mf_nav_ask,
        R.string.mf_nav_jobs,
        R.string.mf_nav_bayti,
        R.string.mf_nav_me,
    )
    // The first tab shows the brand mark instead of an icon.
    val icons = listOf<IconName?>(
        null,
        IconName.briefcase,
        IconName.house,
        IconName.user,
    )
    // Metrics are read here, while the items are built, and captured by each icon lambda, so the
    // icon size comes from this call site's window info and not from where the icon is later
    // drawn.
    val metrics = LocalAdaptiveWindowInfo.current.metrics
    return SHOWN_NAV_TABS.map { tab ->
        AdaptiveNavigationItem(
            key = tab.name,
            label = stringResource(labels[tab.ordinal]),
            selected = tab == selected,
            icon = {
                val colors = LocalTikramColors.current
                val tint = when {
                    // The selected tab uses onPrimaryContainer so its icon contrasts with the
                    // primaryContainer indicator or row background that the rail and drawer draw
                    // behind it.
                    tab == selected -> colors.onPrimaryContainer
                    else -> colors.ink2
                }
                val icon = icons[tab.ordinal]
                if (icon == null) {
                    // TikramMark takes the tint as its stroke colour.
                    TikramMark(
                        size = metrics.iconSize,
                        stroke = tint,
                    )
                } else {
                    TikramIcon(
                        name = icon,
                        size = metrics.iconSize,
                        tint = tint,
                    )
                }
            },
            onSelect = { onSelect(tab) },
            badge = if (tab == NavTab.Jobs) jobsBadge else 0,
            dot = tab == NavTab.Jobs && liveJobs,
        )
    }
}

/**
 * The window parameter defaults to the composition local, so callers can pass an explicit window
 * for tests or previews. The items list is used only in Rail and Drawer modes.
 */
@Composable
internal fun AdaptiveNavigationScaffold(
    items: List<AdaptiveNavigationItem>,
    compactNavigation: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    window: AdaptiveWindowInfo = LocalAdaptiveWindowInfo.current,
    content: @Composable () -> Unit,
) {
    when (window.navigationMode) {
        AdaptiveNavigationMode.BottomBar -> Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Giving the content weight(1f) lets compactNavigation keep its measured height at the
            // bottom while the content takes the remaining space.
            AdaptiveNoneScaffold(
                modifier = Modifier.weight(1f),
                content = content,
            )
            compactNavigation()
        }
        AdaptiveNavigationMode.Rail -> AdaptiveRailScaffold(
            items = items,
            modifier = modifier,
            content = content,
        )
        AdaptiveNavigationMode.Drawer -> Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Drawer mode uses the layout-only NavigationSuiteScaffoldLayout with a custom
            // navigation suite, so the drawer rows come from AdaptiveNavigationDrawer rather than
            // the suite's built-in items. The Box applies the caller's modifier and fills the
            // size.
            NavigationSuiteScaffoldLayout(
                navigationSuite = {
                    AdaptiveNavigationDrawer(items, window.metrics)
                },
                layoutType = adaptiveNavigationSuiteType(AdaptiveNavigationMode.Drawer),
                content = content,
            )
        }
    }
}

/**
 * This is a suite with layout type None and no items, so it contributes only the ground and ink
 * colours around the content. The empty item lambda is remembered, so the same instance is passed
 * on every recomposition.
 */
@Composable
private fun AdaptiveNoneScaffold(
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val colors = LocalTikramColors.current
    NavigationSuiteScaffold(
        modifier = modifier,
        navigationSuiteItems = remember { {} },
        layoutType = adaptiveNavigationSuiteType(AdaptiveNavigationMode.BottomBar),
        containerColor = colors.ground,
        contentColor = colors.ink,
        content = { content() },
    )
}

@Composable
private fun AdaptiveRailScaffold(
    items: List<AdaptiveNavigationItem>,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val colors = LocalTikramColors.current
    val metrics = LocalAdaptiveWindowInfo.current.metrics
    val railColors = NavigationSuiteDefaults.colors(
        navigationRailContainerColor = colors.card,
        navigationRailContentColor = colors.ink,
    )
    val itemColors = NavigationSuiteDefaults.itemColors(
        navigationRailItemColors = NavigationRailItemDefaults.colors(
            selectedIconColor = colors.onPrimaryContainer,
            selectedTextColor = colors.ink,
            indicatorColor = colors.primaryContainer,
            unselectedIconColor = colors.ink2,
            unselectedTextColor = colors.ink2,
            disabledIconColor = colors.ink3,
            disabledTextColor = colors.ink3,
        ),
    )
    // onClick also checks item.enabled, so a disabled item does nothing even if the click reaches
    // it.
    NavigationSuiteScaffold(
        modifier = modifier,
        navigationSuiteItems = {
            items.forEach { item ->
                item(
                    selected = item.selected,
                    onClick = { if (item.enabled) item.onSelect() },
                    icon = {
                        AdaptiveNavigationItemIcon(item, metrics)
                    },
                    label = {
                        TikramText(
                            text = item.label,
                            style = TikramType.navLabel.adaptiveTextSpec(metrics.labelSize),
                            color = when {
                                // The disabled check comes first, so a selected but disabled item
                                // still shows ink3.
                                !item.enabled -> colors.ink3
                                item.selected -> colors.ink
                                else -> colors.ink2
                            },
                            maxLines = Int.MAX_VALUE,
                            overflow = TextOverflow.Clip,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.width(AdaptiveRailWidth - 16.dp),
                        )
                    },
                    modifier = Modifier
                        .width(AdaptiveRailWidth)
                        .heightIn(min = metrics.touchTarget.coerceAtLeast(48.dp))
                        .then(
                            if (item.enabled) {
                                // An enabled item adds its description to the item's own
                                // semantics. A disabled item uses clearAndSetSemantics, which
                                // drops the child semantics and exposes only the description and
                                // the disabled state.
                                Modifier.semantics {
                                    contentDescription = item.accessibleLabel
                                }
                            } else {
                                Modifier.clearAndSetSemantics {
                                    contentDescription = item.accessibleLabel
                                    disabled()
                                }
                            },
                        ),
                    enabled = item.enabled,
                    alwaysShowLabel = true,
                    colors = itemColors,
                )
            }
        },
        layoutType = adaptiveNavigationSuiteType(AdaptiveNavigationMode.Rail),
        navigationSuiteColors = railColors,
        containerColor = colors.ground,
        contentColor = colors.ink,
        content = { content() },
    )
}

/**
 * A positive badge takes priority over the dot, and only one indicator is drawn. The offsets are
 * measured from fixed 56dp and 30dp reference sizes. For example, with iconSize 24dp the x offset
 * is (56−24)/2 = 16dp and the y offset is −(30−24)/2 = −3dp, which pushes the indicator past the
 * icon's top-end corner.
 */
@Composable
internal fun AdaptiveNavigationItemIcon(
    item: AdaptiveNavigationItem,
    metrics: AdaptiveMetrics,
) {
    val colors = LocalTikramColors.current
    val compactIconOffset = (56.dp - metrics.iconSize) / 2
    val compactIconTopOffset = -(30.dp - metrics.iconSize) / 2
    Box(
        modifier = Modifier.size(metrics.iconSize),
        contentAlignment = Alignment.Center,
    ) {
        item.icon()
        // A zero or negative badge falls through to the dot check. If dot is also false, nothing
        // is drawn.
        if (item.badge > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = compactIconOffset, y = compactIconTopOffset)
                    .padding(end = 6.dp)
                    .heightIn(min = 16.dp)
                    .widthIn(min = 16.dp)
                    .background(colors.ember, RoundedCornerShape(8.dp))
                    .padding(horizontal = 4.dp)
                    .testTag("adaptive-nav-indicator-${item.key.uppercase()}-badge"),
                contentAlignment = Alignment.Center,
            ) {
                // Counts above 9 are capped for display, so 10 shows "9+", while 9 shows "9".
                TikramText(
                    text = if (item.badge > 9) "9+" else item.badge.toString(),
                    style = TikramType.labelSmall,
                    color = colors.onBand,
                    maxLines = 1,
                )
            }
        } else if (item.dot) {
            // The padding is applied after the offset, so the 8dp dot sits 2dp lower and 12dp
            // further in than the badge position.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = compactIconOffset, y = compactIconTopOffset)
                    .padding(top = 2.dp, end = 12.dp)
                    .size(8.dp)
                    .testTag("adaptive-nav-indicator-${item.key.uppercase()}-live-dot")
                    .background(colors.ember, CircleShape)
                    .padding(2.dp),
            )
        }
    }
}

/**
 * The spoken label uses the raw count without the 9+ cap. For example, label "Jobs" with badge 12
 * reads "Jobs, 12", and badge 0 reads just "Jobs".
 */
private val AdaptiveNavigationItem.accessibleLabel: String
    get() = if (badge > 0) "$label, $badge" else label

/**
 * BottomBar maps to None because in that mode the scaffold draws no suite navigation;
 * compactNavigation is composed separately.
 */
internal fun adaptiveNavigationSuiteType(mode: AdaptiveNavigationMode): NavigationSuiteType =
    when (mode) {
        AdaptiveNavigationMode.BottomBar -> NavigationSuiteType.None
        AdaptiveNavigationMode.Rail -> NavigationSuiteType.NavigationRail
        AdaptiveNavigationMode.Drawer -> NavigationSuiteType.NavigationDrawer
    }

/**
 * Draws the drawer as a scrollable column of selectable rows. It repeats the rail's colour order,
 * with the disabled colour first and then the selected colour.
 */
@Composable
private fun AdaptiveNavigationDrawer(
    items: List<AdaptiveNavigationItem>,
    metrics: AdaptiveMetrics,
) {
    val colors = LocalTikramColors.current
    // The background is applied before the inset padding, so the card colour extends under the
    // status and navigation bars. selectableGroup groups the rows for accessibility.
    Column(
        modifier = Modifier
            .width(AdaptiveDrawerWidth)
            .fillMaxHeight()
            .background(colors.card)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .selectableGroup()
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items.forEach { item ->
            val contentColor = when {
                !item.enabled -> colors.ink3
                item.selected -> colors.onPrimaryContainer
                else -> colors.ink2
            }
            // Only the selected row gets a primaryContainer background; other rows blend into the
            // card.
            val containerColor = if (item.selected) colors.primaryContainer else colors.card
            // clip comes before background and selectable, so both the fill and the touch ripple
            // follow the 16dp rounded shape. The inner padding comes last, so it insets the row
            // content inside the clickable area.
            val itemModifier = Modifier
                .fillMaxWidth()
                .heightIn(min = metrics.touchTarget.coerceAtLeast(48.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(containerColor)
                .then(
                    if (item.enabled) {
                        // Role.Tab, together with the selected flag, lets accessibility services
                        // announce each row as a selectable tab.
                        Modifier
                            .selectable(
                                selected = item.selected,
                                onClick = item.onSelect,
                                role = Role.Tab,
                            )
                            .semantics { contentDescription = item.accessibleLabel }
                    } else {
                        // A disabled row has no selectable modifier, so it has no click handler;
                        // it still exposes its label and the disabled state.
                        Modifier.semantics {
                            disabled()
                            contentDescription = item.accessibleLabel
                        }
                    },
                )
                .padding(horizontal = 12.dp, vertical = 8.dp)
            Row(
                modifier = itemModifier,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AdaptiveNavigationItemIcon(item, metrics)
                TikramText(
                    text = item.label,
                    style = TikramType.bodyLarge.adaptiveTextSpec(metrics.bodySize),
                    color = contentColor,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}
