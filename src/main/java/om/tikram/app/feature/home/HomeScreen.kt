/*
 * Builds the customer's home screen from HomeUiState and sends every action out through callbacks.
 * Many callbacks default to doing nothing, so callers may omit them. A pull-to-refresh area fills
 * the height above the bottom navigation. Inside it, one scrolling column stacks the header, the
 * PIN-reset notices, one decision card per pending approval, the ask card, the service tiles, the
 * open requests, the home card and a history link. Three private helpers draw the header, the
 * yes/no approval cards and the request cards. The request helper shows the decline confirmation
 * only when the card's state asks for it.
 */
package om.tikram.app.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BottomNav
import om.tikram.app.design.CategoryTile
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HouseholdAddBadge
import om.tikram.app.design.IconButton
import om.tikram.app.design.IconName
import om.tikram.app.design.InitialAvatar
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.MicUi
import om.tikram.app.design.NavTab
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.PullRefresh
import om.tikram.app.design.SectionTitle
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset
import om.tikram.app.flow.DayPart

/**
 * The customer's home: the greeting and place header, what waits for the owner (PIN resets, staff
 * phones, requests to approve), the ask card, the service tiles, the open requests and the home's
 * card, over the bottom tabs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(
    state: HomeUiState,
    onWhatsUp: () -> Unit,
    onSearchMyServices: () -> Unit,
    onSeeServiceHistory: () -> Unit,
    onTile: (String) -> Unit,
    onAllServices: () -> Unit,
    onServiceHistory: () -> Unit,
    onJobClick: (String) -> Unit,
    onNotifications: () -> Unit,
    onSwitchHome: () -> Unit,
    onPlace: (String) -> Unit,
    onAddPlace: () -> Unit,
    onDismissSwitcher: () -> Unit,
    onTab: (NavTab) -> Unit,
    mic: MicUi? = null,
    onCloseBaytiCard: () -> Unit = {},
    showNotificationDot: Boolean = false,
    loading: Boolean = false,
    onRefresh: () -> Unit = {},
    onAddHousehold: (() -> Unit)? = null,
    onApprove: (String) -> Unit = {},
    onDecline: (String) -> Unit = {},
    onConfirmDecline: (String) -> Unit = {},
    onKeepRequest: () -> Unit = {},
    onDismissPinResetAlert: () -> Unit = {},
    onRestartPinReset: () -> Unit = {},
    onPinResetDecision: (String, Boolean) -> Unit = { _, _ -> },
    onStaffPhoneDecision: (String, Boolean) -> Unit = { _, _ -> },
) {
    // The colours are read once here and shared by the cards below.
    val c = LocalTikramColors.current
    TikramScreen {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the refresh area all the height left after BottomNav, so the tabs
            // stay at the bottom while the content scrolls. The loading flag drives the refresh
            // indicator, and pulling down calls onRefresh.
            PullRefresh(refreshing = loading, onRefresh = onRefresh, modifier = Modifier.weight(1f)) {
                // Top padding uses statusBarInset so the header sits below the status bar even
                // though the screen draws behind it.
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(start = 16.dp, top = statusBarInset(), end = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The header receives the unread flag and the optional add-household action
                    // from the caller.
                    HomeHeader(state, showNotificationDot, onSwitchHome, onNotifications, onAddHousehold)
                    // The rate-limit banner appears only when pinResetLimited is non-null, and
                    // shows its value.
                    state.pinResetLimited?.let { Banner(it) }
                    // The alert card offers two replies: "it was me" calls onDismissPinResetAlert,
                    // and deny calls onRestartPinReset.
                    if (state.pinResetAlert) {
                        // The card is tagged so tests can find the alert.
                        TikramCard(Modifier.fillMaxWidth().testTag("home-pin-reset-alert")) {
                            TikramText(stringResource(R.string.pinreset_alert_title), TikramType.titleMedium, color = c.ink)
                            TikramText(stringResource(R.string.pinreset_alert_body), TikramType.bodyMedium, color = c.ink2)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                TonalButton(stringResource(R.string.pinreset_it_was_me), onDismissPinResetAlert)
                                GhostButton(stringResource(R.string.pinreset_deny), onRestartPinReset)
                            }
                        }
                    }
                    // Each pending PIN reset gets its own card. The card's yes or no becomes
                    // onPinResetDecision(id, true) or onPinResetDecision(id, false). While the
                    // approval is busy, both buttons are disabled.
                    state.pinResetApprovals.forEach { approval ->
                        DecisionCard(
                            approval.line, approval.busy,
                            stringResource(R.string.pinreset_approve), stringResource(R.string.pinreset_deny),
                        ) { onPinResetDecision(approval.id, it) }
                    }
                    // Staff phone approvals use the same card with their own button labels and
                    // report through onStaffPhoneDecision(id, choice).
                    state.staffPhoneApprovals.forEach { approval ->
                        DecisionCard(
                            approval.line, approval.busy,
                            stringResource(R.string.staff_phone_allow), stringResource(R.string.staff_phone_not_her),
                        ) { onStaffPhoneDecision(approval.id, it) }
                    }
                    // The whole ask card is one tap target that calls onWhatsUp.
                    TikramCard(Modifier.fillMaxWidth(), onClick = onWhatsUp) {
                        TikramText(stringResource(R.string.hm_ask_title), TikramType.titleMedium, color = c.ink)
                        TikramText(stringResource(R.string.hm_ask_sub), TikramType.bodyMedium, color = c.ink2)
                    }
                    // Tiles wrap onto further lines, with 8dp gaps across and down.
                    SectionTitle(stringResource(R.string.hm_services))
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A tile whose key is "more" is drawn in the more style and opens
                        // onAllServices. Any other key goes to onTile with that key. Each tile is
                        // 84dp wide and tagged by key.
                        state.tiles.forEach { tile ->
                            CategoryTile(
                                tile.label,
                                tile.key,
                                { if (tile.key == "more") onAllServices() else onTile(tile.key) },
                                Modifier.width(84.dp).testTag("home-tile-${tile.key}"),
                                more = tile.key == "more",
                            )
                        }
                    }
                    // The requests heading and cards appear only when there is at least one
                    // request.
                    if (state.requests.isNotEmpty()) {
                        SectionTitle(stringResource(R.string.hm_requests))
                        state.requests.forEach { card ->
                            RequestCardView(card, onJobClick, onApprove, onDecline, onConfirmDecline, onKeepRequest)
                        }
                    }
                    // The home card appears only when bayti is non-null, and tapping it calls
                    // onServiceHistory. A missing name falls back to the my-home text, and the
                    // place line is skipped when null.
                    state.bayti?.let { bayti ->
                        TikramCard(Modifier.fillMaxWidth(), onClick = onServiceHistory) {
                            TikramText(bayti.name ?: stringResource(R.string.ob10_my_home), TikramType.titleMedium, color = c.ink)
                            bayti.place?.let { TikramText(it, TikramType.bodyMedium, color = c.ink2) }
                            TikramText(bayti.line, TikramType.bodySmall, color = c.ink2)
                            TikramText(bayti.next, TikramType.bodySmall, color = c.ink2)
                        }
                    }
                    // This link calls onSeeServiceHistory, which is a separate callback from the
                    // home card's onServiceHistory.
                    GhostButton(stringResource(R.string.hm_history), onSeeServiceHistory)
                }
            }
            // Ask is the selected tab, and the unread mark follows state.liveJobs.
            BottomNav(NavTab.Ask, onTab, hasUnread = state.liveJobs)
        }
    }
}

/** The greeting for the day part, the current place (tapping it opens the switcher) and the bell. */
@Composable
private fun HomeHeader(
    state: HomeUiState,
    dot: Boolean,
    onSwitchHome: () -> Unit,
    onNotifications: () -> Unit,
    onAddHousehold: (() -> Unit)?,
) {
    // Draws the avatar, then the greeting and place button in the flexible middle column, then the
    // optional add badge and the bell.
    val c = LocalTikramColors.current
    // A blank greetingName counts as no name.
    val name = state.greetingName?.takeIf { it.isNotBlank() }
    // With no name, the plain greeting is shown. With a name, the day-part string is formatted
    // with it; for example, Evening with "Sara" uses hm_greet_evening with "Sara".
    val greeting = if (name == null) stringResource(R.string.hm_greeting) else stringResource(
        when (state.dayPart) {
            DayPart.Morning -> R.string.hm_greet_morning
            DayPart.Afternoon -> R.string.hm_greet_afternoon
            DayPart.Evening -> R.string.hm_greet_evening
            DayPart.Night -> R.string.hm_greet_night
        },
        name,
    )
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The user's own photo wins over the initial. Otherwise the active context's initial is
        // used, then the first letter of the name, and an empty string if neither exists.
        val photo = state.ownProfilePhoto
        if (photo != null) {
            Image(photo, null, Modifier.size(40.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        } else {
            InitialAvatar(state.context.active?.initial ?: name.orEmpty().take(1), size = 40.dp)
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            TikramText(greeting, TikramType.titleLarge, color = c.ink)
            // The place label tries currentPlaceName first, then the active context's title, then
            // the switch-home text. Tapping it calls onSwitchHome.
            GhostButton(
                state.currentPlaceName ?: state.context.active?.title ?: stringResource(R.string.rn_switch_home),
                onSwitchHome,
                Modifier.testTag("home-switch"),
                compact = true,
            )
        }
        // The add-household badge is shown and tappable only when a callback is given.
        if (onAddHousehold != null) HouseholdAddBadge(Modifier.size(40.dp).clickable(onClick = onAddHousehold))
        // The bell is labelled with the hm_home_title string, and it shows a dot when dot is true.
        IconButton(IconName.bell, stringResource(R.string.hm_home_title), onNotifications, showDot = dot)
    }
}

/** A decision owed by the owner: the line, then yes and no. */
@Composable
private fun DecisionCard(line: String, busy: Boolean, yes: String, no: String, onDecide: (Boolean) -> Unit) {
    // The card reports only a Boolean; the caller binds it to the approval's id.
    TikramCard(Modifier.fillMaxWidth()) {
        TikramText(line, TikramType.bodyMedium, color = LocalTikramColors.current.ink)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Yes sends true and no sends false. While busy, both buttons are disabled so a second
            // decision can't be sent mid-request.
            TonalButton(yes, { onDecide(true) }, enabled = !busy)
            GhostButton(no, { onDecide(false) }, enabled = !busy)
        }
    }
}

/** An open request; one awaiting approval offers approve and decline, and decline asks first. */
@Composable
private fun RequestCardView(
    card: RequestCard,
    onOpen: (String) -> Unit,
    onApprove: (String) -> Unit,
    onDecline: (String) -> Unit,
    onConfirmDecline: (String) -> Unit,
    onKeep: () -> Unit,
) {
    val c = LocalTikramColors.current
    // Tapping anywhere on the card opens the request by its id. The card is tagged with that id
    // for tests.
    TikramCard(Modifier.fillMaxWidth().testTag("home-request-${card.id}"), onClick = { onOpen(card.id) }) {
        TikramText(card.title, TikramType.titleMedium, color = c.ink)
        TikramText(card.state, TikramType.bodySmall, color = c.ink2)
        card.summary?.let { TikramText(it, TikramType.bodyMedium, color = c.ink2) }
        // The approval controls appear only when card.approval is set. The price shows only when
        // approvalPrice is non-null.
        if (card.approval) {
            card.approvalPrice?.let { TikramText(it, TikramType.titleMedium, color = c.ink) }
            // declineConfirm chooses the second step. Confirming calls onConfirmDecline and is
            // disabled while busy. Keep calls onKeep without an id, and stays enabled while busy.
            if (card.declineConfirm) {
                TikramText(stringResource(R.string.hm_decline_confirm), TikramType.bodyMedium, color = c.ink)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PrimaryButton(stringResource(R.string.jd_pro_decline), { onConfirmDecline(card.id) }, enabled = !card.approvalBusy)
                    GhostButton(stringResource(R.string.hm_keep), onKeep)
                }
            } else {
                // First step: approve shows its loading state while busy, and decline is disabled.
                // Decline only calls onDecline; the confirmation row appears once
                // card.declineConfirm becomes true.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PrimaryButton(stringResource(R.string.ntf_act_approve), { onApprove(card.id) }, loading = card.approvalBusy)
                    GhostButton(stringResource(R.string.jd_pro_decline), { onDecline(card.id) }, enabled = !card.approvalBusy)
                }
            }
        }
    }
}
