/*
 * Assembles the completion screen of a visit. DoneRoute collects the session, active context, job,
 * payment intent, completion report and, when needed, the household, then derives the amounts and
 * payment text. doneContent maps these values onto DoneScreen. To attach a photo, the owner is
 * stored in pendingPhotoOwner before the picker launches, and the picker result is passed with
 * that owner to onPhotoPicked. Attachment state is keyed to mediaOwner, so it resets whenever the
 * user, auth generation, context or job changes.
 */
package om.tikram.app.flow

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.data.model.CompletionReport
import om.tikram.app.data.model.Job
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.job.isPaymentNotFound
import om.tikram.app.feature.job.directPayUi

// Completion screen of a visit: loads the job, its payment intent, the completion report
// and the household owner, and handles the photo picker for attachments.
@Composable
fun DoneRoute(model: FlowModel, home: () -> Unit, go: (String) -> Unit, follow: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val jobId = model.jobId
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    val selectedContext = active?.ref?.key
    // Media can only be attached for a signed-in, verified user on a known job.
    val mediaOwner = if (session.signedIn && session.verifiedUserId != null && jobId != null) {
        JobMediaOwner(
            session.verifiedUserId!!,
            session.authGeneration,
            selectedContext,
            jobId,
        )
    } else {
        null
    }
    
    // Photo, voice and error state are remembered with mediaOwner as the key, so a new owner
    // starts them afresh. pendingPhotoOwner has no key, so it keeps the owner that was captured
    // when the picker was launched.
    var pendingPhotoOwner by remember { mutableStateOf<JobMediaOwner?>(null) };var photoMediaId by remember(mediaOwner) { mutableStateOf<String?>(null) };var voiceMediaId by remember(mediaOwner) { mutableStateOf<String?>(null) };var attachmentFailed by remember(mediaOwner) { mutableStateOf(false) }
    // When the user cancels, GetContent delivers a null uri. onPhotoPicked reports its outcome
    // only through the two setters.
    val choosePhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onPhotoPicked(scope, pendingPhotoOwner, model, context, { photoMediaId = it }, { attachmentFailed = it }, uri)
    }
    val remote = rememberJob(model)
    FollowJob(model, remote, "jb-done", follow)
    val job = remote.valueOrNull
    
    val payment = rememberIntent(model, job)
    val intent = payment.valueOrNull
    // Payment counts as missing if the model has already flagged it, or if the intent load failed
    // with an error that isPaymentNotFound accepts.
    val paymentMissing = model.paymentNotFound || (payment as? Remote.Failed<*>)?.error.isPaymentNotFound()
    val jobStatus = job?.status
    
    // The completion report is reloaded whenever jobId or the job status changes. With no jobId,
    // the loader lambda yields null.
    val completion by rememberLoad(jobId, jobStatus) { model.jobId?.let { model.backend.jobs.completion(it) } }
    val canConfirm = model.currentHouseholdAccess().canPay
    val job2 = job
    // When doneVisitAmounts returns non-null, its repairBaisa takes the place of the general
    // amount computed below.
    val visit = doneVisitAmounts(jobStatus, job2?.diagnosisRule, job2?.visitFeeBaisa, job2?.price?.amountDueBaisa, job2?.visitTotalBaisa)
    
    // Otherwise doneAmountBaisa decides the amount. It is told whether the status is work_done and
    // whether directPayUi finds a direct method for the job.
    val baisa = if (visit != null) visit.repairBaisa else doneAmountBaisa(jobStatus == "work_done", job2?.price?.amountDueBaisa, intent?.capturedBaisa, directPayUi(job2?.directMethod, null) != null)
    // The payment triple exists only when an amount does. The card's last four digits fall back to
    // an empty string, and a blank hold date falls back to an em dash.
    val payment2 = baisa?.let { b -> model.currentHouseholdAccess().let { access -> donePayment(access, formatOmr(b), model.cardLast4 ?: "", muscatDate(intent?.holdUntilOn, model.language).ifBlank { "\u2014" }) } }
    val visitAmount = if (model.currentHouseholdAccess().showPrices && visit != null) formatOmr(visit.visitBaisa) else null
    val scope2 = activeListScope(session, active)
    // The household is only needed when the user cannot confirm the payment himself.
    val household by rememberScopedLoad(scope2, canConfirm) { if (canConfirm) null else model.backend.home.household() }
    // Only the first member whose role is owner is used, and only a non-blank first name is kept.
    val firstName = household.valueOrNull?.members?.firstOrNull { m -> m.role == "owner" }?.name?.firstName()?.takeIf { it.isNotBlank() }
    
    val careTick = model.careRevision
    // Remove-photo acts only when a pending owner exists. It calls deleteJobMediaAwaited with that
    // owner, then clears both photoMediaId and pendingPhotoOwner.
    RemoteContent(remote, { model.retry() }, home) { job ->
        doneContent(model.cardLast4, model.language, home, go, payment2, completion.valueOrNull, canConfirm, firstName, job, visitAmount, visit, mediaOwner, photoMediaId, { voiceMediaId = it }, paymentMissing, attachmentFailed, { pendingPhotoOwner = mediaOwner; choosePhoto.launch("image/*") }, { attachmentFailed = false }, { pendingPhotoOwner?.let { deleteJobMediaAwaited(model.photoEncryptor, it, photoMediaId, context); photoMediaId = null; pendingPhotoOwner = null } })
    }
}

/**
 * Photo URLs come from photoItems. They come from photoUrls only when photoItems is present but
 * empty, and blank URLs are dropped in both cases. The receipt heading is built by language only
 * when a first name exists, and voice attachments default to 0.
 */
@Composable
private fun doneContent(
    brand: String?, lang: Lang, home: () -> Unit, go: (String) -> Unit,
    payment: Triple<String, String, String>?, completion: CompletionReport?,
    canConfirm: Boolean, firstName: String?, job: Job?, visitAmount: String?,
    visit: DoneVisitAmounts?, mediaOwner: JobMediaOwner?,
    photoMediaId: String?, onVoiceMediaId: (String?) -> Unit,
    paymentMissing: Boolean, attachmentFailed: Boolean,
    onPickPhoto: () -> Unit, onDismissAttachmentError: () -> Unit,
    onRemovePhoto: () -> Unit,
): Unit = DoneScreen(
    brand = brand ?: "Example", lang = lang, onHome = home, onDisputes = { go(DISPUTES) },
    photos = completion?.photoItems?.ifEmpty { completion.photoUrls?.map { om.tikram.app.data.model.JobPhotoItem(it) } }?.map { it.url }?.filterNot { it.isBlank() }.orEmpty(),
    photoItems = completion?.photoItems?.filter { !it.url.isNullOrBlank() }.orEmpty(),
    workNotes = completion?.workNotes,
    afterNotes = completion?.afterNotes,
    payment = payment,
    canConfirm = canConfirm,
    receiptHead = if (firstName != null && lang == Lang.AR) RP.reAr(firstName) else if (firstName != null) RP.reEn(firstName) else null,
    job = job,
    visitAmount = visitAmount,
    partnerRating = completion?.partnerRating,
    mediaOwner = mediaOwner,
    voiceAttachments = visit?.voiceAttachments ?: 0,
    photoMediaId = photoMediaId,
    onVoiceMediaId = onVoiceMediaId,
    paymentMissing = paymentMissing,
    attachmentError = attachmentFailed,
    onPickPhoto = onPickPhoto,
    onDismissAttachmentError = onDismissAttachmentError,
    onRemovePhoto = onRemovePhoto,
)
