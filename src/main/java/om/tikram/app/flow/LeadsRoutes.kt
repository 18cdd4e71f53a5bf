/*
 * Builds the pro leads screen by turning session, merchant context and backend reads into one
 * ProLeadsUiState and a set of callbacks for ProLeadsScreen. ProLeadsRoute captures the active
 * listed pro merchant context as a ProMeStatusScope. Keyed effects then load the merchant profile,
 * business hours, capabilities and coverage, and each result is written only while
 * isCurrentProMeScope or a matching check still accepts that snapshot. The route also loads
 * invitations and splits them into New, Sent and Won. It watches each won job's card and opens the
 * award screen for an unseen unassigned win. The helpers below map job statuses to WonStage and
 * routes, and format lead rows.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.JobRef
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.MerchantCapabilities
import om.tikram.app.data.model.MerchantHours
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.model.RepeatOffer
import om.tikram.app.data.model.projectMerchantHours
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.AvatarKind
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.roles.BusinessCapabilitiesSetup
import om.tikram.app.feature.roles.BusinessCoverageSetup
import om.tikram.app.feature.roles.BusinessHoursSetup
import om.tikram.app.feature.roles.BusinessSetupChecklistState
import om.tikram.app.feature.roles.LeadsBody
import om.tikram.app.feature.roles.LeadsHeaderUi
import om.tikram.app.feature.roles.NewLeadUi
import om.tikram.app.feature.roles.ProLeadsScreen
import om.tikram.app.feature.roles.ProLeadsUiState
import om.tikram.app.feature.roles.ProMeStatusScope
import om.tikram.app.feature.roles.SentLeadUi
import om.tikram.app.feature.roles.WonJobUi
import om.tikram.app.feature.roles.WonStage
import om.tikram.app.feature.roles.ltr
import om.tikram.app.feature.roles.proBusinessStatusFromProMe
import om.tikram.app.navigation.RoleNav
import java.util.Locale

// A clock time or time range; each match is wrapped left-to-right inside a label.
private val TIME_RUN = Regex("\\d{1,2}:\\d{2}(?:\\s*[\u2013-]\\s*\\d{1,2}:\\d{2})?")

/**
 * Each async load below writes its result only after re-checking the live session and context
 * against a captured snapshot. A switch of account, generation or merchant during a request
 * therefore leaves the result unused.
 */
@Composable
fun ProLeadsRoute(model: FlowModel, nav: RoleNav) {
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    val contexts by model.backend.contexts.contexts.collectAsStateWithLifecycle()
    // This value is read directly, unlike the three collected flows above. It is captured into the
    // scope and re-read by every currency check, so a changed selection makes an in-flight result
    // stale.
    val selectionVersion = model.backend.contexts.selectionVersion
    val hoursVerifiedUserId = currentVerifiedBusinessHoursUser(session)
    // This is the active context only when isListedProMerchantContext accepts it against the
    // listed contexts. Otherwise it is null, and every merchant-scoped load and setup step below
    // stays idle.
    val hoursContext = active?.takeIf {
        isListedProMerchantContext(it, contexts)
    }
    val localReloadTick = LocalReloadTick.current
    val proMeContextKey = hoursContext?.key
    val proMeMerchantId = hoursContext?.merchantId
    val proMeAuthGeneration = session.authGeneration
    // Reading needs a verified user and a listed merchant context. Editing also needs the context
    // to pass isListedProOwnerContext.
    val hoursReadEligible = hoursVerifiedUserId != null && hoursContext != null
    val hoursEditable = hoursReadEligible && hoursContext != null &&
        isListedProOwnerContext(hoursContext, contexts)
    // The scope exists only when every field is present. For example, a signed-in user with no
    // verified id gets a null scope, so the profile, capabilities and coverage effects return at
    // once.
    val proMeRequestScope = if (hoursReadEligible && hoursVerifiedUserId != null && proMeContextKey != null &&
        proMeMerchantId != null && hoursContext != null
    ) {
        ProMeStatusScope(
            verifiedUserId = hoursVerifiedUserId,
            authGeneration = proMeAuthGeneration,
            contextKey = proMeContextKey,
            merchantId = proMeMerchantId,
            role = hoursContext.role,
            selectionVersion = selectionVersion,
        )
    } else null
    // This counter is bumped after a successful company resume so the profile is fetched again.
    val proMeTick = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // It uses the same keys as the effect below, so a new state object starting at Loading is
    // created whenever a new profile load begins.
    val proMeRemote = remember(proMeRequestScope, model.reloadTick, localReloadTick, proMeTick.intValue) {
        mutableStateOf<Remote<ProMe>>(Remote.Loading)
    }
    LaunchedEffect(proMeRequestScope, model.reloadTick, localReloadTick, proMeTick.intValue) {
        // The reset runs before the null check. A cleared scope therefore shows Loading rather
        // than the previous merchant's profile.
        proMeRemote.value = Remote.Loading
        val requestScope = proMeRequestScope ?: return@LaunchedEffect
        // The fetch runs under withRequestContext for the scope's context key. Each result the
        // retry loop reports is applied only while the captured scope is still current.
        loadWithRetry(
            Remote.Loading,
            4,
            0L,
            { delay(it) },
            { model.backend.ask.withRequestContext(requestScope.contextKey) { model.backend.pro.proMe() } },
        ) { result ->
            if (isCurrentProMeScope(model, requestScope)) {
                // A Ready profile for a different merchant becomes Failed, so another merchant's
                // data never shows. A Failed result keeps its error and drops its second field.
                proMeRemote.value = when (result) {
                    is Remote.Ready ->
                        if (result.value.merchantId == requestScope.merchantId) result
                        else Remote.Failed(IllegalStateException("/pro/me merchant did not match selected context"), null)
                    is Remote.Failed -> Remote.Failed(result.error, null)
                    Remote.Loading -> Remote.Loading
                }
            }
        }
    }
    // The profile is validated again at read time. A stored Ready value stops being used once the
    // live state no longer matches the scope.
    val proMe = (proMeRemote.value as? Remote.Ready)?.value?.takeIf { profile ->
        proMeRequestScope != null && profile.merchantId == proMeRequestScope.merchantId &&
            isCurrentProMeScope(model, proMeRequestScope)
    }
    // This is null once the live session or context has moved away from the captured scope. Most
    // setup and resume gates below depend on it.
    val currentProMeScope = proMeRequestScope?.takeIf { isCurrentProMeScope(model, it) }
    val businessStatus = proBusinessStatusFromProMe(
        proMeRemote.value,
        proMeRequestScope,
        currentProMeScope,
        hoursEditable && currentProMeScope != null,
    )
    // These three states use the hours effect's keys minus eligibility. Loading starts as
    // hoursReadEligible, so an eligible screen shows loading before the effect first runs.
    val hoursState = remember(hoursVerifiedUserId, proMeAuthGeneration, proMeContextKey, proMeMerchantId, selectionVersion, model.reloadTick) {
        mutableStateOf<MerchantHours?>(null)
    }
    val hoursLoading = remember(hoursVerifiedUserId, proMeAuthGeneration, proMeContextKey, proMeMerchantId, selectionVersion, model.reloadTick) {
        mutableStateOf(hoursReadEligible)
    }
    val hoursUnavailable = remember(hoursVerifiedUserId, proMeAuthGeneration, proMeContextKey, proMeMerchantId, selectionVersion, model.reloadTick) {
        mutableStateOf(false)
    }
    androidx.compose.runtime.LaunchedEffect(
        hoursVerifiedUserId,
        proMeAuthGeneration,
        proMeContextKey,
        proMeMerchantId,
        selectionVersion,
        hoursReadEligible,
        model.reloadTick,
    ) {
        // Clearing first keeps the previous context's hours and failure flag from showing while
        // the new read runs.
        hoursState.value = null
        hoursUnavailable.value = false
        val owner = hoursVerifiedUserId
        val contextKey = proMeContextKey
        val merchantId = proMeMerchantId
        if (hoursReadEligible && owner != null && contextKey != null && merchantId != null) {
            val generation = proMeAuthGeneration
            val scopeVersion = selectionVersion
            // This check rebuilds the snapshot test from live state. It covers sign-in, user and
            // verified user, auth generation, a pro context with the same key and merchant, an
            // unchanged selection version, and a listed context with the active role.
            fun hoursRequestStillCurrent(): Boolean {
                val currentSession = model.backend.session.state.value
                val currentContext = model.backend.contexts.active.value
                return currentSession.signedIn &&
                    currentSession.userId == owner &&
                    currentSession.verifiedUserId == owner &&
                    currentSession.authGeneration == generation &&
                    currentContext?.kind == "pro" &&
                    currentContext.key == contextKey &&
                    currentContext.merchantId == merchantId &&
                    model.backend.contexts.selectionVersion == scopeVersion &&
                    model.backend.contexts.contexts.value.any {
                        it.key == contextKey && it.kind == "pro" &&
                            it.role == currentContext.role && it.merchantId == merchantId
                    }
            }
            hoursLoading.value = true
            try {
                // The generation, context key and currency check are passed along with the
                // merchantHours read.
                val loaded = withBusinessHoursRequest(model.backend.ask,
                    generation,
                    contextKey,
                    ::hoursRequestStillCurrent,
                ) {
                    model.backend.pro.merchantHours()
                }
                // The check repeats after the suspension because the context may have changed
                // while the read was in flight.
                if (hoursRequestStillCurrent()) {
                    hoursState.value = loaded
                }
            } catch (cancelled: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so the effect stops when its keys change. Every other
                // failure only sets the unavailable flag.
                throw cancelled
            } catch (failure: Throwable) {
                if (hoursRequestStillCurrent()) {
                    hoursUnavailable.value = true
                }
            } finally {
                // A stale request leaves the loading flag alone, since that flag now belongs to
                // whichever run is current.
                if (hoursRequestStillCurrent()) {
                    hoursLoading.value = false
                }
            }
        } else {
            // An ineligible screen never loads, so it is never shown as loading.
            hoursLoading.value = false
        }
    }
    // This value changes once per minute and drives both the pause calculation and the hours
    // projection.
    val clockMs by rememberWallClockMinute()
    val pause = proPauseFromMe(proMe, proMeMerchantId, hoursContext?.role, clockMs)
    // Resume is offered only for a company-scoped pause, to an owner or dispatcher, and while the
    // scope is still current.
    val resumeScoped = pause?.scope == "company" && currentProMeScope != null &&
        hoursContext?.role in setOf("owner", "dispatcher") && isCurrentProMeScope(model, currentProMeScope)
    val resuming = remember(proMeRequestScope) { mutableStateOf(false) }
    val resumeScope = rememberCoroutineScope()
    // The projection is recomputed when the loaded hours change or a new minute ticks.
    val hoursProjection = remember(hoursState.value, clockMs) {
        hoursState.value?.let { projectMerchantHours(it, clockMs) }
    }
    // This reads live state when called rather than the composed values. Taps are therefore judged
    // against the state at tap time, and they require an owner context that is still active and
    // listed.
    fun canOpenBusinessHours(): Boolean {
        val currentSession = model.backend.session.state.value
        val currentContext = model.backend.contexts.active.value
        return hoursEditable && hoursVerifiedUserId != null && proMeContextKey != null &&
            proMeMerchantId != null &&
            currentSession.signedIn &&
            currentSession.userId == hoursVerifiedUserId &&
            currentSession.verifiedUserId == hoursVerifiedUserId &&
            currentSession.authGeneration == proMeAuthGeneration &&
            currentContext?.kind == "pro" && currentContext.role == "owner" &&
            currentContext.key == proMeContextKey && currentContext.merchantId == proMeMerchantId &&
            model.backend.contexts.selectionVersion == selectionVersion &&
            model.backend.contexts.contexts.value.any {
                it.key == proMeContextKey && it.kind == "pro" &&
                    it.role == "owner" && it.merchantId == proMeMerchantId
            }
    }
    // Branch order matters. Any gating, loading or failure gives Unknown before the data is looked
    // at. For example, loaded hours with confirmed false give NeedsReview.
    val businessHoursSetup = when {
        !hoursEditable || currentProMeScope == null || !canOpenBusinessHours() || hoursLoading.value || hoursUnavailable.value -> BusinessHoursSetup.Unknown
        hoursState.value == null -> BusinessHoursSetup.Unknown
        hoursState.value?.confirmed == true -> BusinessHoursSetup.Confirmed
        else -> BusinessHoursSetup.NeedsReview
    }
    // Capabilities are read only for an owner scope. Any other role leaves the receipt null and
    // the step Unknown.
    val capabilitiesReceipt = remember(proMeRequestScope, model.reloadTick, localReloadTick) { mutableStateOf<MerchantCapabilities?>(null) }
    LaunchedEffect(proMeRequestScope, model.reloadTick, localReloadTick) {
        capabilitiesReceipt.value = null
        val requestScope = proMeRequestScope?.takeIf { it.role == "owner" } ?: return@LaunchedEffect
        try {
            val capabilities = withBusinessHoursRequest(model.backend.ask,
                requestScope.authGeneration,
                requestScope.contextKey,
                { isCurrentProMeScope(model, requestScope) },
            ) { model.backend.pro.merchantCapabilities() }
            // The capabilities are stored only while the captured scope still matches the live
            // state.
            if (isCurrentProMeScope(model, requestScope)) capabilitiesReceipt.value = capabilities
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            // A failed read leaves the capabilities step unknown.
        }
    }
    val capabilities = capabilitiesReceipt.value
    // For example, version 3 with trade codes but no node ids gives Required. Version 0 gives
    // Required whatever lists it holds.
    val capabilitiesSetup = when {
        !hoursEditable || currentProMeScope == null -> BusinessCapabilitiesSetup.Unknown
        capabilities == null -> BusinessCapabilitiesSetup.Unknown
        capabilities.version == 0L -> BusinessCapabilitiesSetup.Required
        capabilities.tradeCodes.isEmpty() || capabilities.nodeIds.isEmpty() -> BusinessCapabilitiesSetup.Required
        else -> BusinessCapabilitiesSetup.Selected
    }
    val coverageReceipt = remember(proMeRequestScope, model.reloadTick, localReloadTick) { mutableStateOf<CoverageLoad>(CoverageLoad.Loading) }
    LaunchedEffect(proMeRequestScope, model.reloadTick, localReloadTick) {
        coverageReceipt.value = CoverageLoad.Loading
        // Coverage uses the same owner-only gate, and the loaded value is kept only while the
        // scope is still current.
        val requestScope = proMeRequestScope?.takeIf { it.role == "owner" } ?: return@LaunchedEffect
        val loaded = loadCoverage { model.backend.pro.merchantCoverage() }
        if (isCurrentProMeScope(model, requestScope)) coverageReceipt.value = loaded
    }
    val (whereSetup, locationSetup) = when {
        !hoursEditable || currentProMeScope == null -> BusinessCoverageSetup.Unknown to BusinessCoverageSetup.Unknown
        else -> coverageSetup(coverageReceipt.value)
    }
    // A null checklist hides the setup card, and it also nulls every setup callback passed below.
    val businessSetupChecklist = if (hoursEditable && currentProMeScope != null && canOpenBusinessHours()) {
        BusinessSetupChecklistState(
            businessStatus = businessStatus,
            hours = businessHoursSetup,
            capabilities = capabilitiesSetup,
            where = whereSetup,
            location = locationSetup,
        )
    } else null
    // Invitations for the active list scope.
    val activeScope = activeListScope(session, active)
    // The invitations reload when the active list scope or the global reload tick changes.
    val listState by rememberScopedRemote(activeScope, model.reloadTick) {
        model.backend.pro.invitations()
    }
    // While the list is loading, or failed with no value, all three tabs are empty.
    val leads = listState.valueOrNull ?: emptyList()
    val newL = leadsOf(leads, LeadTab.New)
    val sent = leadsOf(leads, LeadTab.Sent)
    val won = leadsOf(leads, LeadTab.Won)
    // Won leads without a job id are dropped, and duplicate ids collapse to one.
    val wonIds = won.mapNotNull { it.jobId }.distinct()
    // Each won job's card is keyed by its job id.
    val cardsUpstream = remember(wonIds, model.reloadTick) {
        if (wonIds.isEmpty()) kotlinx.coroutines.flow.flowOf(emptyMap<String, Remote<JobCard>>())
        else combine(wonIds.map { id -> model.backend.pro.techJob(id).map { id to it } }) { pairs ->
            pairs.toMap()
        }
    }
    val cards by cardsUpstream.collectAsStateWithLifecycle(initialValue = emptyMap())
    // Remember the won jobs for the active merchant.
    LaunchedEffect(wonIds) {
        val merchant = model.activeMerchantId()
        wonIds.asReversed().forEach { id -> model.roles.rememberJob(merchant, id) }
    }
    // A loaded won job with no technician yet, whose award has not been seen,
    // opens the award screen.
    val liveAward = wonIds.firstOrNull { id ->
        val state = cards[id]
        val job = (if (state is Remote.Loading) null else state?.valueOrNull)
        autoOpenAward(job != null, job?.status, id in model.awardSeenJobIds)
    }
    // The effect is keyed on the chosen id, so it fires once per distinct award rather than on
    // every recomposition.
    androidx.compose.runtime.LaunchedEffect(liveAward) {
        // The award is marked seen before the screen opens, so it opens only once.
        liveAward?.let { jobId ->
            model.awardSeenJobId = jobId
            model.awardedJobId = jobId
            model.techSelected = true
            nav.go("pr-awarded")
        }
    }
    val elapsedMs by rememberElapsedClock()
    // Data takes priority over failure. Cached invitations with a failed refresh give Ready with
    // stale set to true.
    val offline = listState as? Remote.Failed
    val body = when {
        listState.valueOrNull != null -> LeadsBody.Ready
        offline != null -> if (isOffline(offline.error)) LeadsBody.Offline else LeadsBody.Error
        else -> LeadsBody.Loading
    }
    // The active context's role is preferred over the profile's first role. Any unrecognised role
    // falls back to the dispatcher label.
    val role = active?.role ?: proMe?.roles?.firstOrNull()
    var roleLabel = stringResource(
        when (role) {
            "owner" -> R.string.rn_role_owner
            "accountant" -> R.string.rn_role_accountant
            else -> R.string.rn_role_dispatcher
        },
    )
    val person = verifiedCurrentName(session).orEmpty()
    val ownPhoto = rememberOwnProfilePhoto(model)
    val merchantName = proMe?.merchantName ?: active?.displayName ?: ""
    // With a verified name, the label becomes the name paired with the role through rl_pair.
    if (person.isNotEmpty()) {
        roleLabel = stringResource(R.string.rl_pair, person, roleLabel)
    }
    val header = LeadsHeaderUi(
        company = merchantName,
        who = roleLabel,
        avatar = if (role == "owner") AvatarKind.Khalid else AvatarKind.Joseph,
        bellDot = newL.isNotEmpty(),
        photo = ownPhoto,
    )
    val view = ProLeadsUiState(
        header = header,
        body = body,
        tab = model.roles.leadsTab.ordinal,
        newLeads = newL.map { it.ui(elapsedMs) },
        sent = sent.map { it.sentUi() },
        won = won.mapNotNull { lead ->
            val id = lead.jobId ?: return@mapNotNull null
            lead.wonRow(cards[id])
        },
        stale = body == LeadsBody.Ready && offline != null,
        pauseScope = pause?.scope,
        pauseUntil = pause?.until?.let { muscatDayTime(it, model.language) },
        canResumeCompany = resumeScoped && !resuming.value,
    )
    // Opening an invitation starts the offer and resets proSlot to 0 before navigating.
    fun open(id: String) {
        model.beginOffer(id); model.proSlot = 0; nav.go("pr-invite")
    }

    // Repeat-customer offers; a failed read shows none.
    val repeatScope = rememberCoroutineScope()
    val repeatTick = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    val repeatOffers = remember(activeScope) { androidx.compose.runtime.mutableStateOf(listOf<RepeatOffer>()) }
    val repeatNote = remember(activeScope) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Offers reload on the global tick, on a local tick bumped after each repeat action, or on a
    // scope change. A failed read gives an empty list and a null note.
    LaunchedEffect(model.reloadTick, repeatTick.intValue, activeScope) {
        val page = runCatching { model.backend.proRepeatOffers() }.getOrNull()
        repeatOffers.value = page?.items ?: emptyList()
        repeatNote.value = page?.note
    }
    // A null action hides resume. Tapping re-checks the scope and the in-flight flag, so a double
    // tap sends one request. Success bumps proMeTick to refetch the profile, and the flag clears
    // either way.
    val resumeAction = if (resumeScoped && !resuming.value && currentProMeScope != null) {
        {
            if (isCurrentProMeScope(model, currentProMeScope) && !resuming.value) {
                resuming.value = true
                resumeScope.launch {
                    runCatching { model.backend.pro.resumeCompany() }
                        .onSuccess { proMeTick.intValue += 1 }
                    resuming.value = false
                }
            }
        }
    } else null
    ProLeadsScreen(
        state = view,
        onSettings = { nav.go("rn-me") },
        onNotifications = { openProNotifications(nav.go) },
        onOpenBusinessHours = { openBusinessHoursIfAllowed(canOpenBusinessHours(), nav.go) },
        onTab = { model.roles.leadsTab = LeadTab.entries[it.coerceIn(0, LeadTab.entries.lastIndex)] },
        onOpenLead = ::open,
        onOpenNew = ::open,
        onOpenWon = { jobId ->
            val stage = view.won.firstOrNull { it.jobId == jobId }?.stage ?: WonStage.Checking
            model.awardSeenJobId = jobId
            model.awardedJobId = jobId
            if (wonJobRoute(stage) == "rn-tech-job") {
                model.openTechnicianJob(jobId)
                nav.go("rn-tech-job")
            } else {
                model.techSelected = stage == WonStage.Unassigned || stage == WonStage.Checking
                nav.go("pr-awarded")
            }
        },
        onRetry = model::retry,
        onSwitcher = { model.switcherOpen = true },
        onHeaderSince = { index ->
            if (index == 0) {
                model.roles.leadsTab = LeadTab.New
            } else {
                nav.go("pr-payout")
            }
        },
        repeatOffers = repeatOffers.value,
        repeatNote = repeatNote.value,
        repeatCandidateJobId = view.won.firstOrNull()?.jobId,
        onRepeatSend = { id ->
            repeatScope.launch {
                runCatching { model.backend.acceptDirect(id) }
                repeatTick.intValue += 1
            }
        },
        onRepeatDecline = { id ->
            repeatScope.launch {
                runCatching { model.backend.declineDirect(id) }
                repeatTick.intValue += 1
            }
        },
        onRepeatSchedule = { jobId, due ->
            repeatScope.launch {
                runCatching { model.backend.proposeRepeat(jobId, due) }
                repeatTick.intValue += 1
            }
        },
        businessHours = hoursState.value,
        businessHoursPreview = hoursProjection,
        businessHoursLoading = hoursLoading.value,
        businessHoursUnavailable = hoursUnavailable.value,
        businessHoursEditable = hoursEditable,
        businessSetupChecklist = businessSetupChecklist,
        businessSetupScopeKeys = proMeRequestScope?.let {
            // The scope fields are passed as strings, in fixed order, so the checklist can tell
            // one scope from another.
            listOf(
                it.verifiedUserId, it.authGeneration.toString(), it.contextKey,
                it.merchantId, it.role, it.selectionVersion.toString(),
            )
        },
        onOpenBusinessHoursSetup = if (businessSetupChecklist != null) {
            { openBusinessHoursIfAllowed(canOpenBusinessHours(), nav.go) }
        } else null,
        onOpenCapabilitiesSetup = if (businessSetupChecklist != null) {
            { if (canOpenBusinessHours()) nav.go("rn-me-business-capabilities") }
        } else null,
        onOpenWhereSetup = if (businessSetupChecklist != null) {
            { if (canOpenBusinessHours()) nav.go("rn-me-business-where") }
        } else null,
        onOpenLocationSetup = if (businessSetupChecklist != null) {
            { if (canOpenBusinessHours()) nav.go("rn-me-business-location") }
        } else null,
        onResumeCompany = resumeAction,
    )
}

/**
 * This compares every captured scope field with live state and requires the context to still be
 * listed with the same role. It uses currentVerifiedBusinessHoursUser instead of the separate
 * sign-in and user id checks of the hours request.
 */
internal fun isCurrentProMeScope(model: FlowModel, scope: ProMeStatusScope): Boolean {
    val currentSession = model.backend.session.state.value
    val currentContext = model.backend.contexts.active.value
    val currentContexts = model.backend.contexts.contexts.value
    return currentVerifiedBusinessHoursUser(currentSession) == scope.verifiedUserId &&
        currentSession.authGeneration == scope.authGeneration &&
        currentContext?.kind == "pro" && currentContext.key == scope.contextKey &&
        currentContext.role == scope.role && currentContext.merchantId == scope.merchantId &&
        model.backend.contexts.selectionVersion == scope.selectionVersion &&
        currentContexts.any {
            it.key == scope.contextKey && it.kind == "pro" &&
                it.role == scope.role && it.merchantId == scope.merchantId
        }
}

internal fun openBusinessHoursIfAllowed(canOpen: Boolean, go: (String) -> Unit) {
    if (canOpen) go("rn-me-business-hours")
}

/** Wall-clock time, refreshed at each minute boundary. */
@androidx.compose.runtime.Composable
private fun rememberWallClockMinute(): androidx.compose.runtime.State<Long> {
    // The delay runs to the next minute boundary. For example, at 45,000 ms past the minute it
    // waits 15,000 ms, and it loops until the composable leaves.
    return androidx.compose.runtime.produceState(System.currentTimeMillis()) {
        while (true) {
            val now = System.currentTimeMillis()
            kotlinx.coroutines.delay(60_000L - now % 60_000L)
            value = System.currentTimeMillis()
        }
    }
}

/** True when the won job is loaded, its award has not been seen, and it has
 * no technician yet. */
fun autoOpenAward(
    jobLoaded: Boolean,
    status: String?,
    seen: Boolean,
): Boolean = jobLoaded && !seen && wonStage(status) == WonStage.Unassigned

/** Stages where a technician owns the job open the technician job screen;
 * every other stage opens the award screen. */
fun wonJobRoute(stage: WonStage): String = when (stage) {
    WonStage.Assigned,
    WonStage.OnTheWay,
    WonStage.AtTheDoor,
    WonStage.InProgress,
    WonStage.Done,
    WonStage.OnHold,
    -> "rn-tech-job"
    else -> "pr-awarded"
}

/** True when a job with this status routes to the technician job screen. */
fun awardedOpensJob(status: String?): Boolean = wonJobRoute(wonStage(status)) == "rn-tech-job"

/** The Won row's stage, read from the job document. An unknown status reads as assigned. */
fun wonStage(status: String?, frozenReason: String? = null): WonStage {
    // The freeze is checked first, so a frozen job reads on hold whatever its status says.
    if (jobOnHold(frozenReason)) return WonStage.OnHold
    // A null status reads as Unassigned, unlike an unrecognised one. For example, "parts_pending"
    // gives InProgress.
    return when (status) {
        null -> WonStage.Unassigned
        "en_route" -> WonStage.OnTheWay
        "arrived" -> WonStage.AtTheDoor
        "verified", "started", "diagnosing", "in_progress",
        "change_order_pending", "parts_pending",
        -> WonStage.InProgress
        "completed", "closed", "work_done" -> WonStage.Done
        "assigned" -> WonStage.Assigned
        "booked", "confirmed", "awarded", "scheduled", "inviting" -> WonStage.Unassigned
        "cancelled" -> WonStage.Cancelled
        else -> WonStage.Assigned
    }
}

// The most likely hypothesis picks the category; no hypothesis falls back to "ac".
private fun LeadView.category(): String =
    hypotheses.maxByOrNull { it.p }?.let { categoryKey(it.trade ?: it.group) } ?: "ac"

/**
 * Each clock time or range found by TIME_RUN is wrapped separately; "9:00 – 12:30" is matched as
 * one run.
 */
private fun isolateTimes(label: String): String =
    TIME_RUN.replace(label) { it.value.ltr() }

/* Property codes map to localized names; "flat" and "apartment" share one. */
@Composable
private fun propertyName(propertyType: String?): String? = when (propertyType?.trim()?.lowercase(Locale.US)) {
    // Codes are trimmed and lowercased, so a whitespace-only code gives null. An unrecognised code
    // is returned untrimmed.
    null, "" -> null
    "flat", "apartment" -> stringResource(R.string.rl_prop_apartment)
    "villa" -> stringResource(R.string.rl_prop_villa)
    else -> propertyType // unknown codes show as sent
}

/**
 * A blank title is dropped. With no title and no property, the result is an empty string.
 */
@Composable
private fun LeadView.shownTitle(): String =
    listOfNotNull(
        title?.trim()?.takeIf { it.isNotEmpty() },
        propertyName(propertyType),
    ).joinToString(" · ")

/* Distance, drive-time estimate and the first time window, each only when present. */
@Composable
private fun LeadView.shownSub(): String =
    listOfNotNull(
        distanceKmRounded?.let { stringResource(R.string.rl_about_km, km(it)) },
        driveMinEstimate?.let { pluralStringResource(R.plurals.rl_about_min, it, it) },
        windowLabel(windows.firstOrNull()).takeIf { it.isNotBlank() }?.let(::isolateTimes),
    ).joinToString(" · ")

/**
 * A list price needs fixed mode and a positive amount. Fixed mode with 0 gives null.
 */
fun leadListPriceBaisa(lead: LeadView): Long? =
    lead.priceBaisa?.takeIf { lead.mode == "fixed" && it > 0L }

/**
 * A missing or non-positive own offer price gives null.
 */
fun leadOwnOfferPriceBaisa(lead: LeadView): Long? =
    lead.ownOffer?.priceBaisa?.takeIf { it > 0L }

/**
 * The summary is null when there is no own offer or its price is not positive.
 */
fun sentLeadOfferSummary(lead: LeadView): SentLeadOfferSummary? {
    val offer = lead.ownOffer ?: return null
    val price = offer.priceBaisa?.takeIf { it > 0L } ?: return null
    return SentLeadOfferSummary(price, offer.validUntil)
}

@Composable
private fun LeadView.ui(nowElapsedMs: Long): NewLeadUi {
    // The lead counts as urgent when under 120 seconds remain. With no remaining time there is no
    // countdown and no urgency.
    val left = leadSecondsLeft(this, nowElapsedMs)
    val rowTitle = shownTitle()
    val rowSub = shownSub()
    val listPriceBaisa = leadListPriceBaisa(this)
    val price = listPriceBaisa?.let { stringResource(R.string.rl_fixed, formatOmr(it).ltr()) }
    // Earnings show only when a fixed list price is shown, and only when positive.
    val earnBaisa = if (listPriceBaisa == null) null else earningsBaisa?.takeIf { it > 0L }
    val earn = earnBaisa?.let { stringResource(R.string.rl_earn, formatOmr(it).ltr()) }
    return NewLeadUi(
        invitationId = invitationId,
        category = category(),
        title = rowTitle,
        sub = rowSub,
        price = price,
        earn = earn,
        countdown = left?.let(::countdownLabel),
        fraction = countdownFraction(left),
        urgent = left != null && left < 120,
        summary = proJobSummary(proSummary),
    )
}

@Composable
private fun LeadView.sentUi(): SentLeadUi {
    // With no offer price the label is empty. With a blank validity time, the offer-only string is
    // used.
    val offer = sentLeadOfferSummary(this)
    val price = offer?.let { formatOmr(it.priceBaisa).ltr() }
    val validUntilLabel = offer?.let { muscatTime(it.validUntil) }.orEmpty()
    val rowTitle = shownTitle()
    val priceLabel = when {
        price == null -> ""
        validUntilLabel.isBlank() -> stringResource(R.string.rl_offer_only, price)
        else -> stringResource(R.string.rl_offer, price, validUntilLabel.ltr())
    }
    return SentLeadUi(invitationId, category(), rowTitle, priceLabel)
}

@Composable
private fun LeadView.wonRow(card: Remote<JobCard>?): WonJobUi {
    // Until the job document loads, the stage stays Checking.
    val job = card?.valueOrNull
    // A job reference parsed from the loaded card is preferred over the lead's own.
    val shown = JobRef.read(job?.jobRef) ?: shownJobRef()
    // The loaded job's window is preferred over the lead's first window.
    val chosenWindow = job?.window ?: windows.firstOrNull()
    val windowText = windowLabel(chosenWindow).takeIf { it.isNotBlank() }
    val rowTitle =
        listOfNotNull(wonJobTitle(job?.title, title), propertyName(propertyType))
            .joinToString(" · ")
    val subtitle = listOfNotNull(
        shown?.let { stringResource(R.string.rl_job, it.ltr()) },
        windowText?.let(::isolateTimes),
    ).joinToString(" · ")
    // A missing job id becomes an empty string. The job's frozen reason can override its status to
    // give OnHold.
    return WonJobUi(jobId ?: "", category(), rowTitle, subtitle, job?.let {
        wonStage(it.status, it.frozenReason)
    } ?: WonStage.Checking)
}
