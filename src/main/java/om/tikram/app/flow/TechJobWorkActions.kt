package om.tikram.app.flow

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.PriceBookLine
import om.tikram.app.design.formatOmr
import om.tikram.app.design.bidiIsolate
import om.tikram.app.feature.roles.TechBookLineUi
import om.tikram.app.feature.roles.TechMediaMode
import om.tikram.app.media.Attachment
import om.tikram.app.media.AttachmentProblem
import om.tikram.app.media.AttachmentResult
import om.tikram.app.media.CaptureFiles
import java.io.File

/** Records one camera result: readable shots fill their slot; refusals surface a message. */
internal fun took(
    model: FlowModel,
    finding: MutableState<Attachment?>,
    before: MutableState<Attachment?>,
    after: MutableState<Attachment?>,
    which: String?,
    result: AttachmentResult,
) {
    // A ready shot whose slot is null or not one of the three names is discarded.
    when (result) {
        is AttachmentResult.Ready ->
            when (which) {
                "before" -> before.value = result.attachment
                "finding" -> finding.value = result.attachment
                "after" -> after.value = result.attachment
            }
        is AttachmentResult.Refused -> model.notice = Notice(shotProblem(result.problem))
    }
}

/**
 * Camera result callback: takes the pending shot path and slot, clears both, deletes the file
 * when the capture was cancelled and otherwise hands the shot to [save] in the given scope.
 */
private fun onPhotoTaken(
    scope: CoroutineScope,
    pending: MutableState<String?>,
    slot: MutableState<String?>,
    ok: Boolean,
    save: suspend (which: String?, file: File) -> Unit,
) {
    // Read the path and slot before clearing them, so the save below still gets this shot's
    // values.
    val file = pending.value?.let { File(it) }
    val which = slot.value
    // Both are cleared before any early return, so a stale path or slot never carries over to the
    // next shot.
    pending.value = null
    slot.value = null
    if (file == null) return
    if (!ok) {
        // A cancelled capture still leaves the created file behind, so it is deleted here.
        file.delete()
        return
    }
    // The save runs in the scope after this callback returns; the slot is passed from the local
    // copy because the shared state is already cleared.
    scope.launch { save(which, file) }
}

/**
 * Shoots one frame: creates a capture file and its URI, remembers the path and slot, then
 * launches the camera. Without a camera app the pending state is cleared and a notice is shown.
 */
private fun shoot(
    context: Context,
    takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    model: FlowModel,
    pending: MutableState<String?>,
    slot: MutableState<String?>,
    which: String,
) {
    val (file, uri) = CaptureFiles.create(context, "jpg")
    // Record the shot's path and which slot it belongs to before the camera returns.
    pending.value = file.absolutePath
    slot.value = which
    try {
        takePhoto.launch(uri)
    } catch (_: ActivityNotFoundException) {
        // The camera never opened, so the recorded path, slot and file are dropped.
        pending.value = null
        slot.value = null
        file.delete()
        model.notice = Notice(R.string.flow_attach_no_camera)
    }
}

/** Sends the before and after frames of the visit, then returns to the job view. */
private fun sendFinishedVisit(
    model: FlowModel,
    card: JobCard,
    before: MutableState<Attachment?>,
    after: MutableState<Attachment?>,
    mode: MutableState<String?>,
) {
    // Nothing is sent, and the mode stays, unless both frames are present.
    val beforeShot = before.value ?: return
    val afterShot = after.value ?: return
    model.sendVisitPhotos(card.jobId, beforeShot, afterShot) {
        mode.value = "job"
    }
}

/** Sends the visit frames captured in media mode, then leaves media mode for the job view. */
private fun sendMediaVisit(
    model: FlowModel,
    card: JobCard,
    mediaMode: MutableState<TechMediaMode?>,
    mode: MutableState<String?>,
    beforeShot: Attachment,
    afterShot: Attachment,
) {
    // Media mode is cleared before switching to the job view.
    model.sendVisitPhotos(card.jobId, beforeShot, afterShot) {
        mediaMode.value = null
        mode.value = "job"
    }
}

/**
 * Launches the save in the scope and returns at once.
 */
private fun onFindingSubmitted(
    scope: CoroutineScope,
    findingTitle: String,
    shots: List<Attachment>,
    save: suspend (findingTitle: String, shots: List<Attachment>) -> Unit,
) {
    scope.launch { save(findingTitle, shots) }
}

/**
 * One catalogue row in the shape the book section renders: amounts already formatted and
 * bidi-isolated, the label falling back to the code when blank.
 */
internal fun bookLineUi(line: PriceBookLine, selected: Boolean) = TechBookLineUi(
    code = line.code ?: "",
    label = line.label?.takeIf { it.isNotBlank() } ?: line.code.orEmpty(),
    total = bidiIsolate(formatOmr(line.totalBaisa)),
    labour = line.labourBaisa?.let { bidiIsolate(formatOmr(it)) },
    part = line.partBaisa?.let { bidiIsolate(formatOmr(it)) },
    selected = selected,
)

internal fun shotProblem(problem: AttachmentProblem) = when (problem) {
    AttachmentProblem.TooBig -> R.string.flow_attach_too_big
    AttachmentProblem.TooLong -> R.string.flow_attach_too_long
    // Empty and unreadable files share one message.
    AttachmentProblem.Empty, AttachmentProblem.Unreadable -> R.string.flow_attach_unreadable
}
