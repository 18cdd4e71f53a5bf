/*
 * Draws the household "My Home" screen in Compose from a MyHomeUiState and a set of callbacks; the
 * only state it keeps is layout bounds. A pull-to-refresh scroll area holds a header and an
 * optional offline strip. Below those it shows a loading block, a shared offline/error block, or,
 * once ready, three sections: places, people and requests. A chat composer and the caller-supplied
 * bar sit under the scroll area. The screen records the window bounds of the scroll viewport and
 * of each place's map box, and composes the caller's map slot only while the two overlap. Every
 * user action leaves through a callback, usually carrying a place or request id.
 */
package om.tikram.app.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BackButton
import om.tikram.app.design.ChatComposer
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.HouseholdAddBadge
import om.tikram.app.design.IconName
import om.tikram.app.design.InitialAvatar
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.MicUi
import om.tikram.app.design.OfflineStrip
import om.tikram.app.design.Pill
import om.tikram.app.design.PillKind
import om.tikram.app.design.PullRefresh
import om.tikram.app.design.SectionTitle
import om.tikram.app.design.StateBlock
import om.tikram.app.design.StateKind
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.BodyText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.GhostButton
import om.tikram.app.design.categoryColors
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset
import om.tikram.app.design.tradeIcon
import om.tikram.app.feature.places.MapStyle
import om.tikram.app.feature.places.MapTiles
import om.tikram.app.feature.places.validPin
import om.tikram.app.feature.roles.PageTitle

/**
 * "My Home": the household's home profiles, the people who live there, and
 * their requests.
 */
@Composable
fun MyHomeScreen(
    state: MyHomeUiState,
    onBack: () -> Unit,
    onRequest: (String) -> Unit,
    onRetry: () -> Unit,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onPhoto: () -> Unit,
    onType: () -> Unit,
    onMic: () -> Unit,
    mic: MicUi? = null,
    onMovePin: (String) -> Unit = {},
    onAddHousehold: (() -> Unit)? = null,
    pageScrollState: ScrollState = rememberScrollState(),
    map: @Composable (MyHomePlace, Modifier) -> Unit = { _, _ -> },
    bar: @Composable () -> Unit,
) {
    // Theme colours come from the composition local, so every colour on this screen follows the
    // surrounding Tikram theme.
    val c = LocalTikramColors.current
    // In inspection mode the viewport test is skipped (see visible below), so previews draw the
    // map slot even when no layout bounds have been reported.
    val inPreview = LocalInspectionMode.current
    // Window bounds of the scrolling area. It stays null until the first layout pass, and while it
    // is null no place's map is treated as visible. Every place card reads it for its overlap
    // test.
    var viewport by remember { mutableStateOf<Rect?>(null) }
    TikramScreen {
        Column(Modifier.fillMaxSize()) {
            // PullRefresh takes weight(1f), so it fills whatever height the composer and bar below
            // leave in the column. Its positioned callback keeps viewport up to date.
            PullRefresh(
                refreshing = refreshing,
                onRefresh = onRefresh,
                modifier = Modifier.weight(1f).testTag("my-home-scroll-viewport")
                    .onGloballyPositioned {
                        val next = it.boundsInWindow()
                        // The state is written only when the bounds actually differ, so a layout
                        // pass with unchanged bounds leaves the shared state alone.
                        if (viewport != next) viewport = next
                    },
            ) {
                // The scroll state is passed in by the caller, so the caller can keep or restore
                // the scroll position. The top padding keeps the header clear of the status bar.
                Column(
                    Modifier.fillMaxSize().verticalScroll(pageScrollState)
                        .padding(start = 16.dp, top = statusBarInset(), end = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Header row with a minimum height of 64dp; the title takes the remaining
                    // width after the back button.
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(start = 4.dp, top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BackButton(onBack)
                        TikramText(
                            stringResource(R.string.ob10_my_home),
                            PageTitle,
                            Modifier.weight(1f),
                            c.ink,
                        )
                    }

                    // The stale strip is checked independently of load, so it can appear above the
                    // Ready content as well as above the loading or error blocks.
                    if (state.stale) OfflineStrip(stringResource(R.string.sh_offline_strip))

                    // Only the block matching state.load is composed below the header; the
                    // trailing spacer is always present.
                    when (state.load) {
                        MyHomeLoad.Loading -> StateBlock(StateKind.Loading, stringResource(R.string.mf_state_loading_title), null)

                        // Offline and Error share one StateBlock. Kind, title and body are each
                        // picked by comparing load with Offline again, so Error gets the error
                        // strings. Both offer the same retry button wired to onRetry.
                        MyHomeLoad.Offline, MyHomeLoad.Error -> StateBlock(
                            kind = if (state.load == MyHomeLoad.Offline) StateKind.Offline else StateKind.Error,
                            title = stringResource(
                                if (state.load == MyHomeLoad.Offline) R.string.mf_state_offline_title
                                else R.string.mf_state_error_title,
                            ),
                            body = stringResource(
                                if (state.load == MyHomeLoad.Offline) R.string.mf_state_offline_body
                                else R.string.mf_state_error_body,
                            ),
                        ) { GhostButton(stringResource(R.string.mf_retry), onRetry) }

                        // The Ready content is three sections in a fixed order: places, then
                        // people, then requests.
                        MyHomeLoad.Ready -> {
                            // Address / home profiles.
                            SectionTitle(stringResource(R.string.by_address))
                            // With no places, a single card with EmptyState replaces the list, and
                            // no map or pin button is shown.
                            if (state.places.isEmpty()) {
                                TikramCard { EmptyState() }
                            } else {
                                // Each place is wrapped in key(p.id), so its remembered cardBounds
                                // follows the place when the list is reordered, instead of
                                // following its position.
                                state.places.forEach { p ->
                                    key(p.id) {
                                        // Window bounds of this place's map box, set by that box's
                                        // positioned callback. It stays null while no map box is
                                        // laid out, which keeps visible false.
                                        var cardBounds by remember { mutableStateOf<Rect?>(null) }
                                        // The pin is kept only when pin moving is allowed and
                                        // validPin accepts its coordinates. With canMovePin false,
                                        // a place that has a pin still gets no map.
                                        val pin = p.pin?.takeIf { state.canMovePin && validPin(it.lat, it.lng) }
                                        // showMap means the box is laid out; visible (next)
                                        // decides whether the map slot inside it is composed. On
                                        // first composition both bounds are null, so the box
                                        // appears empty. Once positioned callbacks fill in the
                                        // bounds and they overlap, recomposition brings in the
                                        // map.
                                        val showMap = pin != null
                                        // The map only composes while its card overlaps the scroll viewport.
                                        val visible = inPreview || (
                                            viewport?.let { vp -> cardBounds?.intersectsViewport(vp) == true } == true
                                            )
                                        // Each place card stacks the name, the address line, an
                                        // optional pin pill, an optional map box with attribution,
                                        // and an optional pin button.
                                        TikramCard {
                                            TikramText(
                                                p.name,
                                                TikramType.titleMedium,
                                                color = c.ink,
                                                weight = FontWeight.SemiBold,
                                            )
                                            // The fallback text depends on the pin. For example,
                                            // address null with pinSet true shows the pin-set
                                            // string, while address null with pinSet false shows
                                            // the where-unknown string.
                                            BodyText(
                                                myHomeAddressLine(
                                                    address = p.address,
                                                    pinSet = p.pinSet,
                                                    pinSetLine = stringResource(R.string.ob10_pin_set),
                                                    unknownLine = stringResource(R.string.jbb_where_unknown),
                                                ),
                                                muted = true,
                                            )
                                            // The pill needs a real address. When the address is
                                            // null and the pin is set, the body line already shows
                                            // the same pin-set string, so it is not repeated here.
                                            if (p.address != null && p.pinSet) {
                                                Pill(
                                                    stringResource(R.string.ob10_pin_set),
                                                    Modifier.padding(top = 6.dp),
                                                    PillKind.Teal,
                                                    IconName.pin,
                                                )
                                            }
                                            if (showMap) {
                                                val moveLabel = stringResource(R.string.map_change)
                                                // The map box is always laid out when showMap is
                                                // true, even if the map inside is not composed. That
                                                // way it reports its bounds and can become visible
                                                // later. Tapping it calls onMovePin with this
                                                // place's id, and the change-map label serves as
                                                // both its click label and its content description.
                                                Box(
                                                    Modifier.fillMaxWidth().height(128.dp).padding(top = 10.dp)
                                                        .clip(RoundedCornerShape(14.dp))
                                                        .background(c.surface)
                                                        .onGloballyPositioned { cardBounds = it.boundsInWindow() }
                                                        .clickable(
                                                            onClickLabel = moveLabel,
                                                            role = Role.Button,
                                                            onClick = { onMovePin(p.id) },
                                                        )
                                                        .semantics { contentDescription = moveLabel }
                                                        .testTag("my-home-pin-map-${p.id}"),
                                                    contentAlignment = Alignment.TopStart,
                                                ) {
                                                    // When the box is off-screen, only its clipped
                                                    // surface-coloured background is drawn, and the
                                                    // caller's map is left out of the composition.
                                                    if (visible) {
                                                        // The inner key uses the id and both coordinates, so
                                                        // a moved pin discards the previous map composition
                                                        // and starts a fresh one. The map receives the place
                                                        // carrying the checked pin and fills the box.
                                                        pin?.let { shown ->
                                                            key(p.id, shown.lat, shown.lng) {
                                                                map(p.copy(pin = shown), Modifier.matchParentSize())
                                                            }
                                                        }
                                                    }
                                                }
                                                // Attribution for OpenStreetMap tiles.
                                                if (MapTiles.style == MapStyle.Osm) {
                                                    // The attribution is a fixed English string. Forcing
                                                    // left-to-right keeps it in reading order and makes
                                                    // TextAlign.End mean the right edge under a
                                                    // right-to-left locale too.
                                                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                                                        TikramText(
                                                            "© OpenStreetMap contributors",
                                                            TikramType.labelSmall,
                                                            Modifier.fillMaxWidth().padding(top = 4.dp),
                                                            c.ink2,
                                                            TextAlign.End,
                                                        )
                                                    }
                                                }
                                            }
                                            // Whenever canMovePin is true, exactly one pin button
                                            // appears. The first branch covers places with no pin
                                            // set and no map. The second covers the rest and uses
                                            // the change label only when pinSet is true. For
                                            // example, pinSet false with a map shown still reads
                                            // as "choose".
                                            if (state.canMovePin && !p.pinSet && !showMap) {
                                                TonalButton(
                                                    stringResource(R.string.map_choose),
                                                    { onMovePin(p.id) },
                                                    Modifier.padding(top = 10.dp),
                                                    leadingIcon = IconName.pin,
                                                )
                                            } else if (state.canMovePin) {
                                                TonalButton(
                                                    stringResource(
                                                        if (p.pinSet) R.string.map_change else R.string.map_choose,
                                                    ),
                                                    { onMovePin(p.id) },
                                                    Modifier.padding(top = 10.dp),
                                                    leadingIcon = IconName.pin,
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            // People / household composition.
                            SectionTitle(stringResource(R.string.by_members))
                            // The add-household card appears only when the caller passes a
                            // callback, and tapping the whole card invokes it.
                            onAddHousehold?.let {
                                TikramCard(Modifier.testTag("my-home-add-household"), onClick = it) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                                    ) {
                                        // Row layout: fixed 56dp badge on the left, title and
                                        // subtitle column taking the free width, chevron on the
                                        // right.
                                        HouseholdAddBadge(size = 56.dp)
                                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                            TikramText(
                                                stringResource(R.string.hh_add_home), TikramType.titleMedium,
                                                Modifier.testTag("household-add-title"), c.ink,
                                            )
                                            BodyText(
                                                stringResource(R.string.hh_add_home_sub),
                                                Modifier.testTag("household-add-subtitle"),
                                                muted = true,
                                            )
                                        }
                                        TikramIcon(IconName.chevronRight, c.primary, size = 24.dp)
                                    }
                                }
                            }
                            // With no people, a muted one-line message replaces the cards.
                            if (state.people.isEmpty()) {
                                BodyText(stringResource(R.string.by_members_none), muted = true)
                            } else {
                                state.people.forEach { person ->
                                    key(person.id) {
                                        TikramCard {
                                            Row(
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                            ) {
                                                // Without a photo, an initial is derived from the
                                                // name. For example, "  amal" trims to "amal", takes
                                                // "a" and uppercases it to "A". An empty or blank
                                                // name gives "" and falls back to "?".
                                                person.photo?.let { photo ->
                                                    Image(
                                                        bitmap = photo, contentDescription = null,
                                                        modifier = Modifier.size(40.dp).clip(CircleShape),
                                                        contentScale = ContentScale.Crop,
                                                    )
                                                } ?: run {
                                                    // Initial placeholder when there is no photo.
                                                    val initial = person.name.trim().take(1).uppercase().ifBlank { "?" }
                                                    InitialAvatar(initial, size = 40.dp)
                                                }
                                                // The text column takes the space left after the
                                                // 40dp avatar. Long names wrap to two lines, then
                                                // end in an ellipsis.
                                                Column(Modifier.weight(1f)) {
                                                    TikramText(
                                                        person.name, TikramType.titleMedium,
                                                        color = c.ink,
                                                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                                                    )
                                                    // The secondary line is dropped when it is empty or
                                                    // only whitespace, so no blank gap is left under the
                                                    // name.
                                                    if (person.line.isNotBlank()) {
                                                        BodyText(person.line, muted = true)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Requests.
                            SectionTitle(stringResource(R.string.by_requests))
                            // Copying into a local val lets the null check smart-cast below. A
                            // null list means requests are still loading, which shows the loading
                            // title; an empty list shows the no-requests text.
                            val requests = state.requests
                            when {
                                requests == null -> BodyText(stringResource(R.string.mf_state_loading_title), muted = true)
                                requests.isEmpty() -> BodyText(stringResource(R.string.by_requests_none), muted = true)
                                else -> for (r in requests) {
                                    key(r.id) {
                                        // The click lambda is remembered per onRequest and
                                        // request, so HomeRequestRow receives the same lambda
                                        // instance across recompositions until one of them
                                        // changes.
                                        val route = remember(onRequest, r) { { onRequest(r.id) } }
                                        HomeRequestRow(r, route)
                                    }
                                }
                            }
                        }
                    }

                    // Bottom gap inside the scrolled content, so the last card does not sit flush
                    // against the composer.
                    Spacer(Modifier.height(12.dp))
                }
            }

            // The composer sits outside the scroll and refresh area, so it stays fixed below the
            // content while the page scrolls. Its test tag is the public constant at the end of
            // this file.
            ChatComposer(
                placeholder = stringResource(R.string.akd_field),
                onPhoto = onPhoto, onType = onType, onMic = onMic,
                modifier = Modifier.testTag(MyHomeConversationComposerTag), mic = mic,
            )
            // The caller's bar is the last item in the column, below the composer.
            bar()
        }
        // The home indicator is emitted inside TikramScreen after the main column, not inside it.
        HomeIndicatorMock()
    }
}

/** True when this rectangle overlaps [viewport]; touching edges do not count. */
private fun Rect.intersectsViewport(viewport: Rect): Boolean =
    right > viewport.left && left < viewport.right && bottom > viewport.top && top < viewport.bottom

/** A request row in "My Home" — an accented card leading with the trade icon that
 *  opens that request. */
@Composable
private fun HomeRequestRow(request: RequestCard, onClick: () -> Unit) {
    // The category's colour set supplies the card accent, the icon tile background and the icon
    // tint, so all three match per category.
    val c = LocalTikramColors.current
    val cat = categoryColors(c, request.category)
    // Tapping anywhere on the card runs onClick; the chevron is only a visual cue.
    TikramCard(accent = cat.accent, onClick = onClick) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Fixed 36dp rounded tile holding the 20dp trade icon for the request's category.
            Box(
                Modifier.size(36.dp).background(cat.container, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) { TikramIcon(tradeIcon(request.category), cat.text, size = 20.dp) }
            // The title column takes the width between the icon tile and the chevron. The title
            // wraps to two lines with an ellipsis, and the state text is shown as given, muted.
            Column(Modifier.weight(1f)) {
                TikramText(
                    request.title, TikramType.titleMedium,
                    color = c.ink, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                BodyText(request.state, muted = true)
            }
            TikramIcon(IconName.chevronRight, c.ink2, size = 20.dp)
        }
    }
}

/**
 * Picks the text under a place name. A non-null address always wins, even an empty one. Otherwise
 * the pin-set line is used when pinSet is true, else the unknown line. For example, ("Main St",
 * false, …) gives "Main St", and (null, false, …) gives unknownLine. The caller passes the strings
 * in, so the function needs no resources.
 */
fun myHomeAddressLine(address: String?, pinSet: Boolean, pinSetLine: String, unknownLine: String): String =
    address ?: if (pinSet) pinSetLine else unknownLine

/** Test tag of the conversation composer below the scrolling content. */
const val MyHomeConversationComposerTag = "my-home-conversation-composer"
