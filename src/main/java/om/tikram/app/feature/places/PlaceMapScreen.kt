package om.tikram.app.feature.places

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.Chip
import om.tikram.app.design.ChipRow
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.StickyActions
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink
import om.tikram.app.design.statusBarInset
import om.tikram.app.feature.roles.ltr

/**
 * The place map: the place's map, the distance and bearing from the user when known, and one-tap
 * handoff into the installed maps apps, with share and copy actions kept at the bottom in a
 * [StickyActions] bar. The map itself is platform-owned ([map]).
 */

/** Test tags owned here (the map is a platform composable, passed in). */
const val PlaceMapAreaTag = "place-map-area"
const val DirectionArrowTag = "direction-arrow"
const val NavAppsRowTag = "nav-apps-row"

/**
 * onNavigate receives the position of the tapped name in state.apps. The default ignores taps. map
 * must apply the Modifier it is given so the map fills its area.
 */
@Composable
fun PlaceMapScreen(
    state: PlaceMapUi,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    map: @Composable (Modifier) -> Unit,
    onNavigate: (Int) -> Unit = {},
) {
    val colors = LocalTikramColors.current

    TikramScreen {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The whole screen's height, read before the column splits it up. The info cap below
            // is a share of this, not of the space left after the status bar and app bar.
            val tall = maxHeight
            // The status-bar inset keeps the header clear of the system bar.
            Column(Modifier.fillMaxSize()) {
                Spacer(Modifier.height(statusBarInset()))
                TikramAppBar(
                    title = stringResource(R.string.nav_title),
                    onBack = onBack,
                )

                // The map fills the vertical space the info below doesn't take; a minimum height keeps
                // it usable on small screens.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .heightIn(min = 160.dp)
                        .testTag(PlaceMapAreaTag),
                ) {
                    // matchParentSize takes no part in measuring the box. The box's size comes
                    // only from the weight and the 160dp minimum.
                    map(Modifier.matchParentSize())
                }

                // The info region: at most 36% of the available height, scrolling when its content
                // needs more.
                val contentMax = tall * 0.36f
                // heightIn comes before verticalScroll so the cap bounds the scrolling viewport.
                // In the other order it would cap the content instead. For example, a 800dp screen
                // gives a 288dp region. The padding sits inside the scroll, so it scrolls with the
                // content.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = contentMax)
                        .verticalScroll(rememberScrollState())
                        .padding(start = 20.dp, top = 12.dp, end = 20.dp),
                ) {
                    // This check and the one before the chip row are complementary. Exactly one of
                    // the empty message and the app chips shows.
                    if (state.apps.isEmpty()) {
                        BodyText(
                            text = stringResource(R.string.nav_none),
                            muted = true,
                        )
                    }

                    // The distance from the user, shown only when one is available.
                    if (state.distance != null) {
                        Row(
                            modifier = Modifier.padding(top = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The arrow rotates to the bearing; its content description speaks the
                            // direction.
                            state.bearing?.let { bearing ->
                                val dirCd = stringResource(R.string.nav_cd_direction, bearing)
                                // Only built when a bearing exists. A distance without a bearing
                                // shows the text with no arrow.
                                Box(
                                    Modifier
                                        .padding(end = 10.dp)
                                        .testTag(DirectionArrowTag)
                                        .semantics { contentDescription = dirCd },
                                ) {
                                    TikramIcon(
                                        IconName.arrowUp,
                                        tint = colors.primary,
                                        size = 28.dp,
                                        modifier = Modifier.rotate(bearing.toFloat()),
                                    )
                                }
                            }
                            TikramText(
                                stringResource(R.string.nav_from_you, ltr(state.distance)),
                                TikramType.titleLarge,
                                color = colors.ink,
                            )
                        }
                    }
                    // Independent of distance, so this can show alongside a distance shown from
                    // elsewhere.
                    if (state.locationOff) {
                        // The user's location is unavailable: say so instead of hiding it.
                        BodyText(
                            text = stringResource(R.string.nav_you_off),
                            modifier = Modifier.padding(top = 6.dp),
                            muted = true,
                        )
                    }

                    if (state.apps.isNotEmpty()) {
                        TikramText(
                            stringResource(R.string.nav_with),
                            TikramType.titleMedium,
                            color = colors.ink,
                            modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
                        )
                        // One chip per maps app; tapping it hands off with that app's index.
                        ChipRow(Modifier.testTag(NavAppsRowTag)) {
                            state.apps.forEachIndexed { index, appName ->
                                val openWith = remember(onNavigate, index) { { onNavigate(index) } }
                                Chip(text = appName, icon = IconName.navigate, onClick = openWith)
                            }
                        }
                    }

                    // state.copied also drives the copy button's label and icon below, so the
                    // banner and the button change together.
                    if (state.copied) {
                        Banner(
                            text = stringResource(R.string.nav_copied),
                            kind = BannerKind.Info,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                    // No maps app took the handoff.
                    if (state.navFailed) {
                        // Not exclusive with the copied banner. Both can show at once, copied
                        // first.
                        Banner(
                            text = stringResource(R.string.rt_no_maps),
                            kind = BannerKind.Error,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }

                // Share (primary) and copy, kept at the bottom below the info region.
                StickyActions(spacing = 16.dp) {
                    PrimaryButton(
                        text = stringResource(R.string.nav_share),
                        onClick = onShare,
                        leadingIcon = IconName.share,
                    )
                    // Both the label and the leading icon change once the coordinates are copied.
                    TonalButton(
                        text = stringResource(if (state.copied) R.string.nav_copied_short else R.string.nav_copy),
                        onClick = onCopy,
                        leadingIcon = if (state.copied) IconName.check else null,
                    )
                }
            }
        }
    }
}
