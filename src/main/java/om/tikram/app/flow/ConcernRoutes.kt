/*
 * Connects the concern screens to FlowModel state. Both routes read a subject armed earlier on the
 * model by armJobConcern or armOfferConcern, so one of those must run before navigating. If no
 * subject is set, a route shows a missing-content screen instead. The report route sends text,
 * danger and send events to the model and shows its sending, failure and acknowledgement flags.
 */
package om.tikram.app.flow

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.ConcernSubject
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.Offer
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.AvatarKind
import om.tikram.app.design.GhostButton
import om.tikram.app.feature.concern.ConcernUiState
import om.tikram.app.feature.concern.ProProfileScreen
import om.tikram.app.feature.concern.ProProfileUiState
import om.tikram.app.feature.concern.ReportConcernScreen

@Composable
internal fun ProProfileRoute(
    model: FlowModel,
    back: () -> Unit,
    go: (String) -> Unit,
) {
    // With no armed subject, draw the fallback and return early so the screen below never gets a
    // null subject.
    val subject = model.concernSubject ?: run {
        MissingConcern(back = back)
        return
    }
    val context = LocalContext.current
    // Callbacks are remembered by their captured inputs, so a recomposition with the same go or
    // context passes the same lambda instances.
    ProProfileScreen(
        state = ProProfileUiState(
            name = subject.name,
            company = subject.company,
            avatar = model.concernAvatar,
        ),
        onBack = back,
        onReport = remember(go) { { go("mt-concern") } },
        onEmail = remember(context) { { openConcernEmail(context) } },
    )
}

@Composable
internal fun ConcernRoute(
    model: FlowModel,
    back: () -> Unit,
) {
    val subject = model.concernSubject ?: run {
        MissingConcern(back = back)
        return
    }
    val context = LocalContext.current
    // A blank name, such as the empty one armOfferConcern builds from a null offer, is shown as a
    // localized placeholder.
    ReportConcernScreen(
        state = ConcernUiState(
            name = subject.name.ifBlank { stringResource(R.string.cnc_this_pro) },
            jobRef = subject.jobRef,
            category = subject.category,
            dangerMarked = model.concernDanger,
            text = model.concernText,
            sending = model.concernSending,
            failed = model.concernFailed,
            ack = model.concernAck,
        ),
        onBack = back,
        onText = remember(model) { { text: String -> model.editConcernText(text) } },
        onDanger = remember(model) { { danger: Boolean -> model.markConcernDanger(danger) } },
        onSend = remember(model) { { model.sendConcern() } },
        onEmail = remember(context) { { openConcernEmail(context) } },
        onEmergency = remember(context) { { openEmergency(context) } },
        onDone = back,
    )
}

@Composable
private fun MissingConcern(back: () -> Unit) {
    // Uses the missing state with no retry, so the only exits are the back button and the back
    // handler.
    StatusScreen(
        remote = Remote.Loading,
        onRetry = null,
        missing = true,
        action = { GhostButton(stringResource(R.string.sh_control_back), onClick = back) },
        title = stringResource(R.string.p0_missing_title),
        body = stringResource(R.string.p0_missing_body),
        back = back,
    )
}

internal fun armJobConcern(
    model: FlowModel,
    job: Job,
    name: String,
    company: String,
    avatar: AvatarKind,
) {
    // A job-based subject carries the job id, reference and category, and never a merchant id.
    model.armConcern(
        subject = ConcernSubject(
            name = name,
            company = company,
            technicianId = job.technician?.id,
            merchantId = null,
            jobId = job.id,
            jobRef = job.jobRef,
            category = job.category,
        ),
        avatar = avatar,
    )
}

internal fun armOfferConcern(
    model: FlowModel,
    offer: Offer?,
    technicianId: String?,
    category: String?,
    avatar: AvatarKind,
) {
    // Name falls back from technician display name to merchant name to empty. A null offer gives
    // name "" and company "". The technicianId argument wins over the offer's.
    model.armConcern(
        subject = ConcernSubject(
            name = offer?.technician?.displayName ?: offer?.merchantName.orEmpty(),
            company = offer?.merchantName.orEmpty(),
            technicianId = technicianId ?: offer?.technician?.id,
            merchantId = null,
            jobId = null,
            jobRef = null,
            category = category,
        ),
        avatar = avatar,
    )
}

/**
 * Blocked if either the job id or the technician id is blocked. A missing technician passes null
 * to isContactBlocked.
 */
internal fun jobContactBlocked(model: FlowModel, job: Job): Boolean =
    model.isContactBlocked(job.id) || model.isContactBlocked(job.technician?.id)

private fun openConcernEmail(context: Context) {
    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail addresses.
    ExternalLaunch.start(
        context,
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:concerns@helpdesk.example")),
    )
}

private fun openEmergency(context: Context) {
    ExternalLaunch.start(context, ExternalLaunch.emergencyDialIntent(context))
}
