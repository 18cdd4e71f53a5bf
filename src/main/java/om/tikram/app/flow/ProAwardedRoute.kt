/*
 * Shows the card for a job awarded to a pro, or a status screen when there is no card to show. The
 * current session, active context and context list are collected from the backend and folded into
 * an AwardedJobCardReadScope key. That key drives a scoped load of the job card, and a second
 * scoped load fetches the pro's own profile. When a card arrives, it and the selected technician
 * are mapped into a ProAwardedUiState, and the screen's callbacks act on the shared FlowModel.
 * Without a card, the route chooses between a failure, a loading state and a missing-job screen.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.coroutines.cancellation.CancellationException
import om.tikram.app.R
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.GhostButton
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.pay.directFeeNote
import om.tikram.app.feature.places.PlaceMapDialog
import om.tikram.app.feature.pro.ProAwardedScreen
import om.tikram.app.feature.pro.ProAwardedUiState

/**
 * replace navigates by route name, for example "rn-pro-leads" or "rn-tech-job"; the job shown is
 * whatever model.awardedJobId holds at composition.
 */
@Composable
fun ProAwardedRoute(model: FlowModel, replace: (String) -> Unit) {
    val ctx = LocalContext.current
    val jobId = model.awardedJobId
    val sessionState by model.backend.session.state.collectAsStateWithLifecycle()
    val activeContextState by model.backend.contexts.active.collectAsStateWithLifecycle()
    val contexts by model.backend.contexts.contexts.collectAsStateWithLifecycle()
    // selectionVersion is read as a plain value rather than collected, but it is part of the card
    // scope, so a reselection that bumps it re-keys the card load.
    val contextVersion = model.backend.contexts.selectionVersion
    // The card read is scoped to the active pro context only while that context is still listed.
    val proContextKey =
        activeContextState
            ?.takeIf { active -> active.kind == "pro" && contexts.any { it.key == active.key && it.kind == active.kind } }
            ?.key
    // Every field is part of the load key, so a change in session, generation, pro context,
    // selection version or reloadTick starts a fresh card read; it is null when no job is awarded,
    // and then the load yields null.
    val cardScope =
        jobId?.let {
            AwardedJobCardReadScope(
                jobId = it,
                signedIn = sessionState.signedIn,
                verifiedUserId = sessionState.verifiedUserId.takeIf { sessionState.signedIn },
                authGeneration = sessionState.authGeneration,
                proContextKey = proContextKey,
                contextVersion = contextVersion,
                reloadTick = model.reloadTick,
            )
        }
    val activeReadScope = activeListScope(sessionState, activeContextState)
    val cardState by
        rememberScopedLoad(
            activeReadScope,
            cardScope,
            load = {
                cardScope?.let { requestScope ->
                    // True while the session, the active pro context and the awarded job still match the request.
                    fun isCurrentProScope(): Boolean {
                        // These are live values read after the fetch returns, not the snapshots
                        // captured in requestScope, so a change made while the request was in
                        // flight is seen here.
                        val currentSession = model.backend.session.state.value
                        val currentContext = model.backend.contexts.active.value
                        val expectedContext = requestScope.proContextKey
                        // Example: a request made under pro context A while the user switches to B
                        // ends with currentContext.key equal to B, which is not A, so the check
                        // fails; a signed-out request or one without a listed pro context always
                        // fails.
                        return expectedContext != null &&
                            requestScope.signedIn &&
                            requestScope.verifiedUserId != null &&
                            model.awardedJobId == requestScope.jobId &&
                            currentSession.signedIn &&
                            currentSession.verifiedUserId == requestScope.verifiedUserId &&
                            currentSession.authGeneration == requestScope.authGeneration &&
                            currentContext != null &&
                            currentContext.kind == "pro" &&
                            currentContext.key == expectedContext &&
                            model.backend.contexts.selectionVersion == requestScope.contextVersion &&
                            model.backend.contexts.contexts.value.any { it.kind == "pro" && it.key == expectedContext }
                    }
                    // With a signed-in, verified user and a listed pro context, the card is read
                    // inside that context and is checked again before it is returned; a stale
                    // result throws CancellationException instead of being delivered.
                    val fetched =
                        if (requestScope.proContextKey != null && requestScope.verifiedUserId != null && requestScope.signedIn) {
                            model.backend.ask.withRequestContext(requestScope.proContextKey) {
                                model.backend.pro.jobCard(requestScope.jobId).also {
                                    if (!isCurrentProScope()) throw CancellationException("Pro scope changed")
                                }
                            }
                        } else {
                            // Signed out or without a listed pro context, the card is read with no
                            // request context and no staleness check.
                            model.backend.pro.jobCard(requestScope.jobId)
                        }
                    // The card stays paired with the scope it was read under, which later checks
                    // can compare with the current scope.
                    AwardedJobCardRead(requestScope, fetched)
                }
            },
        )
    // The profile load is keyed only on the active scope and reloadTick, so changing the awarded
    // job does not refetch it.
    val proMeState by
        rememberScopedLoad(
            activeReadScope,
            model.reloadTick,
            load = { model.backend.pro.proMe() },
        )
    val rawCard = cardState.valueOrNull
    val card = rawCard?.card
    val businessPlaceName =
        currentAwardedBusinessPlaceName(
            rawCard,
            cardState is Remote.Ready,
            cardScope,
            activeContextState,
            contexts,
        )
    // This is the only branch that renders the job screen; it returns early so the status screens
    // below never draw over it.
    if (jobId != null && card != null) {
        val tech = proMeState.valueOrNull.technicianAt(model.proTechIndex)
        val a = card.address
        val firstName = card.doorOpenerFirstName?.trim().orEmpty()
        val customerName = awardedCustomerName(firstName, stringResource(R.string.ctx_customer))
        val privacyIcons =
            card.privacyIcons.mapNotNull { code -> privacyFlag(code)?.let { stringResource(it) } }
        // A blank or missing way or building number becomes an empty string rather than a
        // formatted line.
        val addressLines =
            awardedAddress(
                way = a?.wayNo?.takeIf(String::isNotBlank)?.let { stringResource(R.string.flow_way, it) } ?: "",
                building = a?.buildingNo?.takeIf(String::isNotBlank)?.let { stringResource(R.string.flow_building, it) } ?: "",
                landmark = a?.landmark,
                hasPin = awardedHasPin(a?.lat, a?.lng),
                pinLine = stringResource(R.string.rt_addr_pin),
                noneLine = stringResource(R.string.rt_addr_none_msg),
            )
        // Saved per card.jobId, so moving to another job resets the in-app map flag.
        var ownMap by rememberSaveable(card.jobId) { mutableStateOf(false) }
        LaunchedEffect(card.jobId, card.jobRef) {
            // The job reference is recorded only when the card is the model's current job, or when
            // there is no current job and the card is the awarded one.
            if (card.jobId.equals(model.jobId) || (model.jobId == null && card.jobId.equals(model.awardedJobId))) model.noteJobRef(card.jobRef)
        }
        // amount prefers paymentBlockBaisa over earningsBaisa. feeNote needs both a direct method
        // and a fee, and feeOwed needs both a failure code and an owed amount. canDoTheJob also
        // requires a map pin.
        val state =
            ProAwardedUiState(
                customerName = customerName,
                amount = formatOmr(card.paymentBlockBaisa ?: card.earningsBaisa),
                addressSub =
                    card.title?.takeIf(String::isNotBlank)
                        ?: if (firstName.isBlank()) "" else stringResource(R.string.flow_home_of, firstName),
                address = addressLines.line,
                gate = addressLines.gate,
                maskedLine = "968 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022",
                flags = privacyIcons,
                techName = tech?.displayName.orEmpty(),
                techSub =
                    tech?.rating?.let {
                        stringResource(R.string.flow_star, it.toString(), tech?.jobsInTrade ?: 0)
                    }.orEmpty(),
                techAvatar = avatarFor(tech),
                techSelected = model.techSelected,
                openJob = awardedOpensJob(card.status),
                progressMine = false,
                jobRef = card.jobRef,
                canDoTheJob = ownerDoesTheJob(proMeState.valueOrNull, tech) && awardedHasPin(a?.lat, a?.lng),
                openMaps = awardedHasPin(a?.lat, a?.lng),
                feeNote =
                    card.directMethod?.let { method ->
                        card.feeBaisa?.let { fee ->
                            directFeeNote(
                                method,
                                formatOmr(fee),
                                stringResource(R.string.pro_fee_cash),
                                stringResource(R.string.pro_fee_bank),
                                stringResource(R.string.pro_fee_mobile),
                            )
                        }
                    },
                feeOwed =
                    card.failureCode?.let { code ->
                        card.owedBaisa?.let { owed -> formatOmr(owed) + " \u00b7 " + code }
                    },
                businessPlaceName = businessPlaceName,
            )
        // Opening the job goes straight to the technician job when the status allows it; otherwise
        // it first assigns the job to the selected technician and navigates only in the assign
        // callback.
        ProAwardedScreen(
            state = state,
            onBack = { replace("rn-pro-leads") },
            onOther = { model.techSelected = !model.techSelected },
            onOpenJob = {
                val actionableJob = awardedOpensJob(card.status)
                if (actionableJob) {
                    model.openTechnicianJob(jobId)
                    replace("rn-tech-job")
                } else {
                    // tech?.id is null when no technician could be resolved from the profile.
                    model.assign(jobId, tech?.id) {
                        model.openTechnicianJob(jobId)
                        replace("rn-tech-job")
                    }
                }
            },
            onMap = { openAwardedDirections(ctx, card, model, { ownMap = true }) },
        ) {
            AwardedJobFooter(card, jobId, customerName, model)
        }
        val ownerLat = a?.lat
        val ownerLng = a?.lng
        // The in-app map needs the flag and both coordinates; a missing coordinate keeps it
        // closed.
        if (ownMap && ownerLat != null && ownerLng != null) {
            PlaceMapDialog(lat = ownerLat, lng = ownerLng, onClose = { ownMap = false })
        }
        return
    }
    // No card: the real state is a failure, a pending load or the p0 fallback.
    val failure = blockingFailure(cardState)
    // A blocking failure takes priority over everything else. A finished load with no card shows
    // the missing-job screen with a way back to leads. Only an in-flight load shows plain loading.
    when {
        failure != null -> StatusScreen(failure, onRetry = model::retry)
        cardState !is Remote.Loading ->
            StatusScreen(
                Remote.Loading,
                null,
                true,
                title = stringResource(R.string.p0_missing_title),
                body = stringResource(R.string.p0_missing_body),
                action = { GhostButton(stringResource(R.string.rl_back_to_leads), onClick = { replace("rn-pro-leads") }) },
            )
        else -> StatusScreen(Remote.Loading, onRetry = model::retry)
    }
}
