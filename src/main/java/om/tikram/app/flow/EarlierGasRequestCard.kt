/*
 * Shows a gas safety card recovered from an earlier thread and guides the user through
 * acknowledging it and answering the valve question. It loads the source thread's messages, pages
 * back until the matching safety_card message appears, then derives the valve question from those
 * messages. Effects chain acknowledgement to loading that question, and a server-side yes to
 * finishing through replace. Model flags and the valve answer decide whether fixed emergency steps
 * or the card's own steps are shown, and which buttons follow.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import om.tikram.app.R
import om.tikram.app.data.model.Message
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.LinkText
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.SafetyCard
import om.tikram.app.design.SafetyStep
import om.tikram.app.design.TopBarBackHandler
import om.tikram.app.design.emergencyStringResource

@Composable
internal fun EarlierGasRequestCard(model: FlowModel, earlier: EarlierGasRecovery, replace: (String) -> Unit) {
    val context = LocalContext.current
    // System back goes through leaveEarlierGasRequest, the same exit path as the back link shown
    // when not busy.
    TopBarBackHandler(remember(model, replace) { { model.leaveEarlierGasRequest(replace) } })
    val messagesRemote by rememberRemote<List<Message>>(earlier.sourceThreadId) { model.backend.ask.messages(earlier.sourceThreadId) }
    val messages = messagesRemote.valueOrNull ?: emptyList()
    // lastOrNull takes the newest message when several safety cards carry the same event id.
    val card = messages.lastOrNull { it.kind == "safety_card" && safetyIdOf(it) == earlier.hold.eventId }
    // Keep paging back through older messages until the safety card is loaded.
    LaunchedEffect(earlier.sourceThreadId, messages.minOfOrNull { it.seq }, card?.id) {
        // The oldest seq is an effect key, so each loaded page restarts this effect. Paging stops
        // once the card is found or the oldest seq is 0; with no messages, minOfOrNull is null and
        // nothing loads.
        if (card == null && messages.minOfOrNull { it.seq }?.let { it > 0L } == true) model.backend.ask.loadOlder(earlier.sourceThreadId)
    }
    // The valve state is derived only after the card is loaded, so until then activeQuestionId
    // stays null and both effects below do nothing.
    val valve = if (card == null) null else gasValveForRecovery(messages, earlier.hold.eventId, model.questions, emptyMap())
    val activeQuestionId = valve?.questionId
    // The question is fetched only after acknowledgement. A new question id or a change in the ack
    // flag restarts this effect.
    LaunchedEffect(earlier.sourceThreadId, activeQuestionId, model.earlierGasAcked) {
        if (model.earlierGasAcked && activeQuestionId != null) model.loadEarlierGasQuestion(activeQuestionId)
    }
    // After acknowledgement, a yes recorded on the server finishes the flow automatically.
    // answeredYes is a key, so a change from null to true triggers finishing.
    LaunchedEffect(earlier.sourceThreadId, activeQuestionId, valve?.answeredYes, model.earlierGasAcked) {
        if (valve?.answeredYes == true && activeQuestionId != null && model.earlierGasAcked) {
            model.finishEarlierGasAfterServerYes(activeQuestionId, replace)
        }
    }
    // For example, earlierGasUnsafe true with earlierGasReopened false gives the three fixed
    // emergency steps. Reopening overrides both the unsafe flag and a no answer.
    val emergencyUnavailable = (model.earlierGasUnsafe || valve?.answeredYes == false) && !model.earlierGasReopened
    val steps = if (emergencyUnavailable) {
        listOf(
            R.string.p0_safety_gas_s1,
            R.string.p0_safety_gas_s4,
            R.string.p0_safety_gas_outside,
        ).map { SafetyStep(AnnotatedString(emergencyStringResource(it))) }
    } else {
        (runCatching { earlier.hold.card.strings("steps") }.getOrDefault(emptyList()))
            .map { SafetyStep(AnnotatedString(it)) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
        // The back link is hidden while a request is busy, so the user cannot leave mid-request
        // through it.
        if (!model.earlierGasBusy) {
            LinkText(stringResource(R.string.describe_recovery_gas_back_to_request), remember(model, replace) { { model.leaveEarlierGasRequest(replace) } })
        }
        SafetyCard(
            title = runCatching { earlier.hold.card.string("title") }.getOrNull() ?: earlier.hold.text,
            subtitle = runCatching { earlier.hold.card.string("sub") }.getOrNull() ?: "",
            steps = steps,
            onAck = model::acknowledgeEarlierGasRequest,
            onCall = { ExternalLaunch.start(context, ExternalLaunch.emergencyDialIntent(context)) },
            modifier = Modifier.fillMaxWidth().testTag("earlier-gas-${earlier.hold.eventId}"),
        )
        PrimaryButton(
            emergencyStringResource(R.string.mf_safety_call),
            remember(context) { { ExternalLaunch.start(context, ExternalLaunch.emergencyDialIntent(context)) } },
        )
        // Exactly one branch renders: the emergency-unavailable notice, the acknowledge button, or
        // the question area after acknowledgement.
        if (emergencyUnavailable) {
            BodyText(emergencyStringResource(R.string.describe_recovery_gas_server_no))
            if (model.earlierGasDontKnow) {
                BodyText(stringResource(R.string.describe_recovery_gas_valve_help))
            }
            GhostButton(stringResource(R.string.describe_recovery_gas_shut_now), model::reopenEarlierGasQuestion, enabled = !model.earlierGasBusy)
        } else if (!model.earlierGasAcked) {
            GhostButton(stringResource(R.string.mf_safety_done), model::acknowledgeEarlierGasRequest, enabled = !model.earlierGasBusy)
        } else {
            val question = activeQuestionId?.let { model.questions[it] }
            // Answer buttons appear only while the question is in the asked state and has no yes
            // or no answer. Any other combination shows the waiting text.
            if (valve != null && activeQuestionId != null && valve.answeredYes == null && question?.state == "asked") {
                BodyText(valve.text)
                GhostButton(valve.yesLabel ?: stringResource(R.string.p0_safety_gas_valve_yes), remember(model, activeQuestionId, replace) { { model.answerEarlierGasQuestion(activeQuestionId, "yes", replace) } }, enabled = !model.earlierGasBusy)
                GhostButton(valve.noLabel ?: stringResource(R.string.p0_safety_gas_valve_no), remember(model, activeQuestionId, replace) { { model.answerEarlierGasQuestion(activeQuestionId, "no", replace) } }, enabled = !model.earlierGasBusy)
                GhostButton(stringResource(R.string.aku_dont_know), remember(model, activeQuestionId, replace) { { model.answerEarlierGasQuestion(activeQuestionId, "dont_know", replace) } }, enabled = !model.earlierGasBusy)
            } else {
                BodyText(stringResource(R.string.describe_recovery_gas_waiting))
            }
        }
        // Retry resends the same question id and answer code that last failed.
        model.earlierGasFailedAnswer?.let { failed -> LinkText(stringResource(R.string.mf_retry), remember(model, failed, replace) { { model.answerEarlierGasQuestion(failed.questionId, failed.code, replace) } }) }
        // This second retry covers a server yes whose finishing step failed, and it reruns only
        // the finish call.
        if (model.earlierGasFailed && valve?.answeredYes == true && activeQuestionId != null) {
            LinkText(stringResource(R.string.mf_retry), remember(model, activeQuestionId, replace) { { model.finishEarlierGasAfterServerYes(activeQuestionId, replace) } })
        }
        if (model.earlierGasFailed) BodyText(stringResource(R.string.mf_state_error_title))
    }
}
