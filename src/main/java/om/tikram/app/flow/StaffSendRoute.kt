/*
 * Drives the staff send-for-approval step of the ask flow through FlowModel. Helpers pick the
 * price card that a diagnosis invite or staff send uses. StaffSendRoute loads the household, shows
 * a holding screen until both the spec and the cards exist, then renders StaffAskSendScreen. A
 * send goes out only once the final job location is ready for the card's spec version; otherwise
 * the location section is opened instead.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.R
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.PriceCard
import om.tikram.app.data.repo.Remote
import om.tikram.app.feature.roles.StaffAskSendScreen

fun startDiagnosisInvite(
    model: FlowModel,
    specId: String,
    choice: DiagnosisCardChoice,
    onBlocked: () -> Unit,
    onFailure: () -> Unit,
    onUnavailable: () -> Unit,
    onStarted: () -> Unit,
) {
    // With no bookable card, only onUnavailable runs and no round is started.
    val card = choice.bookable ?: run {
        onUnavailable()
        return
    }
    model.startRound(
        specId = specId,
        cardId = card.id,
        specVersion = card.jobSpecVersion,
        onBlocked = onBlocked,
        onFailure = onFailure,
        onStarted = onStarted,
    )
}

fun openDiagnosisDetails(model: FlowModel, go: (String) -> Unit) {
    model.continueSameRequest(go)
}

/** Only a routed spec gets a card: the bookable choice, else the first card not marked unavailable. */
fun staffSendCard(cards: List<PriceCard>, status: String?): PriceCard? {
    if (status != "routed") return null
    return diagnosisCardChoice(cards, null, status).bookable
        ?: cards.firstOrNull { it.available != false }
}

fun revealFinalLocationForAction(model: FlowModel, spec: JobSpec) {
    model.openFinalJobLocation(spec, withMap = true)
}

@Composable
fun StaffSendRoute(
    model: FlowModel,
    view: AskView,
    cards: Remote<List<PriceCard>>,
    back: () -> Unit,
    go: (String) -> Unit,
    replace: (String) -> Unit,
) {
    // The household load is keyed on this scope and on model.reloadTick.
    val listScope = activeListScope(
        model.backend.session.state.collectAsStateWithLifecycle().value,
        model.backend.contexts.active.collectAsStateWithLifecycle().value,
    )
    val householdRemote by rememberScopedLoad(listScope, model.reloadTick) {
        model.backend.home.household()
    }
    val spec = view.spec
    val card = cards.valueOrNull
    if (spec == null || card == null) {
        AskHolding(
            specRemote = view.specRemote,
            cards = cards,
            onRetry = remember(model) { { model.retry() } },
            onForward = remember(model, go) {
                {
                    // The composer is marked open before moving to the describe route.
                    model.setComposerOpen(true)
                    go("ak-describe")
                }
            },
        )
        return
    }
    val sendCard = staffSendCard(card, spec.status)
    // The hypothesis with the highest p names the screen; an empty list, or a blank label, falls
    // back to the generic staff report title.
    val dx = spec.hypotheses.maxByOrNull { it.p }
    // Keyed on spec.id, so a different spec starts unsent; once true, cardReady turns false and
    // the send button stays disabled.
    var staffSent by remember(spec.id) { mutableStateOf(false) }
    val dxTitle = dx?.label?.takeIf { it.isNotBlank() } ?: stringResource(R.string.rn_staff_report)
    val problem = customerWords(model.typed, view.firstCustomer)
    StaffAskSendScreen(
        dxTitle = dxTitle,
        problem = problem,
        ownerFirstName = ownerFirstName(householdRemote.valueOrNull),
        cardReady = sendCard != null && !staffSent,
        sending = model.roles.staffAskBusy,
        sent = staffSent,
        onBack = back,
        onSend = remember(sendCard, model, spec) {
            {
                if (sendCard != null) {
                    // A card without an id makes the tap do nothing.
                    sendCard.id?.let { cardId ->
                        if (model.locationReadyFor(spec, sendCard.jobSpecVersion, true)) {
                            model.sendStaffForApproval(spec.id, cardId, sendCard.jobSpecVersion) {
                                staffSent = true
                            }
                        } else {
                            revealFinalLocationForAction(model, spec)
                        }
                    }
                }
            }
        },
        onHome = remember(model, replace) { { replace(model.homeRoute()) } },
        finalLocationSection = {
            FinalJobLocationSection(model, spec, go)
        },
    )
}
