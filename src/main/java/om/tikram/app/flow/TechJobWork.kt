/*
 * Runs a technician's work on one job: it picks the job view, the change-order form or the
 * visit-photo screen from a saved string mode, and draws the media sheet on top while a media mode
 * is set. Draft text, selected codes and the change-order client id are saved per job id, while
 * attachments and the sheet mode are only remembered. A photo goes through the capture URI and
 * slot stored before the camera starts, which the result callback reads back. A change order is
 * sent only from the sheet, through requestChangeOrder, and the draft is cleared only when that
 * call reports success.
 */
package om.tikram.app.flow

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.diagnosisVisitActions
import om.tikram.app.data.repo.Remote
import om.tikram.app.feature.job.JobNotesPanel
import om.tikram.app.feature.roles.TechChangeOrderScreen
import om.tikram.app.feature.roles.TechJobScreen
import om.tikram.app.feature.roles.TechJobStep
import om.tikram.app.feature.roles.TechJobUiState
import om.tikram.app.feature.roles.TechMediaMode
import om.tikram.app.feature.roles.TechMediaSheet
import om.tikram.app.feature.roles.TechPhotosScreen
import om.tikram.app.media.Attachment
import om.tikram.app.media.AttachmentResult
import om.tikram.app.media.Attachments
import om.tikram.app.media.CaptureFiles
import om.tikram.app.media.TakePhoto

// Tech job screen: switches between the job view, the change-order form and the
// visit photos, and shows the media sheet on top while a media mode is open.
@Composable
internal fun TechJobWork(
    model: FlowModel,
    card: JobCard,
    state: TechJobUiState,
    canRaise: Boolean,
    showPhotos: Boolean,
    onBack: () -> Unit,
    onMaps: () -> Unit,
    onAction: () -> Unit,
    offline: Boolean,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Holds "job", "change" or "photos"; any other value falls to the else branch and shows the
    // job view. Being keyed on the job id, a different card starts again at "job".
    var mode by rememberSaveable(card.jobId) { mutableStateOf("job") }
    // Plain remember, so unlike the draft text an open sheet does not come back after the activity
    // is recreated.
    var mediaMode by remember(card.jobId) { mutableStateOf<TechMediaMode?>(null) }
    var changeOrderTitle by rememberSaveable(card.jobId) { mutableStateOf("") }
    var changeOrderNote by rememberSaveable(card.jobId) { mutableStateOf("") }
    // Codes are kept as one newline-joined string so they fit saved state; "A1\nB2" is split back
    // into {"A1", "B2"} below.
    var selectedCodesRaw by rememberSaveable(card.jobId) { mutableStateOf("") }
    // Stays the same across resends of one change order and changes only through onDraftChanged or
    // after a successful send, so a retried request carries the same client id.
    var clientChangeOrderId by rememberSaveable(card.jobId) { mutableStateOf(newChangeOrderId()) }
    // Never reassigned while the job id stays the same, so every diagnosis-visit finish call for
    // this job carries the same id.
    val visitEventId = rememberSaveable(card.jobId) { newChangeOrderId() }
    // These attachments are not in saved state, so recreation drops them even though pendingShot
    // and targetSlot survive.
    var pendingFinding by remember(card.jobId) { mutableStateOf<Attachment?>(null) }
    var beforeShot by remember(card.jobId) { mutableStateOf<Attachment?>(null) }
    var afterShot by remember(card.jobId) { mutableStateOf<Attachment?>(null) }
    // Camera target and its slot survive the trip to the camera app
    var pendingShot by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Holds "before" or "after" from the photos screen; any other value, null included, puts the
    // shot into pendingFinding. Neither this nor pendingShot is keyed on the job id.
    var targetSlot by rememberSaveable { mutableStateOf<String?>(null) }

    // The price book is loaded again whenever the job id or model.reloadTick changes.
    val book by rememberLoad(card.jobId, model.reloadTick) {
        model.backend.pro.priceBook(card.jobId)
    }
    val photo = remember { TakePhoto() }
    // The saved URI and slot are copied and cleared first, so the next capture starts empty
    // whatever happens to this result.
    val takePhoto = rememberLauncherForActivityResult(photo) { saved ->
        val uri = pendingShot
        val slot = targetSlot
        pendingShot = null
        targetSlot = null
        // A cancelled capture leaves an unused file behind; deleting it inside runCatching means a
        // failed delete is ignored.
        if (!saved && uri != null) runCatching { context.contentResolver.delete(uri, null, null) }
        if (saved && uri != null) {
            scope.launch {
                val shot = when (val read = Attachments.fromUri(context, uri)) {
                    is AttachmentResult.Ready -> read.attachment
                    is AttachmentResult.Refused -> {
                        // A refused read only shows a notice and leaves the target slot unchanged.
                        model.notice = Notice(shotProblem(read.problem))
                        return@launch
                    }
                }
                when (slot) {
                    "before" -> beforeShot = shot
                    "after" -> afterShot = shot
                    else -> pendingFinding = shot
                }
            }
        }
    }
    // A phone with no camera app has nothing to take the shot: the capture file goes and the slot
    // is free again.
    fun launchCamera(uri: Uri) {
        try {
            takePhoto.launch(uri)
        } catch (e: ActivityNotFoundException) {
            pendingShot = null
            targetSlot = null
            runCatching { context.contentResolver.delete(uri, null, null) }
        }
    }
    // Blank entries are dropped, so an empty raw string gives an empty set.
    val selected = selectedCodesRaw.split("\n").filter { it.isNotBlank() }.toSet()
    val bookErr = book as? Remote.Failed
    // A failure that priceBookMissing accepts is treated as a missing book: linesForChangeOrder
    // gets fake = true, and the loading and failed flags passed to the form stay false.
    val fake = book.valueOrNull == null && bookErr != null && priceBookMissing(bookErr.error)
    val loaded = book.valueOrNull
    val lines = linesForChangeOrder(loaded, fake)
    // codes comes from matching the selected codes against the current lines, and it is what
    // canSend checks and what requestChangeOrder receives.
    val codes = selectedCodes(lines, selected)

    when {
        // onToggle flips one code in a copy of the set and writes the joined string back. onSend
        // only opens the sheet, because the request is made from onSendChange.
        mode == "change" -> TechChangeOrderScreen(
            lines = lines.map { line ->
                val code = line.code
                // A line with a null code is never shown as checked.
                bookLineUi(line, code != null && selected.contains(code))
            },
            linesLoading = book is Remote.Loading && loaded == null && !fake,
            linesFailed = bookErr != null && loaded == null && !fake,
            title = changeOrderTitle,
            onTitle = { changeOrderTitle = it },
            note = changeOrderNote,
            onNote = { changeOrderNote = it },
            onToggle = { code ->
                val current = selected.toMutableSet()
                if (current.contains(code)) current.remove(code) else current.add(code)
                selectedCodesRaw = current.joinToString("\n")
            },
            photoTaken = pendingFinding != null,
            busy = model.roles.techBusy,
            onPhoto = { mediaMode = TechMediaMode.Change },
            canSend = changeOrderCanSend(changeOrderTitle, codes, true),
            onBack = { mode = "job" },
            onSend = { mediaMode = TechMediaMode.Change },
            onNeed = { model.notice = Notice(R.string.rt_co_need) },
            onRetryLines = model::retry,
        )
        // onBefore and onAfter each make a new capture file and store its URI and slot before
        // launching, so the callback knows where the shot belongs.
        mode == "photos" -> TechPhotosScreen(
            before = beforeShot != null,
            after = afterShot != null,
            canSave = visitPhotosReady(beforeShot != null, afterShot != null),
            busy = model.roles.techBusy,
            onBack = { mode = "job" },
            onBefore = {
                val uri = CaptureFiles.create(context, "jpg").second
                pendingShot = uri
                targetSlot = "before"
                launchCamera(uri)
            },
            onAfter = {
                val uri = CaptureFiles.create(context, "jpg").second
                pendingShot = uri
                targetSlot = "after"
                launchCamera(uri)
            },
            onSave = {
                val before = beforeShot
                val after = afterShot
                if (before != null && after != null) {
                    // The result callback is empty and the mode returns to "job" straight away,
                    // without waiting for the upload.
                    model.sendVisitPhotos(card.jobId, before, after) {}
                    mode = "job"
                }
            },
            onNeed = { model.notice = Notice(R.string.rt_photos_need) },
        )
        else -> {
            // Optional actions are passed as null when not allowed. Finish and repair-needed
            // appear only when diagnosisVisitActions, given whether the step is Work, lists
            // "small_fix" or "repair_needed", and both reuse visitEventId.
            TechJobScreen(
                job = state,
                onBack = onBack,
                onMaps = onMaps,
                onAction = onAction,
                offline = offline,
                onChangeOrder = if (canRaise) ({ mode = "change" }) else null,
                onTechFinish = diagnosisVisitActions(card.diagnosisRule, card.diagnosisOutcome, card.diagnosisPendingOutcome, state.step == TechJobStep.Work)
                    .takeIf { it.contains("small_fix") }
                    ?.let { { model.techFinishDiagnosisVisit(card, "small_fix", visitEventId) } },
                onTechRepairNeeded = diagnosisVisitActions(card.diagnosisRule, card.diagnosisOutcome, card.diagnosisPendingOutcome, state.step == TechJobStep.Work)
                    .takeIf { it.contains("repair_needed") }
                    ?.let { { model.techFinishDiagnosisVisit(card, "repair_needed", visitEventId) } },
                onPhotos = if (showPhotos) ({ mode = "photos" }) else null,
                jobNotes = {
                    JobNotesPanel(
                        jobKey = card.jobId,
                        peerFirstName = state.doorOpener.orEmpty(),
                        load = { model.loadJobNotes(card) },
                        sendText = { text -> model.postNoteText(card, text) },
                        sendVoice = { file, words -> model.postNoteVoice(card, file, words) },
                        audioOf = { note -> model.loadNoteAudio(card, note) },
                        guard = { isReply, send -> model.sendTranslated(card, isReply, send) },
                    )
                },
            )
        }
    }
    // Drawn after the when block, so the sheet sits over whichever screen is showing.
    mediaMode?.let { kind ->
        TechMediaSheet(
            mode = kind,
            busy = model.roles.techBusy,
            onDismiss = { mediaMode = null },
            onProblem = { model.notice = Notice(shotProblem(it)) },
            onMissing = { model.notice = Notice(it) },
            onSendVisit = { fault, after ->
                model.sendVisitPhotos(card.jobId, fault, after) {}
                mediaMode = null
                mode = "job"
            },
            onSendChange = { summary, shots ->
                scope.launch {
                    // Uses the codes, title, note and finding as they stand when the sheet sends,
                    // together with the sheet's summary and shots.
                    val sent = requestChangeOrder(
                        model = model,
                        card = card,
                        selectedCodes = codes,
                        clientChangeOrderId = clientChangeOrderId,
                        note = changeOrderNote,
                        title = changeOrderTitle,
                        finding = pendingFinding,
                        summary = summary,
                        shots = shots,
                    )
                    // On failure nothing is cleared, so the draft and clientChangeOrderId stay as
                    // they are and a resend carries the same id. On success the draft empties, a
                    // new id is made and the view goes back to the job.
                    if (sent) {
                        changeOrderTitle = ""
                        changeOrderNote = ""
                        selectedCodesRaw = ""
                        pendingFinding = null
                        clientChangeOrderId = newChangeOrderId()
                        mediaMode = null
                        mode = "job"
                    }
                }
            },
            initialFinding = changeOrderTitle,
            onDraftChanged = { clientChangeOrderId = newChangeOrderId() },
        )
    }
}
