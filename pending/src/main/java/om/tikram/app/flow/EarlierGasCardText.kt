/*
 * Builds the text shown on question cards in the ask flow. It resolves string resources for
 * unresolved prompts and safety kinds, and turns question-card messages into CardLine rows using
 * the question states in model.questions. It also rebuilds a readable answer for a card from its
 * reply message: the chip labels passed in, or else the labels posted on the card itself. Reads of
 * CmfObject payloads are wrapped so that malformed fields give null or an empty list instead of
 * throwing. A private composable offers a retry chip that sends a failed earlier-gas answer again
 * through the model.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.model.Chip
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.richEmergencyStringResource
import om.tikram.app.design.richStringResource

/**
 * Draws nothing unless failed is non-null; the chip's click passes replace through to the model,
 * so the model reports the new Remote state by calling replace.
 */
@Composable
private fun EarlierGasRequestCard(
    model: FlowModel,
    remoteState: State<Remote<List<Message>>>,
    failed: EarlierGasAnswer?,
    replace: (Remote<List<Message>>) -> Unit,
) {
    val remote by remoteState
    // Keying on the current Remote value drops and rebuilds the chip whenever the remote list
    // changes, so no state remembered inside it outlives that change.
    key(remote) {
        if (failed != null) {
            // Retry sends the answer that failed again.
            MockChip(
                label = stringResource(R.string.topbar_retry),
                onClick = { model.answerEarlierGasQuestion(failed.questionId, failed.code, replace) },
            )
        }
    }
}

@Composable
internal fun unresolvedPromptText(prompt: UnresolvedPrompt?): String? = when (prompt) {
    null -> null
    UnresolvedPrompt.Water -> stringResource(R.string.uc_prompt_water)
    UnresolvedPrompt.Sparks -> stringResource(R.string.uc_prompt_sparks)
}

@Composable
internal fun unresolvedChoiceLabels(prompt: UnresolvedPrompt?): List<String> = when (prompt) {
    null -> emptyList()
    UnresolvedPrompt.Water -> listOf(
        stringResource(R.string.uc_water_board),
        stringResource(R.string.uc_power_off),
    )
    UnresolvedPrompt.Sparks -> listOf(
        stringResource(R.string.uc_power_off),
        stringResource(R.string.uc_sparks_back),
    )
}

/**
 * Returns null for a missing payload, a missing field, a blank value or any exception thrown while
 * reading, so callers only have to check for null.
 */
internal fun payloadString(payload: CmfObject?, name: String): String? = try {
    payload?.string(name)?.ifBlank { null }
} catch (_: Exception) {
    null
}

/**
 * Any read failure becomes an empty list, the same result as an absent field.
 */
internal fun payloadStrings(payload: CmfObject?, name: String): List<String> = try {
    payload?.strings(name) ?: emptyList()
} catch (_: Exception) {
    emptyList()
}

@Composable
internal fun safetyTitle(kind: SafetyKind): String = when (kind) {
    SafetyKind.Water -> stringResource(R.string.p0_safety_title_water)
    SafetyKind.Gas -> stringResource(R.string.p0_safety_title_gas)
    SafetyKind.Fire -> stringResource(R.string.sv7_fire_head)
    SafetyKind.BiteSting -> stringResource(R.string.sv7_bite_head)
    SafetyKind.Injury -> stringResource(R.string.sv7_injury_head)
    SafetyKind.Other -> stringResource(R.string.aks_title)
}

/**
 * Water and Other open with an emergency-styled first step; Fire, BiteSting and Injury have no
 * fallback steps, and callers get an empty list.
 */
@Composable
internal fun fallbackSafetySteps(kind: SafetyKind): List<androidx.compose.ui.text.AnnotatedString> = when (kind) {
    SafetyKind.Water -> listOf(
        richEmergencyStringResource(R.string.p0_safety_water_s1),
        richStringResource(R.string.p0_safety_water_s2),
        richStringResource(R.string.p0_safety_water_s3),
    )
    SafetyKind.Gas -> listOf(
        richStringResource(R.string.p0_safety_gas_s1),
        richStringResource(R.string.p0_safety_gas_s2),
        richStringResource(R.string.p0_safety_gas_s3),
        richStringResource(R.string.p0_safety_gas_s4),
    )
    SafetyKind.Fire,
    SafetyKind.BiteSting,
    SafetyKind.Injury,
    -> emptyList()
    SafetyKind.Other -> listOf(
        richEmergencyStringResource(R.string.p0_safety_other_s1),
        richStringResource(R.string.p0_safety_other_s2),
    )
}

/**
 * A null state counts as visible, so a card whose question has not loaded yet is still shown.
 */
internal fun visibleQuestionState(state: String?): Boolean =
    state != "superseded" && state != "expired"

/**
 * Example: with ids [a, b] and questions holding only a, b is missing and the result is true; an
 * empty ids list is always false.
 */
internal fun needsQuestionRetry(
    ids: List<String>,
    questions: Map<String, QuestionAsk>,
    failed: Set<String> = emptySet(),
): Boolean = ids.isNotEmpty() && ids.any { it !in questions || it in failed }

internal fun cardLines(model: FlowModel, view: AskView, selfTests: Boolean): List<CardLine> =
    view.messages
        .filter { it.kind == "question_card" }
        .mapNotNull { card ->
            val id = card.card?.string("question_ask_id") ?: return@mapNotNull null
            val question = model.questions[id]
            if (!visibleQuestionState(question?.state)) return@mapNotNull null
            // A missing question has a null subtype, so it is treated as not a self test and shows
            // only in the list built with selfTests false.
            if ((question?.subtype == "self_test") != selfTests) return@mapNotNull null
            CardLine(id, card, question?.state == "answered")
        }

internal fun answerForCard(
    card: Message,
    messages: List<Message>,
    chips: List<Chip>,
    dontKnow: String? = null,
    notDone: String? = null,
): String? {
    val id = card.card?.string("question_ask_id") ?: return null
    val reply = answerReplyForCard(card, messages) ?: return null
    // Free replies prefer dictated voice words and otherwise use the trimmed text; whitespace-only
    // text gives null.
    if (reply.kind != "card_answer") return dictatedWords(reply) ?: reply.text?.trim()?.ifEmpty { null }
    if (reply.card?.bool("dont_know") == true) return dontKnow
    if (reply.card?.bool("not_done") == true) return notDone
    val payload = reply.card ?: CmfObject.EMPTY
    val codes = payloadStrings(payload, "chips").ifEmpty { listOfNotNull(reply.text?.takeIf(String::isNotBlank)) }
    // Counts the distinct sessions that posted this ask. If the same ask id appears in sessions s1
    // and s2, the count is 2, so the passed chips are ignored.
    val sessionCount = messages.asSequence()
        .filter { it.kind == "question_card" && it.card?.string("question_ask_id") == id }
        .map { it.sessionId }
        .toSet()
        .size
    // The given chips only label this answer when the ask was posted in a single session.
    val labelsBelongToThisAsk = sessionCount <= 1
    return localizedCardAnswerWords(payload, codes) { code ->
        val chip = (if (labelsBelongToThisAsk) chips else null)
            ?.firstOrNull { it.code == code || it.label == code }
        // A label equal to its own code adds nothing, so in that case the label is looked up on
        // the posted card instead.
        chip?.label?.trim()?.takeIf { it.isNotEmpty() && it != chip.code }
            ?: postedChipLabel(card.card, code)
    }
}

internal fun postedChipLabel(card: CmfObject?, code: String): String? =
    try {
        card?.objects("chips") { chip ->
            val chipCode = chip.string("code").orEmpty()
            val label = chip.string("label")?.trim().orEmpty()
            label.takeIf { chipCode == code && it.isNotBlank() && it != chipCode }
        }?.firstOrNull { it != null }
    } catch (_: Exception) {
        null
    }

internal fun dictatedWords(message: Message): String? =
    if (!isVoice(message)) null else message.transcript?.words() ?: message.text?.ifBlank { null }
