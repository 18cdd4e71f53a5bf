package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.QuestionAsk

/** Safety event ids the customer has already been shown. */
private val safetyOpened = mutableSetOf<String>()

/**
 * True while the ask thread must stay on Describe: entry is required, the
 * composer is open, a turn is pending, or a customer text, image or voice
 * message came in after the last card.
 */
fun holdDescribe(model: FlowModel, view: AskView): Boolean {
    // Any of these flags holds Describe even when no safety card has been shown yet.
    if (model.describeEntryRequired || model.composerOpen || model.turnPending) return true
    // With no card, incoming messages alone never hold Describe.
    val safety = view.lastCard ?: return false
    return view.messages.any { message ->
        message.seq > safety.seq &&
            message.senderKind == "customer" &&
            (message.kind == "text" || message.kind == "image" || message.isVoice)
    }
}

/** Replaces the Ask screen with the step the thread points at. */
@Composable
fun AskFollower(model: FlowModel, view: AskView, current: String, replace: (String) -> Unit) {
    val raw = askTarget(model, view)
    // The safety card is only looked up when the raw target is the safety screen.
    val safety = if (raw == "ak-safety") openSafetyCard(model, view) else null
    val safetyId = safety?.let { safetyIdOf(it) }
    val followed = followedAskTarget(
        current,
        raw,
        safetyId,
        (model.describeSafetyRecovery as? DescribeSafetyRecovery.Hold)?.eventId,
    )
    // Understand always goes back to Describe; Diagnosis from Describe only for staff.
    val target = if (
        followed != "ak-understand" &&
        (current != "ak-describe" || followed != "ak-diagnosis" || model.currentHouseholdAccess().isStaff)
    ) {
        followed
    } else {
        "ak-describe"
    }
    // Null unless the target is the safety screen, so other targets do not restart the effect
    // below on a safety id change.
    val safetyIdKey = safetyId.takeIf { target == "ak-safety" }

    // On Describe, stay put while it holds or the target is the invite or
    // offers screen; only a safety target still moves on.
    val holdDescribe = current == "ak-describe" &&
        (holdDescribe(model, view) || target == "mt-invite" || target == "mt-offers")

    val owedValveQuestion = model.owedGasValveQuestion(view.messages)
    val answerInFlight = model.visibleOptimisticCardAnswers().any { it.thinking }
    // Sends the owed gas valve Yes once no turn or card answer is pending.
    LaunchedEffect(owedValveQuestion, model.turnPending, answerInFlight) {
        // Waits until no turn or card answer is pending; the effect reruns when either key
        // changes.
        if (owedValveQuestion != null && !model.turnPending && !answerInFlight) {
            model.deliverOwedGasValveYes(owedValveQuestion)
        }
    }

    LaunchedEffect(target, safetyIdKey, holdDescribe) {
        // Already on the safety screen, so this id counts as shown before followAsk is consulted.
        if (current == "ak-safety" && safetyIdKey != null) safetyOpened += safetyIdKey
        // While Describe holds, only a safety target can move on.
        if (target == null || target == current || (holdDescribe && target != "ak-safety")) return@LaunchedEffect
        // From self test a raw Understand target always moves, to Describe after the redirect
        // above, whatever the ranks say.
        if ((current == "ak-selftest" && raw == "ak-understand") ||
            followAsk(FlowModel.askRank(current), FlowModel.askRank(target), target == "ak-safety", safetyIdKey, safetyOpened)
        ) {
            // The id is recorded before replacing, so the same card is counted as shown on later
            // passes.
            if (safetyIdKey != null) safetyOpened += safetyIdKey
            replace(target)
        }
    }
}

/**
 * Pure decision for `AskFollower`'s relocation. Mostly the plain `raw` target,
 * but a customer on the Describe gate ([current]) is sent to Describe rather
 * than onto the safety screen when the gate is holding this exact safety card
 * (`polledEventId == recoveryEventId`).
 */
internal fun followedAskTarget(
    current: String,
    raw: String?,
    polledEventId: String?,
    recoveryEventId: String?,
): String? =
    when {
        // Only Describe with a safety target can be changed; every other case passes raw through.
        current != "ak-describe" || raw != "ak-safety" -> raw
        // The null check keeps two missing ids from counting as a match.
        polledEventId != null && polledEventId == recoveryEventId -> "ak-describe"
        else -> raw
    }

/**
 * True only when the Describe gate is still holding this exact event.
 */
internal fun sameHeldDescribeSafetyEvent(
    model: FlowModel,
    safetyId: String?,
): Boolean {
    // Any recovery state other than Hold counts as not holding.
    val recovery = model.describeSafetyRecovery as? DescribeSafetyRecovery.Hold ?: return false
    return model.describeEntryRequired &&
        safetyId != null &&
        recovery.threadId == model.threadId &&
        recovery.eventId == safetyId
}

/**
 * True when Describe is held, the target is Describe, and an accepted gas
 * acknowledgement for this safety event allows returning to it.
 */
internal fun returnToHeldDescribeAfterAck(
    model: FlowModel,
    safetyId: String?,
    target: String?,
): Boolean =
    model.describeEntryRequired &&
        target == "ak-describe" &&
        safetyId != null &&
        model.acceptedGasAckForHeldDescribeReturn(safetyId, model.threadId)

/**
 * Finds the gas valve question for a safety event, looking only at messages
 * from its safety card up to the next safety card within the same session.
 */
internal fun gasValveForRecovery(
    messages: List<Message>,
    eventId: String,
    questions: Map<String, QuestionAsk>,
    answers: Map<String, String>,
): GasValveInThread? {
    // If the event's card appears more than once, the latest one starts the scope.
    val card = messages.lastOrNull { it.kind == "safety_card" && safetyIdOf(it) == eventId } ?: return null
    // The next safety card's seq is an exclusive upper bound; with none, the scope runs to the
    // end.
    val nextSafety = messages.filter { it.kind == "safety_card" && it.seq > card.seq }.minOfOrNull { it.seq }
    // A missing session id on either the card or the message counts as the same session.
    val scoped = messages.filter { message ->
        message.seq >= card.seq &&
            (nextSafety == null || message.seq < nextSafety) &&
            (
                card.sessionId == null ||
                    message.sessionId == null ||
                    message.sessionId == card.sessionId
                )
    }.filter { message ->
        // Keep everything except question cards that are not the gas valve question.
        message.kind != "question_card" ||
            cardString(message.card, "card_code") == "QC.SAFETY.GAS_VALVE_CLOSED" ||
            cardString(message.card, "question_ask_id")?.let { questions[it]?.cardCode } == "QC.SAFETY.GAS_VALVE_CLOSED"
    }
    return gasValveInThread(scoped, questions, answers)
}

internal fun prestartGasValveControl(
    model: FlowModel,
    messages: List<Message>,
): PrestartGasValveControl? {
    // Applies only before recovery exists and while Describe entry is required.
    if (!model.describeEntryRequired || model.describeSafetyRecovery != null) return null
    // Only the latest safety card is checked; if it is not gas, there is no control.
    val card = messages.lastOrNull { it.kind == "safety_card" } ?: return null
    if (cardString(card.card, "class") != "gas") return null
    val eventId = safetyIdOf(card) ?: return null
    if (!model.acceptedGasAckForDescribe(eventId, model.threadId)) return null
    val valve = gasValveForRecovery(messages, eventId, model.questions, model.answers)
    val ask = valve?.questionId?.let { model.questions[it] }
    val askMatches = ask != null &&
        ask.cardCode == "QC.SAFETY.GAS_VALVE_CLOSED" &&
        ask.state == "asked" &&
        (ask.safetyEventId == null || ask.safetyEventId == eventId)
    val overlay = model.visibleOptimisticCardAnswers().lastOrNull {
        it.questionId == valve?.questionId && it.threadId == model.threadId && it.failed
    }
    val awaitingYes = valve?.answeredYes == true && !model.turnPending
    return PrestartGasValveControl(
        eventId = eventId,
        questionId = valve?.questionId,
        text = valve?.text.orEmpty(),
        yesLabel = valve?.yesLabel,
        noLabel = valve?.noLabel,
        showActions =
            askMatches &&
                valve?.questionId != null &&
                valve.answeredYes == null &&
                !model.answers.containsKey(valve.questionId) &&
                model.gasValveGate != GasValveGate.Unsafe &&
                !model.turnPending,
        unsafe = model.gasValveGate == GasValveGate.Unsafe || valve?.answeredYes == false,
        failedAnswerId = overlay?.clientMessageId,
        // A Yes is on record, no failed answer is shown and no turn is pending.
        answeredYes = awaitingYes && overlay == null,
    )
}
