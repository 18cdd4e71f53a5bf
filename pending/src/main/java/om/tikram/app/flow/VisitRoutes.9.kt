package om.tikram.app.flow

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import om.tikram.app.data.model.CompletionReport
import om.tikram.app.data.model.ConfirmIn
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.Remote
import om.tikram.app.data.repo.SessionState
import om.tikram.app.feature.care.careTitleRes
import om.tikram.app.feature.job.DoneUiState
import om.tikram.app.feature.job.DoneScreen
import om.tikram.app.feature.job.issuedGuaranteeDays

private fun doneRouteSession(sessionDelegate: State<SessionState>): SessionState = sessionDelegate.value

private fun doneRouteActive(activeDelegate: State<UserContext?>): UserContext? = activeDelegate.value

// True while the media owner still matches the signed-in user, active context and job.
private fun isCurrentOwner(model: FlowModel, owner: JobMediaOwner): Boolean {
    val session = model.backend.session.state.value
    // A signed-out session never matches, whatever the owner holds.
    return session.signedIn &&
        owner.matches(
            session.verifiedUserId,
            session.authGeneration,
            model.backend.contexts.active.value?.ref?.key,
            model.jobId,
        )
}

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
    // The pending owner is read and cleared before anything else, so it is used once and a
    // cancelled picker (null uri) also drops it.
    val owner = doneRoutePendingPhotoOwner(pendingPhotoOwner)
    setDoneRoutePendingPhotoOwner(pendingPhotoOwner, null)
    // The owner is checked again when the result arrives, because sign-out, a new auth generation,
    // a context switch or another job can happen while the picker is open; a stale result is then
    // dropped.
    if (uri != null && owner != null && isCurrentOwner(model, owner)) {
        scope.launch { choosePhotoUpload(model, owner, context, uri, photoMediaId, attachmentFailed) }
    }
}

private fun completionRemote(delegate: State<Remote<CompletionReport>>): Remote<CompletionReport> = delegate.value

private fun householdRemote(delegate: State<Remote<Household>>): Remote<Household> = delegate.value

@Composable
private fun doneRouteContent(
    careTick: Int,
    model: FlowModel,
    payment: Triple<String, String, String>?,
    canConfirm: Boolean,
    ownerName: String?,
    visitAmount: String?,
    visit: DoneVisitAmounts,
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
    // A negative tick suppresses the care prompt, and a null prompt leaves the care title null.
    val prompt = if (careTick >= 0) model.care.promptTask(j.id) else null
    val careTitle = prompt?.let { careTitleRes(it).let { res -> stringResource(res) } }
    // Only checklist entries whose flag is true are kept, by label; an unloaded or failed report
    // gives an empty list.
    val checklist = completionRemote(completion).valueOrNull?.checklist?.filter { it.second }?.map { it.first }.orEmpty()
    // The owner name is passed only when the user cannot confirm, and the pay row shows when a
    // payment triple or a visit amount exists. Defect response is 4 hours for the "ac" category
    // and 24 otherwise. Blank time labels become null.
    DoneScreen(DoneUiState(techOf(j), windowLabel(j.window), checklist,
        muscatDate(j.warrantyUntil, model.language), payment?.first ?: "", payment?.second ?: "",
        payment?.third ?: "", isArrivalReceipt = j.status == "work_done", canConfirm = canConfirm,
        ownerName = if (canConfirm) null else ownerName, hasPayRow = payment != null || visitAmount != null,
        jobRef = j.jobRef, warrantyDays = issuedGuaranteeDays(j.guaranteeDays), notice = model.confirmPayNotice,
        paymentMissing = paymentMissing, visitAmount = visitAmount,
        visitExtrasPendingProOnly = visitAmount != null && doneVisitSaysExtras(visit, model.language),
        diagnosisRule = if (visitAmount != null) j.diagnosisRule else null, jobDonePhase = j.jobDonePhase,
        checkDueLabel = muscatDayTime(j.checkDueAt, model.language).takeIf { it.isNotBlank() },
        finalDueLabel = muscatDayTime(j.finalDueAt, model.language).takeIf { it.isNotBlank() },
        proReplyDueLabel = muscatDayTime(j.proReplyDueAt, model.language).takeIf { it.isNotBlank() },
        returnStartLabel = muscatDayTime(j.returnStartAt, model.language).takeIf { it.isNotBlank() },
        returnEndLabel = muscatDayTime(j.returnEndAt, model.language).takeIf { it.isNotBlank() },
        defectResponseHours = if (j.category == "ac") 4 else 24, payoutFrozen = j.payoutFrozen,
        activeJobdoneResolution = j.jobDoneResolution,
        directPay = directPayOf(model, j)), home,
        onConfirmWorks = {
            // A missing payment is retried before the work is confirmed.
            if (paymentMissing) model.retry()
            model.confirmWorks()
        },
        onRate = { go("jb-rate") }, onVisitContinue = home,
        onVisitHours = { h -> model.answerJob(ConfirmIn(scheduleChoice = "not_sure_yet", hours = h)) },
        onVisitWrong = { kind, text ->
            if (mediaOwner != null && isCurrentOwner(model, mediaOwner)) {
                // Media ids are read when the report is sent; either one is null when nothing was
                // attached or the attachment has not finished.
                model.answerJob(
                    ConfirmIn(
                        scheduleChoice = "something_wrong",
                        wrongKind = kind,
                        wrongNote = text,
                        wrongVoiceMedia = doneRouteVoiceMediaId(voiceMediaId),
                        wrongPhotoMedia = doneRoutePhotoMediaId(photoMediaId),
                    ),
                )
            }
        },
        onVisitResumeWrong = { model.answerJob(ConfirmIn(scheduleChoice = "resume_wrong")) },
        onWrongPhoto = {
            if (mediaOwner != null && isCurrentOwner(model, mediaOwner)) {
                // The owner is stored before the picker launches so that pickPhotoResult can tie
                // the returned uri to the job it was requested for.
                pendingPhotoOwner.value = mediaOwner
                choosePhoto.launch("image/*")
            }
        },
        {
            // Voice recording starts only for the current owner, so a note is never recorded
            // against a job the user has left.
            if (mediaOwner != null && isCurrentOwner(model, mediaOwner)) {
                scope.launch { recordVoiceNote(model, mediaOwner, j, voiceMediaId, attachmentFailed) }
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
                // Opt-in is recorded before moving to the care screen, and both steps run only
                // while a prompt exists.
                model.reviseCare { optIn(it.id) }
                go("hm-care")
            }
        },
        onCareDecline = { prompt?.let { model.reviseCare { decline(it.id) } } },
        onConcernOpen = { openJobConcern(model, j, go) },
        jobContactBlocked(model, j),
        customerNotes = customerNotes(model, j, techOf(j).firstName))
}
