/*
 * Renders the prestart gas valve question for one event, and draws nothing until the model reports
 * the gas acknowledgement as accepted for this event and thread. The control's flags pick one
 * branch: emergency actions when unsafe, three answer buttons when actions are shown, or a waiting
 * note. Every tap and retry calls back into the model with the control's eventId.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.LinkText
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.emergencyStringResource

// Composable card that guides the user through the prestart gas valve questions.
@Composable
internal fun PrestartGasValveCard(model: FlowModel, control: PrestartGasValveControl) {
    val context = LocalContext.current
    // Returning before LaunchedEffect means no question fetch starts while the acknowledgement is
    // not accepted.
    if (!model.acceptedGasAckForDescribe(control.eventId, model.threadId)) return
    // Keyed on eventId and questionId, so the fetch reruns only when either changes, and a
    // question already present in model.questions is not fetched again.
    LaunchedEffect(control.eventId, control.questionId) {
        val qid = control.questionId
        if (qid != null && model.questions[qid] == null) {
            model.loadPrestartGasQuestion(control.eventId, qid)
        }
    }
    BodyText(control.text.ifBlank { stringResource(R.string.p0_safety_gas_valve_q) })
    // unsafe is checked first, so the emergency buttons replace the answer buttons even when
    // showActions is true.
    if (control.unsafe) {
        BodyText(emergencyStringResource(R.string.describe_recovery_gas_server_no))
        PrimaryButton(
            emergencyStringResource(R.string.mf_safety_call),
            {
                ExternalLaunch.start(
                    context,
                    ExternalLaunch.emergencyDialIntent(context),
                )
            },
        )
        GhostButton(
            stringResource(R.string.describe_recovery_gas_shut_now),
            { model.reopenPrestartGasValve(control.eventId) },
        )
    } else if (control.showActions && control.questionId != null) {
        val qid = control.questionId
        PrimaryButton(
            control.yesLabel ?: stringResource(R.string.p0_safety_gas_valve_yes),
            { model.answerPrestartGasValve(control.eventId, qid, "yes") },
        )
        GhostButton(
            control.noLabel ?: stringResource(R.string.p0_safety_gas_valve_no),
            { model.answerPrestartGasValve(control.eventId, qid, "no") },
        )
        GhostButton(
            stringResource(R.string.aku_dont_know),
            {
                // Only this answer passes a fourth argument, the localized label text.
                model.answerPrestartGasValve(
                    control.eventId,
                    qid,
                    "dont_know",
                    context.getString(R.string.aku_dont_know),
                )
            },
        )
    } else if (!control.answeredYes && control.failedAnswerId == null) {
        // Shown only when the answer was not yes and no failed answer is waiting for retry.
        BodyText(stringResource(R.string.describe_recovery_gas_waiting))
    }
    // This check is separate from the branches above, so the retry link also shows while the first
    // load is still pending.
    if (control.questionId != null && model.questions[control.questionId] == null) {
        LinkText(
            stringResource(R.string.mf_retry),
            { model.loadPrestartGasQuestion(control.eventId, control.questionId) },
        )
    }
    if (control.failedAnswerId != null) {
        LinkText(
            stringResource(R.string.mf_retry),
            { model.retryOptimistic(control.failedAnswerId) },
        )
    }
}
