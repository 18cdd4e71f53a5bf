/*
 * Shows one pro invitation: it loads the active context's invitation list, separately loads the
 * pro's own profile, picks a lead, and maps it into ProInviteUiState for ProInviteScreen. The list
 * load is keyed on the list scope and model.reloadTick. The profile load is keyed on an invite
 * scope, which exists only when there is a user id and a listed merchant context with a merchant
 * id. Each profile result is stored as a receipt tagged with its scope and tick. While the list is
 * missing, or the chosen invitation is absent, a state screen is shown instead.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import om.tikram.app.R
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.model.RejectInvitationIn
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.StateKind
import om.tikram.app.design.formatOmr
import om.tikram.app.design.richStringResource
import om.tikram.app.feature.pro.LeadPhoto
import om.tikram.app.feature.pro.ProInviteScreen
import om.tikram.app.feature.pro.ProInviteUiState
import om.tikram.app.feature.pro.SameVisitLeadUi
import om.tikram.app.feature.roles.LeadStateScreen
import om.tikram.app.feature.roles.ProMeStatusScope

/**
 * An invitation to quote a job.
 */
@Composable
fun ProInviteRoute(model: FlowModel, go: (String) -> Unit, replace: (String) -> Unit) {
    val sessionState by model.backend.session.state.collectAsStateWithLifecycle()
    val activeState by model.backend.contexts.active.collectAsStateWithLifecycle()
    val contextsState by model.backend.contexts.contexts.collectAsStateWithLifecycle()
    val listScope = activeListScope(sessionState, activeState)
    val leadsVersion = model.reloadTick
    // leadsState is remembered against listScope and leadsVersion, so a change in either gives a
    // new invitations() load.
    val leadsState by rememberScopedRemote(listScope, leadsVersion) { model.backend.pro.invitations() }
    val userId = currentVerifiedBusinessHoursUser(sessionState)
    val inviteContext = activeState?.takeIf { isListedProMerchantContext(it, contextsState) }
    // The scope is null when the user id or listed context is missing, or the context has no
    // merchantId; then the profile effect returns at once.
    val inviteScope = if (userId != null && inviteContext != null) {
        val merchantId = inviteContext.merchantId
        if (merchantId != null) {
            ProMeStatusScope(
                verifiedUserId = userId,
                authGeneration = sessionState.authGeneration,
                contextKey = inviteContext.key,
                merchantId = merchantId,
                role = inviteContext.role,
                selectionVersion = model.backend.contexts.selectionVersion,
            )
        } else null
    } else null
    // Keyed like the LaunchedEffect below, so a new scope or tick starts from null instead of
    // holding a receipt from the previous one.
    var inviteMeReceipt by remember(inviteScope, leadsVersion) { mutableStateOf<ProMeReceipt?>(null) }
    LaunchedEffect(inviteScope, leadsVersion) {
        inviteMeReceipt = null
        val scope = inviteScope ?: return@LaunchedEffect
        // The tick is captured at launch so the callback can tell whether a reload happened while
        // the request was in flight.
        val loadReloadTick = model.reloadTick
        // The proMe call runs inside withRequestContext with the invite scope's context key.
        loadWithRetry(
            Remote.Loading,
            4,
            0L,
            { delay(it) },
            { model.backend.ask.withRequestContext(scope.contextKey) { model.backend.pro.proMe() } },
        ) { result ->
            // Drop results that arrive after the scope or reload tick has moved on.
            if (!model.currentInviteScope(scope) || model.reloadTick != loadReloadTick) return@loadWithRetry
            // Only a Ready result yields a receipt; any other result sets the receipt back to
            // null.
            inviteMeReceipt = (result as? Remote.Ready<ProMe>)?.value?.let {
                ProMeReceipt(scope, loadReloadTick, it)
            }
        }
    }
    val meReceipt = inviteMeReceipt
    // A scope that the model no longer reports as current is passed on as null.
    val observedInviteScope = inviteScope?.takeIf { model.currentInviteScope(it) }
    // freshInviteProMe gets the receipt, the still-current scope and the present tick, and decides
    // whether the stored profile applies.
    val me = freshInviteProMe(meReceipt, observedInviteScope, model.reloadTick)
    val selectedId = model.invitationId
    val leads = leadsState.valueOrNull
    // With an invitationId set, only an exact match is used; otherwise pickLead chooses one from
    // the list.
    val lead = leads?.let { list ->
        if (selectedId != null) list.firstOrNull { it.invitationId == selectedId }
        else pickLead(model, list)
    }
    // The leads list replaces this route instead of being pushed on top of it.
    val openLeads = { replace("rn-pro-leads") }
    ProInviteBack(model.switcherOpen, toList = openLeads)

    // With no list value, a Failed state maps to Offline or Error through isOffline; every other
    // state shows Loading.
    if (leads == null) {
        val failure = leadsState as? Remote.Failed
        val kind = when {
            failure == null -> StateKind.Loading
            isOffline(failure.error) -> StateKind.Offline
            else -> StateKind.Error
        }
        LeadStateScreen(
            kind = kind,
            onBack = openLeads,
            onBell = { openProNotifications(go) },
            onRetry = { model.retry() },
            onSwitchRole = { model.switcherOpen = true },
        )
        return
    }
    if (lead == null) {
        // The chosen invitation is no longer in the list: show the "gone" state.
        LeadStateScreen(
            kind = StateKind.Empty,
            onBack = openLeads,
            onBell = { openProNotifications(go) },
            onRetry = null,
            onSwitchRole = { model.switcherOpen = true },
            title = stringResource(R.string.rl_gone_title),
            body = stringResource(R.string.rl_gone_body),
        )
        return
    }
    // The elapsed clock is only reached once a lead exists, because the earlier branches return
    // first.
    val elapsed by rememberElapsedClock()
    val hypothesis = proInviteDiagnosis(lead.hypotheses)
    // An own offer or a post-answer status means a bid was already sent.
    val priorOwnBid = lead.ownOffer != null ||
        (lead.status ?: "") in setOf("accepted", "quoted", "awarded", "revealed", "not_selected", "expired")
    val activeRole = activeState?.role
    val canAnswerLead = proLeadCanAnswer(lead, activeRole)
    // A null message means the lead can still be answered; any unknown or null answerState gets
    // the generic unavailable text.
    val answerUnavailable = when (lead.answerState) {
        "open" -> null
        "missed" -> stringResource(R.string.pri_answer_missed)
        "late" -> stringResource(R.string.pri_answer_late)
        "closed" -> stringResource(R.string.pri_answer_closed)
        "answered" -> when {
            // A recorded reject reason takes precedence over a sent bid when both are present.
            lead.rejectReason != null -> stringResource(R.string.pri_answer_declined)
            priorOwnBid -> stringResource(R.string.pri_answer_bid_sent)
            else -> stringResource(R.string.pri_answer_done)
        }
        else -> stringResource(R.string.pri_answer_unavailable)
    }
    // Any role outside these three gets no busy-decline text.
    val busyScope = when (activeRole) {
        "dispatcher", "owner" -> stringResource(R.string.pri_decline_busy_company)
        "technician" -> stringResource(R.string.pri_decline_busy_technician)
        else -> null
    }
    // The pause preview is computed against the current wall-clock time on each recomposition.
    val activePauseUntil = noCapacityPausePreview(me, inviteContext?.merchantId, activeRole, System.currentTimeMillis())
    val ownPrice = leadOffersOwnPrice(lead.mode, lead.priceBaisa)
    // Price shows the own offer after a bid and the list price otherwise; a null price stays null,
    // and a null countdown shows a dash.
    val uiIn = ProInviteUiState(
        merchantOf(me, activeState, verifiedCurrentName(sessionState)).copy(photo = rememberOwnProfilePhoto(model)),
        (if (priorOwnBid) leadOwnOfferPriceBaisa(lead) else leadListPriceBaisa(lead))?.let { formatOmr(it) },
        leadSecondsLeft(lead, elapsed)?.let { countdownLabel(it) } ?: "\u2014",
        proInviteTitle(lead.title, lead.summary) ?: stringResource(R.string.pri_service_request),
        hypothesis?.let { richStringResource(R.string.pri_dx, it.label, it.confidencePercent) },
        proInviteSummary(lead.summary).joinToString(" \u00b7 "),
        // Photo addresses are not passed on; each non-blank photo gets the scrubbed label.
        lead.photos.filter { it.isNotBlank() }.mapIndexed { index, _ ->
            LeadPhoto(stringResource(R.string.pri_scrubbed), index == 1)
        },
        proInviteAnswers(lead.facts),
        listOf(
            stringResource(R.string.pri_hid1) to stringResource(R.string.pri_hid1S),
            stringResource(R.string.pri_hid2) to stringResource(R.string.pri_hid2S),
            stringResource(R.string.pri_hid3) to stringResource(R.string.pri_hid3S),
        ),
        false,
        canAnswerLead,
        canAnswerLead,
        ownPrice,
        false,
        lead.transcripts,
        urgentProBrief(lead.jobType, lead.hazard, lead.danger),
        answerUnavailable,
        busyScope,
        activePauseUntil?.let {
            // Technicians get the technician wording; every other role, including null, gets the
            // company wording.
            stringResource(
                if (activeRole == "technician") R.string.pri_decline_busy_technician_until
                else R.string.pri_decline_busy_company_until,
                muscatDayTime(it, model.language),
            )
        },
        model.isRejectingInvitation(lead.invitationId),
        model.declineErrorFor(lead.invitationId)?.let { stringResource(it) },
        lead.invitationId,
        proJobSummary(lead.proSummary),
        sameVisitLeadRows(lead.sameVisit, model.language).map { visit ->
            SameVisitLeadUi(visit.id, visit.what.orEmpty(), visit.benefit)
        },
    )
    ProInviteScreen(
        state = uiIn,
        onOpenNotifications = { openProNotifications(go) },
        onPrice = {
            if (priorOwnBid) model.notice = Notice(R.string.mf_toast_sent)
            else {
                // The offer is started for this invitation and proSlot reset to 0 before moving to
                // pr-accept.
                model.beginOffer(lead.invitationId)
                model.proSlot = 0
                go("pr-accept")
            }
        },
        onDecline = { reasonKey, note, onDeclined ->
            model.rejectInvitation(lead, RejectInvitationIn(reasonKey, note), onDeclined)
        },
        onBack = openLeads,
    )
}
