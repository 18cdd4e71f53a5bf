package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.AvatarKind
import om.tikram.app.feature.roles.TechTodayAction
import om.tikram.app.feature.roles.TechTodayScreen
import om.tikram.app.feature.roles.TechTodayUiState
import om.tikram.app.navigation.RoleNav

// ════════════════════════ THE TECHNICIAN ════════════════════════════════════

/** Cancelled-or-gone jobs are filtered out of the technician's day entirely. */
private val GONE_STATES = setOf("cancelled", "canceled", "expired")

private val FINISHED_STATES = setOf("work_done", "completed", "closed")

/**
 * The technician's Today — the day's work. The "now" job is the earliest
 * unfinished live job (or the latest of the day once everything is done);
 * the card beneath is the next job, when there is one.
 *
 * When the live call fails with nothing to show, the job IDs this session
 * knows (the merchant's known jobs and the awarded job) are loaded card by
 * card instead.
 */
@Composable
fun TechTodayRoute(model: FlowModel, nav: RoleNav) {
    val ctx = LocalContext.current
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    val scope = activeListScope(
        session = session,
        active = active,
    )

    // The live call first.
    val todayState by rememberScopedRemote(scope, model.reloadTick) {
        model.backend.pro.today()
    }
    // The merchant name comes from the technician's own profile.
    val meState by rememberScopedLoad(scope, model.reloadTick) {
        model.backend.pro.proMe()
    }

    val todayFailed = todayState as? Remote.Failed
    // Fallback applies only when the call failed and no earlier value survives. A failure with a
    // kept value still shows that value.
    val usedFallback = todayFailed != null && todayState.valueOrNull == null
    val merchantId = model.activeMerchantId()
    // Read the observable ledger ticks so a push or a fresh award recomposes.
    val tick = model.roles.knownJobsTick
    val awardedNow = model.awardedJobId
    val fallbackIds = remember(usedFallback, merchantId, tick, awardedNow) {
        if (!usedFallback) emptyList()
        else (model.roles.jobsFor(merchantId) + listOfNotNull(awardedNow)).distinct()
    }
    val fallbackState by rememberLoad(
        fallbackIds, model.reloadTick,
    ) {
        // The IDs travel with the cards so a result can be checked against the list that asked for
        // it.
        fallbackIds to loadCards(model, fallbackIds)
    }
    // The load may still hold cards from an earlier ID list, so they are used only when the paired
    // IDs match the current list.
    val fallbackCards = fallbackState.valueOrNull
        ?.takeIf { (ids, _) -> ids == fallbackIds }
        ?.second

    val switchRole: () -> Unit = remember(model) { { model.switcherOpen = true } }
    val todayValue = todayState.valueOrNull
    val sourceCards = todayValue?.jobs ?: (fallbackCards?.takeIf { usedFallback })

    val openMe = remember(nav) { { nav.go("rn-me") } }

    // Block states precede everything else — a screen with no list is never
    // built (never a blank card, never an empty button).
    if (sourceCards == null) {
        // Without fallback, a null list means the live call has not answered yet.
        val pending = if (usedFallback) fallbackState else Remote.Loading
        RoleStatus(
            model = model,
            remote = when (pending) {
                is Remote.Failed -> pending
                else -> Remote.Loading
            },
            onMe = openMe,
        )
        return
    }
    // An online failure with no known jobs still shows an empty board. Only offline shows the
    // failure.
    if (sourceCards.isEmpty() && usedFallback && todayFailed != null && isOffline(todayFailed.error)) {
        // The call failed offline AND nothing is known locally — an empty board
        // would be a lie, so show the failure instead.
        RoleStatus(
            model = model,
            remote = todayFailed,
            onMe = openMe,
        )
        return
    }

    // Derivation — only within what exists. Cancelled/expired drop out; the
    // rest order by start time so "now" is the earliest live job.
    val live = sourceCards
        .filter { it.status !in GONE_STATES }
        .sortedBy { parseInstant(it.window?.startAt) ?: Long.MAX_VALUE }
    // Jobs with no parseable start sort after every timed job.
    val unfinished = live.filter { it.status !in FINISHED_STATES }
    val nowCard = unfinished.firstOrNull() ?: live.lastOrNull()
    // There is a next card only when "now" is unfinished. With jobs A (done) and B, C
    // (unfinished), now is B and next is C. With all done, now is the latest job and next is
    // absent.
    val nextCard = if (nowCard != null && unfinished.firstOrNull() == nowCard) {
        unfinished.getOrNull(1)
    } else null

    val userName = firstName(verifiedCurrentName(session)).takeIf { it.isNotBlank() }
    val me = avatarFor(userName).let { if (it == AvatarKind.Company) AvatarKind.Suresh else it }
    val openJob: (String) -> Unit = remember(model, nav) {
        { jobId -> model.roles.techJobId = jobId; nav.go("rn-tech-job") }
    }
    // The photo arrives from its own call.
    val profilePhoto = rememberOwnProfilePhoto(model)

    val state = TechTodayUiState(
        name = userName,
        avatar = me,
        photo = profilePhoto,
        jobCount = live.size,
        company = meState.valueOrNull?.merchantName?.takeIf { it.isNotBlank() }
            ?: active?.displayName?.takeIf { it.isNotBlank() },
        now = nowCard?.let { techJobUi(it, withDoorOpener = true) },
        next = nextCard?.let { techJobUi(it, withDoorOpener = false) },
        action = TechTodayAction.OpenJob,
        busy = model.roles.techBusy,
    )
    // Offline is flagged only when a failed call still has a value on screen.
    TechTodayScreen(
        state = state,
        onOpenNotifications = remember(nav) { { openProNotifications(nav.go) } },
        onOpenJob = openJob,
        onSwitchRole = switchRole,
        onTab = remember(nowCard, openJob, model, nav) {
            { index ->
                when {
                    // Tab 1 jumps straight to the current job. Tab 0 is this screen and does
                    // nothing.
                    index == 1 && nowCard != null -> openJob(nowCard.jobId)
                    index != 0 -> onTechTab(model, nav, index)
                }
            }
        },
        offline = todayFailed != null && todayValue != null,
    )
}
