/*
 * Builds the Compose routes for rating a job and for the released step, plus guarded helpers for
 * the done route's photo and voice actions. Both routes load the job with rememberJob, keep
 * following it under their own tag, and render through RemoteContent, which gets model::retry and
 * the back action. RateRoute also loads the amount due to get tip suggestions in baisa. It shows
 * them formatted and hands the raw list to model.rate. Edits on the rate screen write straight
 * into FlowModel fields, which the next state reads back.
 */
package om.tikram.app.flow

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import om.tikram.app.data.model.Job
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.job.RateScreen
import om.tikram.app.feature.job.RateUiState

// Picks a photo only while the media owner is still the current one.
private fun doneRoutePhotoClick(
    mediaOwner: JobMediaOwner?,
    model: FlowModel,
    choosePhoto: ManagedActivityResultLauncher<String, Uri?>,
    pendingPhotoOwner: MutableState<JobMediaOwner?>,
) {
    // An owner that doneRouteCurrent rejects becomes null, so a stale owner opens no picker.
    val owner = mediaOwner?.takeIf { doneRouteCurrent(model, it) }
    if (owner != null) {
        // The owner is stored before the picker opens, so it is already set when a result comes
        // back.
        pendingPhotoOwner.value = owner
        choosePhoto.launch("image/*")
    }
}

/**
 * Checks that the owner is current before starting a coroutine, then attaches the voice clip,
 * reporting through voiceMediaId and attachmentFailed.
 */
private fun doneRouteVoiceSend(
    mediaOwner: JobMediaOwner?,
    scope: CoroutineScope,
    model: FlowModel,
    job: Job,
    voiceMediaId: MutableState<String?>,
    attachmentFailed: MutableState<Boolean>,
) {
    val owner = mediaOwner?.takeIf { doneRouteCurrent(model, it) }
    if (owner != null) {
        scope.launch {
            doneRouteAttachVoice(model, owner, job, voiceMediaId, attachmentFailed)
        }
    }
}

@Composable
fun RateRoute(model: FlowModel, back: () -> Unit, home: () -> Unit, go: (String) -> Unit = {}) {
    val jobRemote = rememberJob(model)
    FollowJob(model, jobRemote, "jb-rate") { }
    // Keyed on jobId; with no jobId the loader yields null instead of calling the backend.
    val dueRemote by rememberLoad(model.jobId) { model.jobId?.let { model.backend.jobs.amountDue(it) } }
    // Until the amount due loads, the list is empty, so no tips are offered and model.rate gets an
    // empty list.
    val tipSuggestions = dueRemote.valueOrNull?.tipSuggestionsBaisa.orEmpty()
    RemoteContent(jobRemote, model::retry, back) { job ->
        RateScreen(
            state = RateUiState(
                tech = techOf(job),
                time = windowLabel(job.window),
                techStars = model.techStars,
                resultWorks = model.resultWorks,
                tips = tipSuggestions.map(::formatOmr),
                tipIndex = model.tipIndex,
                comment = model.comment,
                publicReview = model.publicReview,
                sending = model.rateSending,
                jobRef = job.jobRef,
                directPay = directPayOf(model, job),
            ),
            onBack = back,
            onStars = { model.techStars = it },
            onWorks = { model.resultWorks = it },
            onTip = { model.tipIndex = it },
            onComment = { model.comment = it },
            onSend = { model.rate(tipSuggestions, home) },
            onPublic = { model.publicReview = it },
            onConcern = { openJobConcern(model, job, go) },
            contactBlocked = jobContactBlocked(model, job),
        )
    }
}

@Composable
fun ReleasedRoute(
    model: FlowModel,
    up: () -> Unit,
    go: (String) -> Unit = {},
) {
    val jobRemote = rememberJob(model)
    FollowJob(model, jobRemote, "jb-released") { }
    // Gets null while the job is still loading.
    val intentRemote = rememberIntent(model, jobRemote.valueOrNull)
    RemoteContent(jobRemote, model::retry, up) { job ->
        releasedRouteJob(intentRemote, model, up, go, job)
    }
}
