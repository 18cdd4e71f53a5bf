/*
 * Builds the safety screen for the current thread. It merges three sources in priority order: the
 * open safety card's payload, the thread's pinned safety event (loaded asynchronously), and the
 * card kept on the model from an earlier visit. Fresh server values are written back to
 * model.shownSafetyCard after each composition, so the next entry can fall back to them. The
 * gas-valve question is taken from the thread when the server asked it, or shown locally
 * otherwise. The actions update the model and navigate with replace, mostly to "ak-describe".
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import om.tikram.app.R
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.design.MicUi
import om.tikram.app.design.SafetyHazard
import om.tikram.app.design.TopBarBackHandler
import om.tikram.app.design.emergencyStringResource
import om.tikram.app.feature.ask.BreakerBoardUi
import om.tikram.app.feature.ask.SafetyScreen
import om.tikram.app.feature.ask.SafetyUiState

// The safety route: draws the safety card for the current thread, works out the steps,
// hint, title and gas-valve choices, and wires the actions to the model.
@Composable
fun SafetyRoute(
    model: FlowModel,
    back: () -> Unit,
    replace: (String) -> Unit,
    /** Used when leaving the safety screen from a local hold; defaults to [back]. */
    home: () -> Unit = back,
) {
    // A pending earlier-gas recovery replaces the whole safety screen.
    val earlierGas = model.earlierGasState
    if (earlierGas != null) {
        EarlierGasRequestCard(model, earlierGas, replace)
        return
    }
    val context = LocalContext.current
    // Follow the live thread so a safety card that lands on it is routed here.
    val view = rememberAskView(model)
    AskFollower(model, view, "ak-safety", replace)
    val card = openSafetyCard(model, view)
    val payload: CmfObject? = card?.card
    // Null when there is no open card; the pinned-event filter below then accepts any pinned
    // event.
    val cardSafetyId: String? = card?.let { safetyIdOf(it) }
    // The thread's pinned safety event, used when it matches the open card (or there is none).
    val threadId = model.threadId
    // Keyed only on model, the loader reads model.threadId when it runs rather than capturing an
    // id. threadId is also passed to rememberLoad as its key.
    val loadThread = remember(model) {
        suspend { model.threadId?.let { pinnedThreadOf(model.backend.ask, it) } }
    }
    val thread by rememberLoad(threadId, load = loadThread)
    // A pinned event whose id differs from the open card's safety id is dropped, so a stale event
    // cannot mix its steps or hint into a newer card.
    val pinnedSafetyEvent = thread.valueOrNull?.pinnedSafetyEvent
        ?.takeIf { cardSafetyId == null || it.id == cardSafetyId }
    // Without a card, a picker text or a local hold means the screen was opened from the picker.
    val fromPicker = card == null && (model.pickerSafetyText != null || model.localSafetyHold)
    val keptCard = safetyCardToKeep(
        model.shownSafetyCard,
        model.threadId,
        card != null,
        pinnedSafetyEvent != null,
        fromPicker,
    )
    // The open card's id wins; the kept card's id is used only when no card is open.
    val safetyId = cardSafetyId ?: keptCard?.safetyId
    val serverClass: String? = payloadString(payload, "class") ?: pinnedSafetyEvent?.safetyClass
    // From the picker, the picker class is used even when it is null, and server or kept classes
    // are ignored; otherwise the server class, then the kept class.
    val kind = safetyKind(if (fromPicker) model.pickerSafetyClass else serverClass ?: keptCard?.safetyClass)
    // Fresh steps come from the card, then the pinned event; the kept card fills in when both are empty.
    val freshSteps = payloadStrings(payload, "steps")
        .ifEmpty { pinnedSafetyEvent?.steps ?: emptyList() }
        .filter { it.isNotBlank() }
    // Example: a card with steps ["", " "] filters to empty, falls back to the pinned event's
    // steps, and then to the kept card's steps.
    val serverSteps = freshSteps.ifEmpty { keptCard?.steps ?: emptyList() }
    val steps = if (serverSteps.isNotEmpty()) {
        serverSteps.map { AnnotatedString(it) }
    } else {
        // With no server steps at all, the generic steps for the kind are shown.
        fallbackSafetySteps(kind)
    }
    val freshHint: String? = payloadString(payload, "circuit_hint") ?: pinnedSafetyEvent?.circuitHint
    val circuitHint: String? = freshHint ?: keptCard?.circuitHint
    val circuit = circuitNumber(circuitHint)
    // A hint with no circuit number that circuitNumber can read gives no breaker board, although
    // the hint still counts as present.
    val breakerBoard = if (circuitHint != null && circuit != null) {
        BreakerBoardUi(
            circuit = circuit,
            label = circuitHint,
            description = stringResource(R.string.p0_aks_board_described, circuitHint),
        )
    } else {
        null
    }
    // Blank pinned titles fall through to the kept card and then the kind's default title.
    val freshTitle = payloadString(payload, "title")
        ?: pinnedSafetyEvent?.title?.takeIf { it.isNotBlank() }
    val title = freshTitle
        ?: keptCard?.title
        ?: safetyTitle(kind)
    val freshSub = payloadString(payload, "sub")
    val sub = freshSub ?: keptCard?.sub
    // Keep what the server showed so the card survives a re-entry without a fresh push.
    val keepThread = model.threadId
    // Only fresh values are saved, never the kept ones, so an entry with nothing fresh does not
    // overwrite the kept card. SideEffect runs the write after the composition is applied, not
    // during it.
    if (!fromPicker && (card != null || pinnedSafetyEvent != null) && keepThread != null) {
        SideEffect {
            model.shownSafetyCard = ShownSafetyCard(
                keepThread, safetyId, serverClass, freshTitle, freshSub, freshSteps, freshHint,
            )
        }
    }
    // Acknowledgement is tracked per safety id, so a card without an id can never count as acked.
    val acked = safetyId != null && safetyId in model.safetyAcked
    val target = askTarget(model, view)
    val inlineHeldEvent = sameHeldDescribeSafetyEvent(model, safetyId)
    val returnToHeldDescribe = returnToHeldDescribeAfterAck(model, safetyId, target)
    // This effect restarts whenever acked, target or returnToHeldDescribe changes. Once acked, it
    // leaves for "ak-describe" when there is no ask target or a held describe is waiting.
    LaunchedEffect(acked, target, returnToHeldDescribe) {
        if (acked && (target == null || returnToHeldDescribe)) {
            replace("ak-describe")
        }
    }
    val gas = kind == SafetyKind.Gas
    // The thread is searched for a valve question only when the kind is gas.
    val valve = if (gas) gasValveInThread(view.messages, model.questions, model.answers) else null
    val valveOnCard = valveOnCard(gas, model.gasValveGate, valve)
    val showServer = valveOnCard == ValveOnCard.Server
    val showLocal = valveOnCard == ValveOnCard.Local
    val valveYes = stringResource(R.string.p0_safety_gas_valve_yes)
    val valveNo = stringResource(R.string.p0_safety_gas_valve_no)
    val safetyClass = if (fromPicker) model.pickerSafetyClass else serverClass ?: keptCard?.safetyClass
    val words = customerHazardWords(
        view.messages,
        listOfNotNull(model.pickerSafetyText, model.typed, view.firstCustomerWords),
    )
    // The hazard counts as unresolved when the customer says so, the card came back,
    // the valve is still open, or the gas is still smelt.
    val returned = safetyClass != null && safetyCardsOf(view.messages, safetyClass) >= 2
    val valveStillOpen = gas && valve?.answeredYes == false
    val unresolved = model.hazardUnresolved || returned || valveStillOpen ||
        (gas && model.gasValveGate == GasValveGate.Unsafe) ||
        (safetyClass == "gas" && gasSmellReturned(words))
    // The unresolved prompt is offered only while the hazard is not yet marked unresolved, so it
    // is not asked again once the customer has said so.
    val offer = urgentCallout(safetyClass, words, unresolved)
    val unresolvedPrompt = if (unresolved) null else unresolvedPrompt(safetyClass, words)
    // During a local hold, the top bar's back goes through leaveSafety, the same path as onBack.
    if (model.localSafetyHold) {
        TopBarBackHandler { model.leaveSafety(back, home) }
    }
    // The arguments are positional, so their order must match SafetyUiState's constructor.
    val state = SafetyUiState(
        card?.text ?: "",
        model.pickerSafetyText ?: model.typed ?: view.firstCustomerWords ?: "",
        title,
        sub ?: stringResource(R.string.aks_sub),
        steps,
        breakerBoard,
        stringResource(R.string.akd_field),
        false,
        acked,
        // The server's valve question, or the generic one.
        when {
            showServer -> valve?.text?.takeIf { it.isNotBlank() }
                ?: stringResource(R.string.p0_safety_gas_valve_q)
            showLocal -> stringResource(R.string.p0_safety_gas_valve_q)
            else -> null
        },
        when {
            showServer -> valve?.yesLabel ?: valveYes
            showLocal -> valveYes
            else -> null
        },
        when {
            showServer -> valve?.noLabel ?: valveNo
            showLocal -> valveNo
            else -> null
        },
        if (!showServer && !showLocal && model.gasValveGate != GasValveGate.Unsafe) 0 else model.gasValveReveal,
        if (gas && model.gasValveGate == GasValveGate.Unsafe) {
            emergencyStringResource(R.string.p0_safety_gas_outside)
        } else {
            null
        },
        unresolvedPromptText(unresolvedPrompt),
        unresolvedChoiceLabels(unresolvedPrompt),
        when (offer?.hazard) {
            UrgentHazard.Gas -> stringResource(R.string.uc_action_gas)
            UrgentHazard.Electrical -> stringResource(R.string.uc_action_electrical)
            null -> null
        },
        if (offer != null) emergencyStringResource(R.string.uc_disclaimer) else null,
    )
    val ui: MicUi? = rememberMicUi(model)
    // The "sparks_shock" alert shows no hazard graphic; otherwise it comes from the kind.
    val activeHazard: SafetyHazard? = if (payloadString(payload, "alert_id") == "sparks_shock") null else hazard(kind)
    SafetyScreen(
        state = state,
        onBack = {
            if (inlineHeldEvent || returnToHeldDescribe) {
                replace("ak-describe")
            } else {
                model.leaveSafety(back, home)
            }
        },
        onDone = {
            model.ackSafety(safetyId, gas, valve)
            replace("ak-describe")
        },
        onCall = { ExternalLaunch.start(context, ExternalLaunch.emergencyDialIntent(context)) },
        onMic = { model.openComposer(true) },
        onCamera = { model.composerOpen = true },
        onType = { model.composerOpen = true },
        mic = ui,
        onValveYes = remember(valve, model, valveYes, safetyId, replace) {
            {
                // A server question is answered with its question id; without one, the answer is
                // recorded locally through answerGasValveLocally.
                if (valve != null) {
                    model.submitAnswer(valve.questionId, valveYes, safetyId)
                } else {
                    model.answerGasValveLocally(true, safetyId)
                }
                replace("ak-describe")
            }
        },
        onValveNo = remember(valve, model, valveNo, safetyId, replace) {
            {
                if (valve != null) {
                    model.submitAnswer(valve.questionId, valveNo, safetyId)
                } else {
                    model.answerGasValveLocally(false, safetyId)
                }
                replace("ak-describe")
            }
        },
        hazard = activeHazard,
        onUrgent = remember(offer, safetyClass, model, replace) {
            {
                // Nothing happens unless both an offer and an urgent danger exist for the class.
                val callout = offer
                val hazard = urgentDanger(safetyClass)
                if (callout != null && hazard != null) {
                    model.openUrgentCallout(callout, hazard)
                    replace("ak-urgent-callout")
                }
            }
        },
        onUnresolved = remember(model) {
            { model.markHazardUnresolved() }
        },
    )
    // Drawn with the screen so the model can raise it from any of these actions.
    RequestHomeChoiceDialog(model)
}
