/*
 * Renders the recovery card for a described safety event, with one branch for a safety hold and
 * one for a follow-up question. A hold loads its thread, then picks one of three layouts, each
 * ending in an early return or the end of the branch: a fallback gas card when the source is
 * needed, a card that points to an earlier gas thread, or the main safety card with valve
 * questions and status lines. Gas valve state is worked out twice, once with the model's answers
 * and once with none, and both results go to the model's continue action. Every button routes back
 * into FlowModel methods, and remember keys rebuild each callback only when its inputs change.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import om.tikram.app.data.model.Message
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.LinkText
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.QuestionCard
import om.tikram.app.design.QuestionState
import om.tikram.app.design.SafetyCard
import om.tikram.app.design.SafetyStep
import om.tikram.app.design.emergencyStringResource

// Lays out the recovery card for a safety hold or a question.
@Composable
internal fun DescribeRecoveryCard(model: FlowModel, recovery: DescribeSafetyRecovery, messages: List<Message>, replace: (String) -> Unit) {
    // The context feeds the emergency dial launches; remember(context) builds those lambdas again
    // only when the context changes.
    val context = LocalContext.current
    when (recovery) {
        is DescribeSafetyRecovery.Hold -> {
            // This is true only when the card's "class" string equals "gas"; a lookup that throws
            // becomes null, so gas is false.
            val gas = runCatching { recovery.card.string("class") }.getOrNull() == "gas"
            // The thread id, event id and reloadTick are passed as keys to rememberLoad along with
            // the thread fetch from the backend.
            val sourceThread by rememberLoad(recovery.threadId, recovery.eventId, model.reloadTick) { model.backend.ask.thread(recovery.threadId) }
            // This is null whenever the loaded thread value is absent or has no pinned safety
            // event.
            val pinnedEventId = sourceThread.valueOrNull?.pinnedSafetyEvent?.id
            // When gasRecoveryNeedsSource is true for this recovery and pinned id, a reduced card
            // is shown and the branch returns before the full layout.
            if (gasRecoveryNeedsSource(recovery, pinnedEventId)) {
                // The card's steps are used when present; a failed lookup and an empty list both
                // fall back to the three built-in gas steps.
                val steps = runCatching { recovery.card.strings("steps") }.getOrNull().orEmpty().ifEmpty { listOf(androidx.compose.ui.res.stringResource(om.tikram.app.R.string.p0_safety_gas_s1), androidx.compose.ui.res.stringResource(om.tikram.app.R.string.p0_safety_gas_s4), emergencyStringResource(om.tikram.app.R.string.p0_safety_gas_outside)) }
                SafetyCard(
                    title = runCatching { recovery.card.string("title") }.getOrNull() ?: recovery.text,
                    sub = runCatching { recovery.card.string("sub") }.getOrNull() ?: "",
                    steps = steps.map { SafetyStep(AnnotatedString(it)) },
                    modifier = Modifier.fillMaxWidth().testTag("describe-safety-recovery-${recovery.eventId}"),
                )
                // This text says that the gas source could not be found, so the card cannot go
                // further here.
                om.tikram.app.design.BodyText(androidx.compose.ui.res.stringResource(om.tikram.app.R.string.describe_recovery_gas_source_unavailable))
                PrimaryButton(emergencyStringResource(om.tikram.app.R.string.mf_safety_call), remember(context) { { ExternalLaunch.start(context, ExternalLaunch.emergencyDialIntent(context)) } })
                // The button is disabled while an entry start or a recovery action is in progress,
                // so it cannot be pressed again during either one.
                GhostButton(androidx.compose.ui.res.stringResource(om.tikram.app.R.string.describe_recovery_gas_check_again), model::checkInheritedGasHoldAgain, enabled = !model.describeEntryStarting && !model.describeRecoveryBusy)
                if (model.describeRecoveryFailure) om.tikram.app.design.BodyText(androidx.compose.ui.res.stringResource(om.tikram.app.R.string.mf_state_error_title))
                // The return ends composition of this call, so nothing below is drawn for this
                // layout.
                return
            }
            // This is set only for gas holds whose sourceThreadId is non-null and differs from
            // threadId. For example, source "a" with thread "b" gives "a", while source "b" with
            // thread "b" gives null.
            val earlierThreadId = recovery.sourceThreadId.takeIf { it != null && it != recovery.threadId && gas }
            // This valve is built with the model's local answers.
            val gasValve = if (gas) gasValveForRecovery(messages, recovery.eventId, model.questions, model.answers) else null
            // This valve passes an empty answer map, so it reflects only the messages and
            // questions. Both valves are null when gas is false.
            val serverValve = if (gas) gasValveForRecovery(messages, recovery.eventId, model.questions, emptyMap()) else null
            val gasState = if (gas) describeRecoveryGasControls(model, recovery, gasValve, serverValve) else null
            val answerControl = describeRecoveryAnswerControl(model, recovery, gasValve?.questionId)
            // The effect restarts when the event, the valve question id or the acked flag changes.
            // It loads the question only after the acknowledgement and only when a question id
            // exists.
            LaunchedEffect(recovery.eventId, gasValve?.questionId, model.describeRecoveryGasAcked) {
                if (model.describeRecoveryGasAcked && gasValve?.questionId != null) model.loadDescribeRecoveryGasQuestion(gasValve.questionId)
            }
            // A blank or missing title falls back to recovery.text, and a blank or missing sub
            // falls back to an empty string.
            val title = runCatching { recovery.card.string("title") }.getOrNull()?.takeIf { it.isNotBlank() } ?: recovery.text
            val sub = runCatching { recovery.card.string("sub") }.getOrNull()?.takeIf { it.isNotBlank() } ?: ""
            val shutNow = gasState?.shutNow == true
            // While the gas state says shut now, the three fixed emergency gas steps replace the
            // card's own steps. Otherwise the card's steps are shown, or none if the lookup fails.
            val steps = if (shutNow) listOf(
                om.tikram.app.R.string.p0_safety_gas_s1,
                om.tikram.app.R.string.p0_safety_gas_s4,
                om.tikram.app.R.string.p0_safety_gas_outside,
            ).map { SafetyStep(AnnotatedString(emergencyStringResource(it))) }
            else runCatching { recovery.card.strings("steps") }.getOrNull().orEmpty().map { SafetyStep(AnnotatedString(it)) }
            // recovery.text is shown on its own only when it is neither the title nor the sub, so
            // the same sentence is not shown twice.
            if (recovery.text != title && recovery.text != sub) {
                om.tikram.app.design.BodyText(recovery.text)
            }
            // The earlier-thread layout offers only two buttons, one to load the earlier gas
            // recovery through replace and one to call, then it returns.
            if (earlierThreadId != null) {
                SafetyCard(
                    title = title,
                    sub = sub,
                    steps = steps,
                    modifier = Modifier.fillMaxWidth().testTag("describe-safety-recovery-${recovery.eventId}"),
                )
                PrimaryButton(androidx.compose.ui.res.stringResource(om.tikram.app.R.string.describe_recovery_gas_go_earlier), remember(model, recovery, replace) { { model.loadEarlierGasRecovery(recovery, replace) } })
                GhostButton(emergencyStringResource(om.tikram.app.R.string.mf_safety_call), remember(context) { { ExternalLaunch.start(context, ExternalLaunch.emergencyDialIntent(context)) } })
                if (model.earlierGasFailed) om.tikram.app.design.BodyText(androidx.compose.ui.res.stringResource(om.tikram.app.R.string.mf_state_error_title))
                return
            }
            // In the main card, both built-in buttons are disabled while shutNow is true, and
            // doneEnabled defaults to true when there is no gas state.
            SafetyCard(
                title = title,
                sub = sub,
                steps = steps,
                modifier = Modifier.fillMaxWidth().testTag("describe-safety-recovery-${recovery.eventId}"),
                primaryLabel = if (gasState?.shutNow == true) androidx.compose.ui.res.stringResource(om.tikram.app.R.string.describe_recovery_gas_shut_now) else androidx.compose.ui.res.stringResource(om.tikram.app.R.string.mf_safety_done),
                onPrimary = remember(model, gas, gasValve, serverValve) { { model.continueDescribeRecoverySafety(gas, gasValve, serverValve) } },
                onSecondary = remember(context) { { ExternalLaunch.start(context, ExternalLaunch.emergencyDialIntent(context)) } },
                primaryEnabled = !shutNow,
                secondaryEnabled = !shutNow,
                busy = model.describeRecoveryBusy,
                doneEnabled = gasState?.doneEnabled ?: true,
            )
            // While shutNow is true, the call and shut-now actions appear here as standalone
            // buttons because the card's own buttons are disabled.
            if (shutNow) {
                PrimaryButton(emergencyStringResource(om.tikram.app.R.string.mf_safety_call), remember(context) { { ExternalLaunch.start(context, ExternalLaunch.emergencyDialIntent(context)) } })
                GhostButton(androidx.compose.ui.res.stringResource(om.tikram.app.R.string.describe_recovery_gas_shut_now), remember(model, gas, gasValve, serverValve) { { model.continueDescribeRecoverySafety(gas, gasValve, serverValve) } })
                if (model.describeRecoveryGasDontKnow) om.tikram.app.design.BodyText(androidx.compose.ui.res.stringResource(om.tikram.app.R.string.describe_recovery_gas_valve_help))
            }
            // Yes and no send true and false. Don't know also sends false, but adds the flag true
            // and the localized label.
            if (gasState?.showValveActions == true) {
                om.tikram.app.design.BodyText(gasValve?.text?.takeIf { it.isNotBlank() } ?: androidx.compose.ui.res.stringResource(om.tikram.app.R.string.p0_safety_gas_valve_q))
                PrimaryButton(gasValve?.yesLabel ?: androidx.compose.ui.res.stringResource(om.tikram.app.R.string.p0_safety_gas_valve_yes), remember(model, gasValve) { { model.answerDescribeRecoveryGasValve(true, gasValve) } })
                GhostButton(gasValve?.noLabel ?: androidx.compose.ui.res.stringResource(om.tikram.app.R.string.p0_safety_gas_valve_no), remember(model, gasValve) { { model.answerDescribeRecoveryGasValve(false, gasValve) } })
                // The label is also a remember key, so a change of locale rebuilds the lambda with
                // the new text.
                val dontKnowLabel = androidx.compose.ui.res.stringResource(om.tikram.app.R.string.aku_dont_know)
                GhostButton(dontKnowLabel, remember(model, gasValve, dontKnowLabel) { { model.answerDescribeRecoveryGasValve(false, gasValve, true, dontKnowLabel) } })
            }
            // This message shows while the gas state is waiting for the valve question.
            if (gasState?.waitingForQuestion == true) om.tikram.app.design.BodyText(androidx.compose.ui.res.stringResource(om.tikram.app.R.string.describe_recovery_gas_waiting))
            // The recheck button has the same disable rule as the check-again button in the
            // fallback card.
            if (gasState?.canRecheck == true) GhostButton(androidx.compose.ui.res.stringResource(om.tikram.app.R.string.describe_recovery_gas_check_again), model::recheckDescribeRecoveryGasHold, enabled = !model.describeEntryStarting && !model.describeRecoveryBusy)
            // The server's recorded "no" is shown only until the model marks the gas hold as
            // reopened.
            if (gasState?.serverNoRecorded == true && !model.describeRecoveryGasReopened) om.tikram.app.design.BodyText(emergencyStringResource(om.tikram.app.R.string.describe_recovery_gas_server_no))
            // The outside warning shows whenever the valve gate is Unsafe, whether or not shutNow
            // is true.
            if (gas && model.gasValveGate == GasValveGate.Unsafe) om.tikram.app.design.BodyText(emergencyStringResource(om.tikram.app.R.string.p0_safety_gas_outside))
            DescribeRecoveryAnswerStatus(answerControl)
            if (model.describeRecoveryFailure) om.tikram.app.design.BodyText(androidx.compose.ui.res.stringResource(om.tikram.app.R.string.mf_state_error_title))
            // The retry link appears only when a failure is flagged and the valve question is not
            // yet in model.questions; it calls the same loader as the effect above.
            gasValve?.questionId?.let { questionId ->
                if (model.describeRecoveryFailure && questionId !in model.questions) LinkText(androidx.compose.ui.res.stringResource(om.tikram.app.R.string.mf_retry)) { model.loadDescribeRecoveryGasQuestion(questionId) }
            }
        }
        is DescribeSafetyRecovery.Question -> {
            // question is null until the model has loaded this ask id.
            val question = model.questions[recovery.questionAskId]
            // The answer control here is derived without a valve question id.
            val answerControl = describeRecoveryAnswerControl(model, recovery)
            // Chips are enabled while the question is unloaded, or when an answer control exists
            // and has not failed. A loaded question with a null control disables them.
            QuestionCard(
                prompt = recovery.text,
                state = QuestionState.Now,
                modifier = Modifier.fillMaxWidth().testTag("describe-safety-question-${recovery.questionAskId}"),
                chips = question?.chips?.map { it.label }.orEmpty(),
                chipsEnabled = question == null || answerControl?.failed == false,
                canAnswer = question == null || answerControl != null || recovery.questionAskId in model.answers,
                onAnswer = remember(model, recovery) { { model.sendDescribeRecoveryQuestion(recovery, it) } },
                answerMode = questionAnswerMode(question?.answerType, question?.hasRealChoices == true),
                questionId = recovery.questionAskId,
                chipLabelsByCode = question?.chips?.associate { it.code to it.label }.orEmpty(),
                chipCodes = question?.chips?.map { it.code }.orEmpty(),
                onAnswerChips = remember(model, recovery) { { codes -> model.answerDescribeRecoveryAskCodes(recovery.questionAskId, codes) } },
                safety = true,
            )
            // The answer status is rendered below the card, as in the hold branch.
            DescribeRecoveryAnswerStatus(answerControl)
            // On failure, the error title comes with a retry link that calls
            // retryDescribeRecoveryQuestion.
            if (model.describeRecoveryFailure) {
                om.tikram.app.design.BodyText(androidx.compose.ui.res.stringResource(om.tikram.app.R.string.mf_state_error_title))
                LinkText(androidx.compose.ui.res.stringResource(om.tikram.app.R.string.mf_retry), model::retryDescribeRecoveryQuestion)
            }
        }
    }
}
