package om.tikram.app.flow

import om.tikram.app.data.cmf.CmfList
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfString
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.design.SafetyHazard

/**
 * Entries must be lowercase with no trailing punctuation, because the ask text is normalised that
 * way before lookup.
 */
private val GAS_VALVE_TEXTS = setOf(
    "is the cylinder valve closed and are the windows open",
    "is the cylinder valve closed and the smell gone",
)

/** Fixed card code of the gas-valve ask; matches even when the ask text differs. */
const val GAS_VALVE_CARD_CODE = "QC.SAFETY.GAS_VALVE_CLOSED"

/** Rank of a question ask; a move to another ask at this same rank is still followed. */
const val ASK_QUESTION_RANK = 2

/** Maps a safety-card class id to the hazard pill kind. */
fun safetyKind(safetyClass: String?): SafetyKind = when (safetyClass) {
    "gas" -> SafetyKind.Gas
    "bite" -> SafetyKind.BiteSting
    "water_near_electrics" -> SafetyKind.Water
    "injury" -> SafetyKind.Injury
    "sparks" -> SafetyKind.Fire
    else -> SafetyKind.Other
}

/**
 * The safety class to show at once for a typed reply, or null. Only a "safety" cue outside the
 * pest and building topics whose English text or id names sparks, burning or overheating yields
 * "sparks"; a "gas" cue yields null.
 */
fun immediateSparksClass(id: String, cue: String?, english: String?): String? {
    if (cue == "gas") return null
    if (cue != "safety") return null
    // Pest and building topics never raise a sparks card.
    if (id.startsWith("pest.") || id.startsWith("building.")) return null
    // A missing English text returns null even when the id names sparks, so the id checks apply
    // only alongside a text.
    val en = english?.lowercase() ?: return null
    // The text is lowercased first, so "Burnt" matches; the id checks stay case-sensitive.
    val sparks = en.contains("spark") || en.contains("burning smell") ||
        en.contains("hot socket") || en.contains("burnt") || en.contains("overheating") ||
        id.contains("burning-smell") || id.contains("spark")
    return if (sparks) "sparks" else null
}

/** The first server step telling everyone out of the water, or null when there is none. */
fun waterShockLine(serverSteps: List<String>): String? =
    serverSteps.firstOrNull { it.contains("Get everyone out of the water") }

/** Hazard pill for a card of this kind; [SafetyKind.Other] carries no pill. */
fun SafetyKind.hazard(): SafetyHazard? = when (this) {
    SafetyKind.Water -> SafetyHazard.WaterElectric
    SafetyKind.Gas -> SafetyHazard.Gas
    SafetyKind.Fire -> SafetyHazard.Fire
    SafetyKind.BiteSting -> SafetyHazard.BiteSting
    SafetyKind.Injury -> SafetyHazard.Injury
    SafetyKind.Other -> null
}

/** Safely read a non-blank string field off a loose card payload (missing/blank → null). */
fun cardString(card: CmfObject?, name: String): String? =
    try {
        // Any exception from reading the loose payload also yields null.
        card?.string(name)?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

/** True when this is the verbatim gas-valve ask (by text or its fixed card code). */
fun isGasValveQuestion(text: String?, cardCode: String?): Boolean {
    // The card code is checked first, so a reworded ask still matches.
    if (cardCode == GAS_VALVE_CARD_CODE) return true
    // Surrounding spaces and trailing '?', Arabic '؟', '.' and '!' are stripped, so "Is the
    // cylinder valve closed and the smell gone؟ " matches.
    val norm = text?.trim()?.trimEnd('?', '\u061F', '.', '!')?.trim()?.lowercase()
    return norm != null && norm in GAS_VALVE_TEXTS
}

/** True for a yes-valve value (chip label OR stable code both count). */
fun gasValveIsYes(labelOrCode: String?): Boolean {
    val v = labelOrCode?.trim()?.lowercase() ?: return false
    // Trimmed and case-insensitive, so " YES" or the "safe_continue" code both count.
    return v == "yes" || v == "y" || v == "safe_continue"
}

/**
 * The customer's gas-valve decision from their `card_answer` to this gas-valve ask: true for a yes
 * choice, false for any other choice or a `dont_know` / `not_done` answer, and null when the message
 * is not the customer's answer linked to [questionId], or its chip selection is ambiguous or empty.
 */
fun canonicalGasValveDecision(
    message: Message?,
    questionId: String,
    ask: QuestionAsk?,
): Boolean? {
    if (ask == null || ask.cardCode != GAS_VALVE_CARD_CODE) return null
    if (message == null || message.kind != "card_answer" || message.senderKind != "customer") return null
    val answeredAskId = message.card?.let { cardString(it, "question_ask_id") }
    // A missing or different linked id is an unlinked reuse, so null.
    if (answeredAskId == null || !answeredAskId.equals(questionId, ignoreCase = true)) return null
    val c = message.card ?: return null
    // These flags override any chip, so a chip plus dont_know is false.
    if (c.bool("dont_know") == true || c.bool("not_done") == true) return false
    val chips = c.strings("chips")
    if (chips.size > 1) return null // ambiguous multi-select → unknown
    // With no chip, the typed text is the choice; a blank text gives null.
    val choice = chips.singleOrNull() ?: message.text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A choice that is not itself a yes word still counts when it names one of this ask's yes chips.
    return gasValveIsYes(choice) ||
        ask.chips.any { (gasValveIsYes(it.code) || gasValveIsYes(it.label)) && (choice == it.code || choice == it.label) }
}

/**
 * The newest gas-valve question in the thread: its ask text (or the card text), the labels of the
 * ask's yes and no chips, and whether the recorded answer is yes (null when there is no answer).
 */
fun gasValveInThread(
    messages: List<Message>,
    questions: Map<String, QuestionAsk>,
    answers: Map<String, String>,
): GasValveInThread? {
    // The last match is taken, so a repeated gas-valve ask replaces older ones.
    val card = messages.lastOrNull { m -> isValveMessage(m, questions) } ?: return null
    val qid = cardString(card.card, "question_ask_id")
    val ask = qid?.let { questions[it] }
    val text = ask?.text?.takeIf { it.isNotBlank() } ?: card.text.orEmpty()
    val yesChip = ask?.chips?.firstOrNull { gasValveIsYes(it.code) || gasValveIsYes(it.label) }
    // The first chip reading as no or unsure; an "unsure" chip listed before "no" supplies
    // noLabel.
    val noChip = ask?.chips?.firstOrNull {
        gasValveIsNo(it.code) || gasValveIsNo(it.label)
    }
    // The stored answer first, else the customer's reply to this card in the thread.
    val answer = qid?.let { answers[it]?.takeIf { a -> a.isNotBlank() } ?: replyAfter(messages, card, it) }
    val answeredYes = when {
        answer.isNullOrBlank() -> null
        // Yes-chip labels and codes must match exactly, case included; only plain yes words ignore
        // case.
        gasValveIsYes(answer) || (yesChip != null && (answer == yesChip.label || answer == yesChip.code)) -> true
        else -> false
    }
    return GasValveInThread(
        questionId = qid,
        text = text,
        yesLabel = yesChip?.label,
        noLabel = noChip?.label,
        answeredYes = answeredYes,
    )
}

/** The `safety_event_id` of the newest unacknowledged `gas` safety card in the thread, or null. */
fun openGasSafetyId(
    messages: List<Message>,
    acked: Collection<String>,
): String? {
    // Cards without a safety_event_id never match, since they cannot be acknowledged.
    val card = messages.lastOrNull { m ->
        m.kind == "safety_card" && cardString(m.card, "class") == "gas" &&
            cardString(m.card, "safety_event_id")?.let { it !in acked } == true
    }
    return card?.let { cardString(it.card, "safety_event_id") }
}

private fun isValveMessage(
    m: Message,
    questions: Map<String, QuestionAsk>,
): Boolean {
    if (m.kind != "question_card") return false
    val qid = cardString(m.card, "question_ask_id")
    val ask = qid?.let { questions[it] }
    // The ask's text and code win over the card's own copies.
    return isGasValveQuestion(ask?.text ?: m.text, ask?.cardCode ?: cardString(m.card, "card_code"))
}

/** True for a no or unsure valve value (chip label or code). */
private fun gasValveIsNo(labelOrCode: String?): Boolean {
    val v = labelOrCode?.trim()?.lowercase() ?: return false
    return v == "no" || v == "n" || v == "not sure" || v == "unsure" || v == "dont_know" || v == "don't know"
}

private fun replyAfter(
    messages: List<Message>,
    card: Message,
    questionId: String,
): String? {
    val i = messages.indexOfFirst { it.id == card.id }
    // A card not in the list has no reply; only messages after it are searched, first match wins.
    if (i < 0) return null
    return messages
        .drop(i + 1)
        .firstOrNull { m ->
            m.senderKind == "customer" && m.kind == "card_answer" &&
                cardString(m.card, "question_ask_id") == questionId
        }
        ?.text?.takeIf { it.isNotBlank() }
}

/** The first number in a "circuit 7"-style case hint, or null. */
fun circuitNumber(hint: String?): Int? = hint?.let { Regex("""\d+""").find(it)?.value?.toIntOrNull() }

/**
 * Whether to follow a newly arrived ask: a higher rank always, an equal rank only at the question
 * rank, and a safety card at another rank only when its id has not been opened yet.
 */
fun followAsk(
    currentRank: Int,
    targetRank: Int,
    targetIsSafety: Boolean,
    safetyId: String?,
    opened: Set<String>,
): Boolean =
    targetRank > currentRank ||
        (targetRank == currentRank && currentRank == ASK_QUESTION_RANK) ||
        (targetIsSafety && targetRank != currentRank && safetyId != null && safetyId !in opened)

// --- round clock ------------------------------------------------------------------------------
// The server ships `closes_in_s`; the app counts down from the elapsed-time reading taken when
// that message arrived, measured on the same elapsed clock at render.

/**
 * Remaining round window in ms, or null when the server sent no countdown. A negative `closesInS`,
 * `receivedElapsedMs` or `nowElapsedMs` is treated as invalid and also returns null; only an
 * actual zero remaining time returns `0`.
 */
fun roundRemainingMs(closesInS: Long?, receivedElapsedMs: Long?, nowElapsedMs: Long): Long? {
    val total = closesInS?.takeIf { it >= 0 } ?: return null
    val anchor = receivedElapsedMs?.takeIf { it >= 0 } ?: return null
    if (nowElapsedMs < 0) return null
    // Keeps total * 1000 from overflowing; huge countdowns clamp to Long.MAX_VALUE.
    val totalMs = if (total > Long.MAX_VALUE / 1000L) Long.MAX_VALUE else total * 1000L
    // A clock reading before the anchor counts as zero elapsed. Example: 90 s, anchor 10_000, now
    // 40_000 gives 60_000; past expiry gives 0.
    return (totalMs - (nowElapsedMs - anchor).coerceAtLeast(0L)).coerceAtLeast(0L)
}

/** Remaining whole minutes, rounded up and clamped to Int range. */
fun closesInMinutes(remainingMs: Long): Int {
    // Negative input is read as zero.
    val safeMs = remainingMs.coerceAtLeast(0L)
    // Rounds up: 60_001 ms gives 2, 60_000 gives 1, 0 gives 0.
    return (safeMs / 60_000L + if (safeMs % 60_000L != 0L) 1 else 0)
        .coerceAtMost(Int.MAX_VALUE.toLong())
        .toInt()
}

/**
 * True once the room can take no quotes: the server reports a terminal round state
 * (closed/awarded/expired/cancelled), or the local countdown has reached zero.
 */
fun isRoundClosed(status: String?, remainingMs: Long?): Boolean =
    status in setOf("closed", "awarded", "expired", "cancelled") || remainingMs == 0L

/**
 * The no-offers line for the current room, or null once a fixer has offered (offers > 0).
 * A closed round yields Closed; a topped-up round yields AskedOneMore when exactly one more
 * fixer was invited and AskedMore otherwise.
 */
fun noOfferLine(
    status: String?,
    offers: Int,
    remainingMs: Long?,
    invitedNow: Int?,
    invitedBefore: Int?,
): NoOfferLine? {
    // Any offer hides the line, even in a closed round.
    if (offers > 0) return null
    // Closed wins over topped_up when both hold.
    if (isRoundClosed(status, remainingMs)) return NoOfferLine.Closed
    return when (status) {
        "topped_up" ->
            if (invitedNow != null && invitedBefore != null && invitedNow - invitedBefore == 1) {
                NoOfferLine.AskedOneMore
            } else {
                NoOfferLine.AskedMore
            }
        else -> null
    }
}

/** The requested slot start from the job spec, rendered in Muscat time, or null when blank. */
fun requestedTime(spec: JobSpec?): String? {
    // The window is a list (its first item is the start) or a single string.
    val value = spec?.slots?.get("schedule.window")?.value
    val start = when (value) {
        is CmfList -> (value.items.firstOrNull() as? CmfString)?.value
        is CmfString -> value.value
        else -> null
    }
    return muscatTime(start).takeIf { it.isNotBlank() }
}
