/*
 * Connects the live-update inbox held by FlowModel to the screen. A lifecycle-bound coroutine
 * follows live events, route changes mark jobs as seen and can raise an ask moment, and pending
 * deep links and banner taps go through LinkOpener. The navigation callbacks and current route are
 * wrapped with rememberUpdatedState, so long-running effects always call the newest ones without
 * restarting. InAppRouter.unlocked gates the banner, link opening and the permission sheet. The
 * notifications-off strip is decided separately by rememberOffStrip and drawn by OffStripFrame
 * above the screen content.
 */
package om.tikram.app.notify

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalStatusInsetTaken
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.Sheet
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramSizes
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset
import om.tikram.app.flow.FlowModel

/** How long a live banner stays before it dismisses itself. */
private const val BANNER_MS = 6_000L

private const val OFF_STRIP_MS = 8_000L

/** Test tag of the notifications-off strip. */
const val OFF_STRIP_TAG = "notifications-off-strip"

/** Routes where the notifications-off strip may show. */
internal val OFF_STRIP_ROUTES: Set<String> = setOf(
    "hm-home", "ak-describe", "mt-invite", "mt-offers", "jb-booked", "jb-tracking", "jb-arrival", "pr-invite",
)

/** Matching routes that also count as having seen the jobs. */
private val MATCHING: Set<String> = setOf(
    "mt-invite", "mt-offers", "mt-offer-detail", "pay-accept",
)

/** The permission sheet is open only for a pending moment, on an unlocked route, when asking is due. */
fun permissionSheetOpen(moment: AskMoment?, routeUnlocked: Boolean, shouldAsk: Boolean): Boolean {
    // A missing moment or a locked route closes the sheet whatever shouldAsk says; for example
    // (LeadsOpened, true, false) gives false and (null, true, true) gives false.
    if (moment == null || !routeUnlocked) return false
    return shouldAsk
}

/**
 * In-app layer for live updates: follows live events while started, marks jobs as seen,
 * opens pending deep links once the route is unlocked, shows the live banner and the
 * notification permission ask.
 */
@Composable
fun BoxScope.LiveUpdatesLayer(
    model: FlowModel,
    route: String?,
    go: (String) -> Unit,
    replace: (String) -> Unit,
    root: (String) -> Unit,
) {
    // The application context keys the remember below, so LiveUpdates.get runs again only if that
    // context changes.
    val ctx = LocalContext.current.applicationContext
    val live = remember(ctx) { LiveUpdates.get(ctx) }
    val inbox = model.live
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // These updated-state holders let the lambdas given to follow and LinkOpener read the latest
    // route and callbacks while the effects keep running.
    val currentRoute by rememberUpdatedState(route)
    val currentGo by rememberUpdatedState(go)
    val currentReplace by rememberUpdatedState(replace)
    // Keyed only on live and lifecycle, so route changes do not restart it; repeatOnLifecycle
    // cancels follow when the lifecycle drops below STARTED and calls it again on the next start.
    LaunchedEffect(live, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Follows live updates while the screen is at least started.
            live.follow(
                model,
                inbox,
                route = { currentRoute },
                replace = { currentReplace(it) },
                go = { currentGo(it) },
            )
        }
    }
    // Runs on every route change. A route counts as seeing the jobs when routeRank is zero or
    // more, or when it is in MATCHING, as "pay-accept" is. The ask moment is only set when none is
    // pending, so an existing RoundStarted moment is not replaced.
    LaunchedEffect(route) {
        if (route != null && (FlowModel.routeRank(route) >= 0 || route in MATCHING)) inbox.jobsSeen()
        // Arriving on the pro invite screen is the moment to ask for notifications, once.
        if (route == "pr-invite" && inbox.askMoment == null) inbox.askMoment = AskMoment.LeadsOpened
    }

    // A pending deep link is opened once the route is unlocked; the session state is a key so
    // the check runs again after a session change.
    val pending = inbox.pendingLink
    // The session state is collected only so it can key the effect below.
    val auth by model.backend.session.state.collectAsStateWithLifecycle()
    LaunchedEffect(pending, route, auth) {
        if (pending != null && InAppRouter.unlocked(route)) {
            // consumePendingLink may give null, and then nothing is opened.
            live.consumePendingLink(pending, route)?.let { link ->
                LinkOpener.open(model, link, currentGo, root, currentRoute, currentReplace)
            }
        }
    }

    // While the route is locked the banner stays in the inbox but is not drawn.
    val banner = inbox.banner
    if (banner != null && InAppRouter.unlocked(route)) {
        // Its dismiss timer below is also left out of composition while the route is locked, so it
        // is cancelled, and on return to an unlocked route the banner gets the full BANNER_MS
        // again.
        LiveBanner(
            state = banner,
            modifier = Modifier.align(Alignment.TopCenter),
            onOpen = { LinkOpener.open(model, banner.link, currentGo, root, currentRoute, currentReplace) },
            onClose = { inbox.dismissBanner(banner.id) },
        )
        // Keyed on the banner id so every new banner gets its full time.
        LaunchedEffect(banner.id) { delay(BANNER_MS); inbox.dismissBanner(banner.id) }
    }
    // Composed last in the box, so the permission sheet's scrim is drawn over the banner.
    NotificationsAsk(model, route)
}

/** Whether the notifications-off strip shows on [route]; marks the day it was shown. */
@Composable
fun rememberOffStrip(model: FlowModel, route: String?): MutableState<Boolean> {
    val app = LocalContext.current.applicationContext
    val live = remember(app) { LiveUpdates.get(app) }
    // Collecting work makes a change of work.active recompose this and restart the clock's check
    // through the key in rememberOffStripShown.
    val work by live.work.collectAsStateWithLifecycle()
    // When the strip is due, the day is marked before true is returned, so the stored day already
    // reflects this showing once the strip appears.
    return rememberOffStripShown(route, work.active) {
        val due = PermissionAsk.offStripDue(
            PermissionAsk.lastOffStripDay(app),
            PermissionAsk.today(),
            work.active,
            live.notificationsEnabled(),
        )
        if (due) PermissionAsk.markOffStrip(app)
        due
    }
}

/**
 * The clock is remembered per coroutine scope, so it and its shown state persist across
 * recompositions. onScreen is called again whenever route or active changes, and dueNow is read
 * through updated state so the newest lambda is the one called.
 */
@Composable
fun rememberOffStripShown(route: String?, active: Boolean, dueNow: () -> Boolean): MutableState<Boolean> {
    val scope = rememberCoroutineScope()
    val clock = remember(scope) { OffStripClock(scope) }
    val due by rememberUpdatedState(dueNow)
    LaunchedEffect(route, active) {
        clock.onScreen(route) { due() }
    }
    return clock.shown
}

/** Puts the notifications-off strip above [content] when [shown]. */
@Composable
fun OffStripFrame(shown: Boolean, onTurnOn: () -> Unit, content: @Composable () -> Unit) {
    // The strip sits above the content in a column, and the content box takes weight 1, so it
    // fills whatever height the strip leaves.
    Column(Modifier.fillMaxSize()) {
        if (shown) OffStrip(onTurnOn)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The strip already takes the status bar inset when it shows.
            CompositionLocalProvider(LocalStatusInsetTaken provides shown) {
                content()
            }
        }
    }
}

/** Start inset that keeps an overlay clear of the back control. */
fun Modifier.liveOverlayBackClearance(): Modifier =
    padding(start = 20.dp + TikramSizes.touchMin - 12.dp)

/**
 * The 12.dp start padding here and the -12.dp in the back clearance cancel, so the overlay's start
 * edge ends 20.dp plus TikramSizes.touchMin from the status-bar-padded edge.
 */
fun Modifier.liveOverlayPlacement(): Modifier =
    statusBarsPadding()
        .padding(start = 12.dp, top = 8.dp, end = 12.dp)
        .liveOverlayBackClearance()
        .fillMaxWidth()

/**
 * Banner-like strip that turns the whole pill into one tap target calling onTurnOn.
 */
@Composable
private fun OffStrip(onTurnOn: () -> Unit) {
    val colors = LocalTikramColors.current
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters: the surface fill and status bar padding come first, then the inner
    // padding, so the ember pill, its click area and the polite live region cover only the inset
    // pill and not the status bar area.
    Row(
        Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .padding(top = statusBarInset())
            .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 4.dp)
            .testTag(OFF_STRIP_TAG)
            .background(colors.emberContainer, shape)
            .clickable(onClick = onTurnOn)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TikramIcon(IconName.bell, colors.onEmberContainer, 18.dp)
        // The message takes the remaining width, so the turn-on label keeps its full size and the
        // message is ellipsized after two lines instead.
        TikramText(
            stringResource(R.string.ntf_off_strip),
            TikramType.bodySmall,
            Modifier.weight(1f),
            colors.onEmberContainer,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        TikramText(
            stringResource(R.string.ntf_off_turn_on),
            TikramType.labelLarge,
            color = colors.onEmberContainer,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Top banner for one live update; a tap opens its link, the close button dismisses it. */
@Composable
private fun LiveBanner(state: BannerState, modifier: Modifier, onOpen: () -> Unit, onClose: () -> Unit) {
    // Title, body and action come from the banner's copy resolved against the current resources; a
    // missing action falls back to the ntf_act_open string.
    val colors = LocalTikramColors.current
    val res = LocalContext.current.resources
    val title = state.copy.title.resolve(res)
    val body = state.copy.body.resolve(res)
    val go = state.copy.action?.resolve(res) ?: stringResource(R.string.ntf_act_open)
    // The channel picks the icon and its tile colours; "payouts", "done" and "money" share the
    // check style, and any channel not listed gets the briefcase on the primary container.
    val (icon, tile, tint) = when (state.copy.channel) {
        "approvals" -> Triple(IconName.warning, colors.honey, colors.onHoney)
        "messages" -> Triple(IconName.chat, colors.primaryContainer, colors.onPrimaryContainer)
        "payouts", "done", "money" -> Triple(IconName.check, colors.successContainer, colors.onSuccessContainer)
        "jobs", "leads" -> Triple(IconName.bell, colors.emberContainer, colors.onEmberContainer)
        else -> Triple(IconName.briefcase, colors.primaryContainer, colors.onPrimaryContainer)
    }
    val shape = RoundedCornerShape(18.dp)
    // Placement comes before the shadow and background, so both are drawn inside the status bar
    // and back-control insets; the whole card opens the link on tap.
    Row(
        modifier
            .liveOverlayPlacement()
            .shadow(12.dp, shape, ambientColor = colors.scrim, spotColor = colors.scrim)
            .background(colors.card, shape)
            .clickable(onClick = onOpen)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(40.dp).background(tile, CircleShape),
            contentAlignment = Alignment.Center,
        ) { TikramIcon(icon, tint, 20.dp) }
        Column(Modifier.weight(1f)) {
            TikramText(
                title,
                TikramType.titleSmall,
                color = colors.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            TikramText(
                body,
                TikramType.bodySmall,
                color = colors.ink2,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            TikramText(
                go,
                TikramType.labelLarge,
                Modifier.padding(top = 2.dp),
                colors.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The close button only dismisses this banner by its id, through onClose.
        IconButton(
            IconName.close,
            stringResource(R.string.sh_control_close),
            onClose,
            tint = colors.ink2,
            size = 18.dp,
        )
    }
}

/**
 * Sheet that explains notifications before the system permission prompt. It opens for a
 * pending ask moment on an unlocked route when [PermissionAsk.shouldAsk] says so; "later"
 * marks the ask as done, the main button marks it and launches the system request.
 */
@Composable
private fun BoxScope.NotificationsAsk(model: FlowModel, route: String?) {
    // Shows the ask sheet. Whether it is open is decided in an effect, and the composition also
    // checks the moment and route on each pass.
    val ctx = LocalContext.current.applicationContext
    val inbox = model.live
    val moment = inbox.askMoment
    // Not keyed on the moment; the effect below resets it on every change of moment or route.
    var open by remember { mutableStateOf(false) }
    // The answer is ignored: granted or refused, the moment is cleared and LiveUpdates is started
    // with this reason.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
        inbox.askMoment = null
        LiveUpdates.start(ctx, "notifications permission answered")
    }
    // On a locked route the sheet only closes and the moment stays pending, so the ask waits until
    // an unlocked route comes.
    LaunchedEffect(moment, route) {
        if (moment != null && InAppRouter.unlocked(route)) {
            val granted = PermissionAsk.granted(ctx)
            open = permissionSheetOpen(
                moment, routeUnlocked = true,
                shouldAsk = PermissionAsk.shouldAsk(
                    Build.VERSION.SDK_INT, granted, PermissionAsk.askedBefore(ctx), moment,
                ),
            )
            // A moment that should not be asked is spent right away.
            if (!open) {
                open = false
                // Clearing the moment means the route-change effect in LiveUpdatesLayer may set
                // LeadsOpened again on a later visit to "pr-invite".
                inbox.askMoment = null
            }
        } else {
            open = false
        }
    }
    // open is passed as shouldAsk, so showing needs a pending moment, an unlocked route at this
    // composition and the effect's decision; a route that becomes locked hides the sheet at once,
    // before the effect runs.
    if (moment == null || !permissionSheetOpen(moment, InAppRouter.unlocked(route), open)) return
    val colors = LocalTikramColors.current
    // Only LeadsOpened counts as demand, and it picks the pro title, the pro list of kinds and the
    // pro "later" label.
    val demand = moment is AskMoment.LeadsOpened
    // The when covers both moments; RoundStarted passes invitedCount both as the plural quantity
    // and as the format argument, so 3 invited picks the "other" form with 3 filled in.
    val subtitle = when (moment) {
        is AskMoment.RoundStarted -> pluralStringResource(
            R.plurals.ntf_ask_sub_n, moment.invitedCount, moment.invitedCount,
        )
        AskMoment.LeadsOpened -> stringResource(R.string.ntf_ask_sub_pro)
    }
    val kinds = if (demand)
        listOf(
            R.string.ntf_ask_pro_k1 to R.string.ntf_ask_pro_k1s,
            R.string.ntf_ask_pro_k2 to R.string.ntf_ask_pro_k2s,
            R.string.ntf_ask_pro_k3 to R.string.ntf_ask_pro_k3s,
        )
    else
        listOf(
            R.string.ntf_ask_k1 to R.string.ntf_ask_k1s,
            R.string.ntf_ask_k2 to R.string.ntf_ask_k2s,
            R.string.ntf_ask_k3 to R.string.ntf_ask_k3s,
        )
    // Marks the ask as made and clears the moment, so the effect keeps the sheet closed after
    // "later".
    val later: () -> Unit = {
        open = false
        PermissionAsk.markAsked(ctx); inbox.askMoment = null
    }
    // While the sheet is open, back acts as "later" instead of leaving the screen.
    BackHandler(open) { later() }
    // A tap on the scrim counts as "later". The disabled clickable on the sheet takes taps on the
    // sheet itself so they do not reach the scrim.
    Box(
        Modifier.fillMaxSize().background(colors.scrim)
            .clickable(onClick = later).statusBarsPadding(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Sheet(
            Modifier.clickable(enabled = false) {},
            showHandle = false,
        ) {
            // With weight and fill = false the explanation scrolls when it is taller than the
            // space, while the two buttons below stay visible.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            ) {
                TikramText(
                    stringResource(if (demand) R.string.ntf_ask_title_pro else R.string.ntf_ask_title),
                    TikramType.titleMedium,
                    color = colors.ink,
                )
                Spacer(Modifier.height(4.dp))
                BodyText(subtitle, muted = true)
                Spacer(Modifier.height(12.dp))
                kinds.forEach { (title, sub) ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Box(
                            Modifier.size(36.dp).background(colors.primaryContainer, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) { TikramIcon(IconName.bell, colors.onPrimaryContainer, 18.dp) }
                        Column(Modifier.weight(1f)) {
                            TikramText(stringResource(title), TikramType.titleSmall, color = colors.ink)
                            TikramText(stringResource(sub), TikramType.bodySmall, color = colors.ink2)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                BodyText(stringResource(R.string.ntf_ask_never), muted = true)
            }
            Spacer(Modifier.height(16.dp))
            // The ask is marked before the system request is launched. The moment is cleared only
            // in the launcher's result callback.
            PrimaryButton(
                text = stringResource(R.string.ntf_ask_on),
                onClick = {
                    open = false
                    PermissionAsk.markAsked(ctx)
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
                iconStart = IconName.bell,
            )
            GhostButton(
                stringResource(if (demand) R.string.ntf_ask_later_pro else R.string.ntf_ask_later),
                later,
                Modifier.fillMaxWidth(),
            )
        }
    }
}
