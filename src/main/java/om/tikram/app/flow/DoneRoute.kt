/*
 * Shows the finished-visit screen. It gathers the job, its payment intent, the completion report,
 * the household owner's name and the photo and voice attachments for a "something wrong" report
 * into one DoneScreen state. DoneRoute collects the session and the active context, builds a
 * JobMediaOwner from them, and keeps the attachment ids and the failure flag in remembered state
 * keyed on that owner. doneRouteContent turns the loaded job into DoneUiState and wires the
 * callbacks. A photo pick goes through an activity-result launcher: onWrongPhoto stores the
 * pending owner before launching, and pickPhotoResult reads and clears it before starting the
 * upload. Each attachment action first re-checks isCurrentOwner against the live session.
 */
package om.tikram.app.flow

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import om.tikram.app.data.model.CompletionReport
import om.tikram.app.data.model.ConfirmIn
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.Remote
import om.tikram.app.data.repo.SessionState
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.care.careTitleRes
import om.tikram.app.feature.job.DoneUiState
import om.tikram.app.feature.job.DoneScreen
import om.tikram.app.feature.job.directPayUi
import om.tikram.app.feature.job.isPaymentNotFound
import om.tikram.app.feature.job.issuedGuaranteeDays

/**
 * Reading State.value here, during composition, subscribes the caller, so DoneRoute recomposes
 * when the session or the active context changes.
 */
private fun doneRouteSession(sessionDelegate: State<SessionState>): SessionState = sessionDelegate.value

private fun doneRouteActive(activeDelegate: State<UserContext?>): UserContext? = activeDelegate.value

// True while the media owner still matches the signed-in user, active context and job.
private fun isCurrentOwner(model: FlowModel, owner: JobMediaOwner): Boolean {
    // Reads the backend flows directly rather than the collected composition state, so a callback
    // checks the values at the moment it runs, not those from the last recomposition.
    val session = model.backend.session.state.value
    return session.signedIn &&
        owner.matches(
            session.verifiedUserId,
            session.authGeneration,
            model.backend.contexts.active.value?.ref?.key,
            model.jobId,
        )
}

/**
 * These getter and setter pairs only read or write the given MutableState. Writes made from
 * callbacks trigger recomposition of any reader.
 */
private fun doneRoutePendingPhotoOwner(pendingPhotoOwnerDelegate: MutableState<JobMediaOwner?>): JobMediaOwner? =
    pendingPhotoOwnerDelegate.value

private fun setDoneRoutePendingPhotoOwner(pendingPhotoOwnerDelegate: MutableState<JobMediaOwner?>, owner: JobMediaOwner?) {
    pendingPhotoOwnerDelegate.value = owner
}

private fun doneRoutePhotoMediaId(photoMediaIdDelegate: MutableState<String?>): String? = photoMediaIdDelegate.value

private fun setDoneRoutePhotoMediaId(photoMediaIdDelegate: MutableState<String?>, value: String?) {
    photoMediaIdDelegate.value = value
}

private fun doneRouteVoiceMediaId(voiceMediaIdDelegate: MutableState<String?>): String? = voiceMediaIdDelegate.value

private fun setDoneRouteVoiceMediaId(voiceMediaIdDelegate: MutableState<String?>, value: String?) {
    voiceMediaIdDelegate.value = value
}

private fun doneRouteAttachmentFailed(attachmentFailedDelegate: MutableState<Boolean>): Boolean =
    attachmentFailedDelegate.value

private fun setDoneRouteAttachmentFailed(attachmentFailedDelegate: MutableState<Boolean>, value: Boolean) {
    attachmentFailedDelegate.value = value
}

private fun pickPhotoResult(
    scope: CoroutineScope,
    pendingPhotoOwner: MutableState<JobMediaOwner?>,
    model: FlowModel,
    context: Context,
    photoMediaId: MutableState<String?>,
    attachmentFailed: MutableState<Boolean>,
    uri: Uri?,
) {
    // The owner is taken and cleared before any check. A cancelled pick (null uri) or a stale
    // owner therefore leaves nothing behind for a later result.
    val owner = doneRoutePendingPhotoOwner(pendingPhotoOwner)
    setDoneRoutePendingPhotoOwner(pendingPhotoOwner, null)
    // For example, if the user re-logs in while the picker is open, authGeneration changes,
    // matches fails and the picked image is dropped.
    if (uri != null && owner != null && isCurrentOwner(model, owner)) {
        scope.launch { doneRouteChoosePhoto(model, owner, context, uri, photoMediaId, attachmentFailed) }
    }
}

private fun completionRemote(delegate: State<Remote<CompletionReport>>): Remote<CompletionReport> = delegate.value

private fun householdRemote(delegate: State<Remote<Household>>): Remote<Household> = delegate.value

/**
 * The visit is done: loads the job, its payment intent, the completion report and, for a member
 * who cannot confirm, the household's owner; the "something wrong" report attaches a photo or the
 * latest voice note of the media owner it was asked for.
 */
@Composable
fun DoneRoute(model: FlowModel, home: () -> Unit, go: (String) -> Unit, follow: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = doneRouteSession(model.backend.session.state.collectAsStateWithLifecycle())
    val active = doneRouteActive(model.backend.contexts.active.collectAsStateWithLifecycle())
    val jobId = model.jobId
    // A re-login or a context switch yields another owner, which resets the attachments keyed on it.
    val mediaOwner = session.verifiedUserId?.takeIf { session.signedIn && jobId != null }?.let {
        // The non-null assertion on jobId holds because takeIf already required a non-null jobId.
        // mediaOwner is null when signed out, when verifiedUserId is null or when there is no job.
        JobMediaOwner(it, session.authGeneration, active?.ref?.key, jobId!!)
    }
    // Not keyed on mediaOwner, so the pending owner survives an owner change until the picker
    // returns. pickPhotoResult then rejects it through isCurrentOwner.
    val pendingPhotoOwner = remember { mutableStateOf<JobMediaOwner?>(null) }
    // Keyed on mediaOwner: a new owner gets fresh null ids and a cleared failure flag, so
    // attachments never carry over between users, contexts or jobs.
    val photoMediaId = remember(mediaOwner) { mutableStateOf<String?>(null) }
    val voiceMediaId = remember(mediaOwner) { mutableStateOf<String?>(null) }
    val attachmentFailed = remember(mediaOwner) { mutableStateOf(false) }
    val choosePhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        pickPhotoResult(scope, pendingPhotoOwner, model, context, photoMediaId, attachmentFailed, uri)
    }
    val remote = rememberJob(model)
    FollowJob(model, remote, "jb-done", follow)
    val job = remote.valueOrNull
    val payment = rememberIntent(model, job)
    // True only when the intent load failed with an error that isPaymentNotFound accepts. Loading
    // and success both give false.
    val paymentMissing = (payment as? Remote.Failed)?.error?.let(::isPaymentNotFound) == true
    // Keyed on the status as well, so the report reloads when the job moves on.
    val completion = rememberLoad(jobId, job?.status) { model.backend.jobs.completion(checkNotNull(jobId)) }
    val access = model.currentHouseholdAccess()
    val visit = doneVisitAmounts(job?.status, job?.diagnosisRule, job?.visitFeeBaisa, job?.price?.amountDueBaisa, job?.visitTotalBaisa)
    // The repair amount from the visit split wins. Otherwise doneAmountBaisa decides from whether
    // the job awaits confirmation, the amount due, the captured amount and whether directPayUi
    // recognises the job's direct method.
    val baisa = visit?.repairBaisa ?: doneAmountBaisa(
        job?.status == "work_done", job?.price?.amountDueBaisa, payment.valueOrNull?.capturedBaisa,
        directPayUi(job?.directMethod, null) != null,
    )
    // A null amount gives a null row. Prices then stay hidden unless a visit amount exists.
    val paymentRow = baisa?.let {
        donePayment(access, formatOmr(it), model.cardLast4.orEmpty(), muscatDate(payment.valueOrNull?.holdUntilOn, model.language))
    }
    // The diagnosis visit fee is shown only when the household access allows prices.
    val visitAmount = visit?.takeIf { access.showPrices }?.let { formatOmr(it.visitBaisa) }
    // Reloads when the active list scope or access.canPay changes.
    val household = rememberScopedLoad(activeListScope(session, active), access.canPay) { model.backend.home.household() }
    // Picks the first member whose role is "owner" and keeps only a non-blank first name. This
    // name is shown only to users who cannot confirm.
    val ownerName = householdRemote(household).valueOrNull?.members?.firstOrNull { it.role == "owner" }
        ?.name?.let(::firstName)?.takeIf { it.isNotBlank() }
    // The content lambda receives the loaded job as j. model::retry and home are handed to
    // RemoteContent alongside it.
    RemoteContent(remote, model::retry, home) { j ->
        doneRouteContent(
            model.careRevision, model, paymentRow, access.canPay, ownerName, visitAmount, visit, paymentMissing,
            home, go, mediaOwner, voiceMediaId, photoMediaId, choosePhoto, scope, attachmentFailed, completion,
            pendingPhotoOwner, j,
        )
    }
}

/**
 * Builds DoneUiState from the job and the route's derived values, and maps each screen action onto
 * FlowModel calls. Every attachment action is guarded by isCurrentOwner.
 */
@Composable
private fun doneRouteContent(
    careTick: Int,
    model: FlowModel,
    payment: Triple<String, String, String>?,
    canConfirm: Boolean,
    ownerName: String?,
    visitAmount: String?,
    visit: DoneVisitAmounts?,
    paymentMissing: Boolean,
    home: () -> Unit,
    go: (String) -> Unit,
    mediaOwner: JobMediaOwner?,
    voiceMediaId: MutableState<String?>,
    photoMediaId: MutableState<String?>,
    choosePhoto: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    attachmentFailed: MutableState<Boolean>,
    completion: State<Remote<CompletionReport>>,
    pendingPhotoOwner: MutableState<JobMediaOwner?>,
    j: Job,
) {
    // careRevision is read as careTick so the care prompt recomputes when care changes. The prompt
    // is null when careTick is negative or promptTask returns null.
    val prompt = if (careTick >= 0) model.care.promptTask(j.id) else null
    val careTitle = prompt?.let { careTitleRes(it).let { res -> stringResource(res) } }
    // Keeps the labels (first) of checklist pairs whose flag (second) is true. The list is empty
    // until the report loads.
    val checklist = completionRemote(completion).valueOrNull?.checklist?.filter { it.second }?.map { it.first }.orEmpty()
    // Null payment parts become empty strings. showPrices holds if either the payment row or the
    // visit amount exists, and the suggested check window is 4 hours for the "ac" category and 24
    // otherwise.
    DoneScreen(DoneUiState(techOf(j), windowLabel(j.window), checklist,
        muscatDate(j.warrantyUntil, model.language), payment?.first ?: "", payment?.second ?: "",
        payment?.third ?: "", awaitingConfirm = j.status == "work_done", canConfirm = canConfirm,
        ownerName = if (canConfirm) null else ownerName, showPrices = payment != null || visitAmount != null,
        jobRef = j.jobRef, guaranteeDays = issuedGuaranteeDays(j.guaranteeDays), payFailure = model.confirmPayNotice,
        paymentMissing = paymentMissing, diagnosisVisitAmount = visitAmount,
        diagnosisVisitWithExtras = visitAmount != null && doneVisitSaysExtras(visit, model.language),
        diagnosisRule = if (visitAmount != null) j.diagnosisRule else null, jobDonePhase = j.jobDonePhase,
        checkDueAt = muscatDayTime(j.checkDueAt, model.language).takeIf { it.isNotBlank() },
        finalDueAt = muscatDayTime(j.finalDueAt, model.language).takeIf { it.isNotBlank() },
        proReplyDueAt = muscatDayTime(j.proReplyDueAt, model.language).takeIf { it.isNotBlank() },
        returnStartAt = muscatDayTime(j.returnStartAt, model.language).takeIf { it.isNotBlank() },
        returnEndAt = muscatDayTime(j.returnEndAt, model.language).takeIf { it.isNotBlank() },
        checkSuggestedHours = if (j.category == "ac") 4 else 24, payoutFrozen = j.payoutFrozen,
        jobDoneResolution = j.jobDoneResolution,
        directPay = directPayOf(model, j)), home,
        onConfirmWorks = {
            // A missing payment is retried before the work is confirmed.
            if (paymentMissing) model.retry()
            model.confirmWorks()
        },
        onRate = { go("jb-rate") }, onVisitContinue = home,
        onVisitHours = { h -> model.answerJob(ConfirmIn(result = "not_sure_yet", checkHours = h)) },
        onVisitWrong = { kind, text ->
            if (mediaOwner != null && isCurrentOwner(model, mediaOwner)) {
                // Sends whichever media ids are held now. A missing attachment goes as null, so a
                // report can be sent with text only.
                model.answerJob(
                    ConfirmIn(
                        result = "something_wrong",
                        problemKind = kind,
                        problemText = text,
                        voiceMediaId = doneRouteVoiceMediaId(voiceMediaId),
                        photoMediaId = doneRoutePhotoMediaId(photoMediaId),
                    ),
                )
            }
        },
        onVisitResumeWrong = { model.answerJob(ConfirmIn(result = "resume_wrong")) },
        onWrongPhoto = {
            if (mediaOwner != null && isCurrentOwner(model, mediaOwner)) {
                // The owner is stored before launching so that pickPhotoResult can confirm the
                // picked image still belongs to the same user, context and job.
                pendingPhotoOwner.value = mediaOwner
                choosePhoto.launch("image/*")
            }
        },
        {
            // The voice-note attach action is passed positionally. The upload runs in the route's
            // coroutine scope and writes its id or failure into the owner-keyed state.
            if (mediaOwner != null && isCurrentOwner(model, mediaOwner)) {
                scope.launch { doneRouteAttachVoice(model, mediaOwner, j, voiceMediaId, attachmentFailed) }
            }
        },
        doneRoutePhotoMediaId(photoMediaId) != null,
        doneRouteVoiceMediaId(voiceMediaId) != null,
        doneRouteAttachmentFailed(attachmentFailed),
        onVisitAccept = { model.acceptReturnVisit() },
        { choice -> model.chooseJobDoneResolution(choice) },
        careTitle = careTitle,
        onCareAccept = {
            prompt?.let {
                // Opts in to the prompted care task before navigating to the care screen. A null
                // prompt does nothing.
                model.reviseCare { optIn(it.id) }
                go("hm-care")
            }
        },
        onCareDecline = { prompt?.let { model.reviseCare { decline(it.id) } } },
        onConcernOpen = { openJobConcern(model, j, go) },
        jobContactBlocked(model, j),
        customerNotes = customerNotes(model, j, techOf(j).firstName))
}
