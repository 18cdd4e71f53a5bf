/*
 * Builds the home screen for one FlowModel. It collects the session, the contexts and the active
 * context as lifecycle-aware state, then loads the household, categories and active jobs; the
 * household and jobs follow the active list scope. From these it derives the request cards, tiles,
 * place header and approval lists, packs them into a HomeUiState, and wires HomeScreen's callbacks
 * to model actions that navigate through go and root. Several side effects run alongside: noticing
 * a held PIN reset, clearing the decline confirmation, polling approvals for owners, and composing
 * JobFollower and ReleaseWatcher.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import om.tikram.app.R
import om.tikram.app.design.NavTab
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.ask.ProblemTree
import om.tikram.app.feature.home.HomeScreen
import om.tikram.app.feature.home.HomeUiState
import om.tikram.app.feature.home.PinResetApprovalUi
import om.tikram.app.feature.home.RequestCard
import om.tikram.app.feature.home.StaffPhoneApprovalUi
import om.tikram.app.feature.home.homeBaytiCardShown
import om.tikram.app.feature.home.homeBellShown
import om.tikram.app.feature.home.homeCardSummary
import om.tikram.app.feature.onboarding.PinResetStep
import om.tikram.app.feature.places.currentPlaceForHomeHeader
import om.tikram.app.feature.places.savedPlaceDisplayName

/**
 * go takes route names such as "by-home" or "rn-household", while root is only passed on to
 * openTab and selectContext.
 */
@Composable
fun HomeRoute(model: FlowModel, go: (String) -> Unit, root: (String) -> Unit) {
    // The caller's own profile photo for the home header.
    val ownPhoto = rememberOwnProfilePhoto(model)
    // These three flows are collected only while the lifecycle is at least STARTED, and each new
    // value recomposes the route.
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val contexts by model.backend.contexts.contexts.collectAsStateWithLifecycle()
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    // Re-notices a held PIN reset whenever its id on the session changes.
    LaunchedEffect(session.me?.pinResetAlert?.resetId) {
        // The effect is keyed on the reset id, not on the whole alert, so other changes to the
        // alert under the same id do not notice it again.
        model.noticeHeldReset(session.me?.pinResetAlert)
    }
    // The request list follows the active context.
    val listScope = activeListScope(session, active)
    // The household reloads when either the list scope or model.reloadTick changes.
    val household by rememberScopedLoad(listScope, model.reloadTick) {
        model.backend.home.household()
    }
    val categories by rememberLoad(model.reloadTick) { model.backend.home.categories() }
    // The jobs are keyed only on the list scope, so a reloadTick bump alone does not reload them.
    val requests by rememberScopedRemote(listScope) { model.backend.home.activeJobs() }
    val context = LocalContext.current
    // A single confirmation object is kept for this composition, and each card compares its job id
    // against it.
    val decline = remember { DeclineConfirmation() }
    // Clears any pending decline when the route leaves composition, so a stale confirmation is not
    // shown on return.
    DisposableEffect(decline) {
        onDispose { decline.clear() }
    }
    // The taxonomy tree, parsed once from assets; it resolves the home tiles.
    val tree = remember {
        // With no remember keys, the asset is read and parsed once per composition instance; use
        // closes the reader, and a missing or malformed asset throws here.
        ProblemTree.parse(
            context.assets.open("taxonomy.json").bufferedReader().use { it.readText() }
        )
    }
    // Only open requests are listed.
    val rawRequests = requests.valueOrNull.orEmpty()
    // While the jobs are loading or have failed, valueOrNull is null and the list is empty, so no
    // cards show.
    val open = openRequests(rawRequests)
    val (reloading, reload) = rememberRequestRefresh()
    val cards = open.map { job ->
        key(job.id) {
            // A blank title falls back to the reference: title "  " with reference "R-1" gives
            // "R-1", and if both are missing the title is empty.
            val title = job.title?.takeIf { it.isNotBlank() } ?: job.reference.orEmpty()
            val awaitingApproval = showRequestApproval(job.actions)
            // The amount shows only while the request awaits approval.
            val approvalAmount = if (awaitingApproval) {
                // A null amount, for example when prices are hidden for this household, leaves the
                // card with approval shown but no price.
                approvalBaisa(job, model.currentHouseholdAccess().showPrices)?.let { formatOmr(it) }
            } else null
            RequestCard(
                id = job.id,
                title = title,
                state = requestLine(model, job),
                category = jobCategory(job),
                summary = homeCardSummary(title, job.brief),
                approval = awaitingApproval,
                approvalPrice = approvalAmount,
                approvalBusy = model.roles.approvalJobId == job.id,
                declineConfirm = decline.jobId == job.id
            )
        }
    }
    // The same name feeds both the greeting and contextState.
    val greeting = verifiedCurrentName(session)
    // The place header uses the household only when it belongs to the active customer context.
    val label = household.valueOrNull?.takeIf {
        // For example, an active customer context with householdId "h1" and a loaded household
        // "h2" gives no homes, so the header gets an empty list.
        active?.kind == "customer" && it.id == active?.householdId
    }?.homes.orEmpty().let(::currentPlaceForHomeHeader)
    val rawSwitchHomeLabel = stringResource(R.string.rn_switch_home)
    val tiles = homeTiles(
        categories.valueOrNull,
        tree.realCategoryCount(),
        tree.categoryForTile("handy") != null,
    )
    var baytiOpen by rememberSaveable { mutableStateOf(false) }
    // The card is built only when homeBaytiCardShown() allows it, otherwise it is null.
    val card = if (homeBaytiCardShown()) baytiCard(household.valueOrNull, model.language) else null
    // The first nine arguments are positional and must keep HomeUiState's parameter order.
    val state = HomeUiState(
        greeting,
        tiles,
        card,
        cards,
        open.isNotEmpty(),
        model.live.unseen > 0,
        model.live.jobsBadge,
        contextState(model, contexts, active, greeting),
        false,
        dayPart = rememberDayPart(),
        pinResetLimited = if (model.pinResetGate.coolingOffUntilEpochMs != null) {
            // The strip shows whenever a cooling-off time is set, whatever its value.
            stringResource(R.string.pinreset_strip)
        } else null,
        pinResetAlert = model.pinResetGate.step == PinResetStep.Alert,
        pinResetApprovals = model.pinResetApprovals.map { approval ->
            PinResetApprovalUi(
                id = approval.id,
                line = stringResource(
                    R.string.pinreset_owner_card_line,
                    approval.name?.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.pinreset_owner_card_someone),
                    approval.deviceModel?.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.pinreset_owner_card_phone),
                ),
                busy = model.pinResetApprovalBusy == approval.id,
            )
        },
        staffPhoneApprovals = model.staffPhoneApprovals.map { approval ->
            StaffPhoneApprovalUi(
                id = approval.id,
                line = stringResource(R.string.staff_phone_card, approval.name),
                busy = model.staffPhoneApprovalBusy == approval.id,
            )
        },
        ownProfilePhoto = ownPhoto,
        currentPlaceName = label?.let { savedPlaceDisplayName(it, rawSwitchHomeLabel) },
        currentPlaceIsBusiness = label?.kind == "business",
    )
    // Both a customer context and the Owner role are required, so staff or business contexts never
    // poll.
    val ownsHousehold = active?.kind == "customer" && model.activeHouseholdRole() == HouseholdRole.Owner
    // Household owners poll pending approvals every 10 seconds.
    LaunchedEffect(ownsHousehold, active?.key) {
        if (!ownsHousehold) return@LaunchedEffect
        while (true) {
            model.refreshPinResetApprovals()
            model.refreshStaffPhoneApprovals()
            // The refreshes run in turn before the delay, so each cycle takes 10,000 ms plus the
            // time both refreshes take.
            delay(10_000L)
        }
    }
    // Every navigating callback goes through go, or through root via the model, so HomeScreen
    // itself holds no routes.
    HomeScreen(
        state,
        onWhatsUp = { model.openAskFromHome(go, false, false) },
        onSearchMyServices = { model.openAskFromHome(go, true, true) },
        onSeeServiceHistory = {
            model.live.jobsSeen()
            go("by-home")
        },
        onTile = { key -> openHomeTile(model, go, key, tree) },
        onAllServices = { openAllServices(model, go, tree) },
        onServiceHistory = { go("by-home") },
        onJobClick = { openRequest(model, open, it, go) },
        onNotifications = {
            model.live.jobsSeen()
            model.openTab(NavTab.Jobs, go, root)
        },
        onSwitchHome = { model.switcherOpen = true },
        onPlace = { model.selectContext(it, root) },
        onAddPlace = { model.addRole(go) },
        onDismissSwitcher = { model.switcherOpen = false },
        onTab = { tab ->
            // Opening the Jobs tab clears its badge.
            if (tab == NavTab.Jobs) model.live.jobsSeen()
            model.openTab(tab, go, root)
        },
        mic = rememberMicUi(model),
        onCloseBaytiCard = { baytiOpen = false },
        showNotificationDot = homeBellShown(model.live.latest != null),
        loading = reloading,
        onRefresh = reload,
        // Only where the active role may add a household entry.
        onAddHousehold = if (
            canAddHouseholdEntry(active?.kind, model.activeHouseholdRole())
        ) { { go("rn-household") } } else null,
        onApprove = { id -> model.decideRequestApproval(id, true, go, decline) },
        onDecline = { id -> model.askDeclineRequest(id, decline) },
        onConfirmDecline = { id -> model.confirmDeclineRequest(id, decline, go) },
        onKeepRequest = { model.keepRequest(decline) },
        onDismissPinResetAlert = { model.acknowledgePinReset() },
        onRestartPinReset = {
            model.openPinResetLock()
            go("ob-07b-pin-reset")
        },
        onPinResetDecision = { id, approve -> model.decidePinResetApproval(id, approve) },
        onStaffPhoneDecision = { id, allow -> model.decideStaffPhone(id, allow) },
    )
    // Follows the job the model is set to open.
    model.jobId?.let { openedJob -> JobFollower(model, "hm-home", openedJob, go) }
    // Watches the held intent while a release is awaited.
    val pending = model.intentId
    // The watcher runs only while both conditions hold, and it leaves composition as soon as
    // either one clears.
    if (model.awaitingRelease && pending != null) {
        ReleaseWatcher(model, pending, go)
    }
}
