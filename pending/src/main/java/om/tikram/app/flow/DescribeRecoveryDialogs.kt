/*
 * Renders the describe-flow safety recovery card, a status line for a recovery answer, and a
 * dialog for choosing a home for a request, all driven by FlowModel state. The card picks one of
 * three bodies from the recovery's type and its gas-valve resume keys: an earlier-request link, a
 * gas-valve yes/no question, or a thread question. Every answer, restore and navigation action is
 * sent back to the model through callbacks that are remembered so they stay stable across
 * recompositions. The home-choice dialog draws only while the model marks it visible.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.BodyText
import om.tikram.app.design.LinkText

@Composable
private fun DescribeRecoveryCard(recovery: DescribeSafetyRecovery, model: FlowModel) {
    val localScreen = om.tikram.app.ui.LocalAppStrings.current
    val form = LocalForm.current
    // The source draft's thread state is observed by delegation; its value is only used as the
    // remember key for the replace callback.
    val sourceThread: Remote<ChatThread> by om.tikram.app.viewmodel.threadState(model, recovery.sourceDraft.source.threadId)
    // The replace callback is rebuilt whenever the observed source thread changes. It forwards a
    // hold to the model so the model can swap in a new recovery.
    val replace: (DescribeSafetyRecovery.Hold) -> Unit = remember(sourceThread) {
        { hold -> model.replaceDescribeSafetyRecovery(hold) }
    }
    val cardTitle =
        if (recovery is DescribeSafetyRecovery.Hold) {
            // A Hold's prompt is used as the title only when it is not blank; a prompt of "  "
            // falls back to the describe_recovery_title string.
            recovery.prompt.takeUnless { it.isBlank() } ?: localScreen.s("describe_recovery_title", "Before I continue")
        } else {
            localScreen.s("describe_recovery_title", "Before I continue")
        }
    // Only a Hold carries a message; any other recovery, or a blank message, falls back to the
    // describe_recovery_text string.
    val cardBody =
        (recovery as? DescribeSafetyRecovery.Hold)?.message?.takeUnless { it.isBlank() }
            ?: localScreen.s("describe_recovery_text", "I need one quick answer before I can finish the draft.")
    // The safe cast yields null for a recovery that is not a Hold, and that value is passed to
    // hasResumeActionKey with the two gas-valve answer keys. A non-null result selects the
    // gas-valve branch below.
    val gasValve =
        (recovery as? DescribeSafetyRecovery.Hold)
            .hasResumeActionKey("describe_recovery_answer_gas_valve_yes", "describe_recovery_answer_gas_valve_no")
    // Both yes/no callbacks are keyed on gasValve, so each always passes the current gas-valve
    // value along with its answer.
    val onGasValveYes = remember(model, gasValve) {
        {
            model.answerDescribeRecoveryGasValve(true, gasValve)
        }
    }
    val onGasValveNo = remember(model, gasValve) {
        {
            model.answerDescribeRecoveryGasValve(false, gasValve)
        }
    }
    // The casts to Question hold because these callbacks are handed out only in the branch where
    // recovery is a Question. Keying on recovery keeps questionAskId current.
    val onText = remember(model, recovery) {
        { value: String, ->
            model.answer((recovery as DescribeSafetyRecovery.Question).questionAskId, value)
        }
    }
    val onMulti = remember(model, recovery) {
        { selected: List<String>, ->
            model.answerMulti((recovery as DescribeSafetyRecovery.Question).questionAskId, selected)
        }
    }
    // The branches are checked in order: a Hold with no gas-valve match, then any gas-valve match,
    // then a Question. A recovery that matches none of them shows only the title and body.
    Column(
        model = form,
        sectionTitle = cardTitle,
        background = om.tikram.app.design.theme.TikramTokens.SurfaceVariant,
        compact = true,
        modifier = Modifier.fillMaxWidth(),
        content = {
            CaptionBlue(cardTitle)
            BodyText(cardBody)
            if (recovery is DescribeSafetyRecovery.Hold && gasValve == null) {
                // A note is added when this hold's answer was already given in an earlier request.
                if (recovery.usedBefore) {
                    BodyText(localScreen.s("describe_recovery_repeat_text", "You already shared this in your earlier request."))
                }
                // The replace callback is passed along so the model can replace the current hold
                // after opening the earlier request.
                LinkText(
                    text = localScreen.s("describe_recovery_open_earlier_request", "Open earlier request"),
                    onClick = remember(model, recovery, replace) {
                        { model.openEarlierGasRequest(recovery, replace) }
                    })
            } else if (gasValve != null) {
                // The Question is built with an empty id, TEXT kind and no options; it only
                // carries the prompt and helper text into the gas-valve control.
                GasValveQuestionControl(
                    question = Question(
                        id = "",
                        text = recovery.prompt,
                        kind = Question.Kind.TEXT,
                        placeholder = null,
                        helper = recovery.message,
                        options = emptyList(),
                    ),
                    selectedValveId = gasValve.gasValveId,
                    manualAddress = gasValve.gasValveManualAddress,
                    resolver = gasValve.gasValveResolver,
                    resolverSourceRef = gasValve.gasValveResolverSourceRef,
                    onYes = onGasValveYes,
                    onNo = onGasValveNo,
                )
                // A pending or failed answer status from the model takes precedence; the done text
                // shows only when there is no status and the valve question has been answered.
                val answerStatus = model.describeRecoveryAnswerControl()
                if (answerStatus != null) {
                    DescribeRecoveryAnswerStatus(answerStatus)
                } else if (gasValve.gasValveAnswered) {
                    BodyText(form.s("mf_form_done"))
                }
            } else if (recovery is DescribeSafetyRecovery.Question) {
                ThreadQuestionControl(
                    question = recovery,
                    onText = onText,
                    onMulti = onMulti,
                    onConnectDevice = { model.openSettings(SettingsDestination.DEVICES) },
                )
                // Helper text appears under the question only when present.
                if (recovery.helper != null) {
                    CaptionText(recovery.helper!!)
                }
                // The restore card is offered only while the model reports a restorable answer,
                // and tapping it asks the model to restore that answer.
                if (model.restorableDescribeRecoveryAnswer() != null) {
                    AnswerRestoreCard(
                        text = localScreen.s("thread_answer_restored_help", "Your answer was saved."),
                        title = localScreen.s("thread_answer_restore", "Answer again"),
                        onRestore = { model.restoreDescribeRecoveryAnswer() },
                    )
                }
            }
        }
    )
}

/**
 * A null control renders nothing. Otherwise the label is shown, followed by either an error title,
 * with a retry link only when a retry action exists, or a loading title.
 */
@Composable
internal fun DescribeRecoveryAnswerStatus(control: DescribeRecoveryAnswerControl?) {
    if (control == null) return
    BodyText(control.label)
    if (control.failed) {
        BodyText(stringResource(R.string.mf_state_error_title))
        control.retry?.let { retry ->
            LinkText(stringResource(R.string.mf_retry), retry)
        }
    } else {
        BodyText(stringResource(R.string.mf_state_loading_title))
    }
}

/**
 * While the dialog is not visible, nothing is composed. Both button slots are empty, so all
 * actions live in the content, and back or outside taps dismiss through the model.
 */
@Composable
internal fun RequestHomeChoiceDialog(model: FlowModel) {
    if (!model.requestHomeChoiceVisible) return
    val homes = model.requestHomeChoiceHomes
    val hasError = model.requestHomeChoiceHasError
    val retryReady = model.requestHomeChoiceRetryReady
    AlertDialog(
        onDismissRequest = model::dismissRequestHomeChoice,
        confirmButton = {},
        dismissButton = {},
        text = {
            RequestHomeChoiceDialogContent(
                homes = homes,
                hasError = hasError,
                retryReady = retryReady,
                selectedHomeId = model.requestHomeChoiceSelectedHomeId,
                onSelect = model::selectRequestHomeChoice,
                onConfirm = model::confirmRequestHomeChoice,
                onDismiss = model::dismissRequestHomeChoice,
                onRetry = model::retryRequestHomeChoice,
            )
        },
    )
}
