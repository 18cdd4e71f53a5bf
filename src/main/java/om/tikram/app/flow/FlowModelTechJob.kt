package om.tikram.app.flow

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.Media
import om.tikram.app.data.repo.SessionState
import om.tikram.app.media.Attachment

// ── The technician's job card (rn-tech-job) ──

/** Uploads one photo or video of [jobId] as evidence. */
internal suspend fun FlowModel.uploadEvidence(jobId: String, shot: Attachment): Media =
    backend.pro.uploadEvidence(jobId, shot.bytes, shot.mime, shot.kind)

/**
 * Still the account, auth generation and context a change order started under; [identity] is
 * "user|generation|context" as the send captured it.
 */
internal fun sendChangeOrderCurrent(model: FlowModel, owner: SessionState, generation: Long, identity: String): Boolean {
    val now = model.backend.session.state.value
    return now.signedIn &&
        now.verifiedUserId == owner.verifiedUserId &&
        now.authGeneration == generation &&
        identity == "${now.verifiedUserId.orEmpty()}|${now.authGeneration}|${model.backend.contexts.active.value?.ref?.key.orEmpty()}"
}

/** Still the account, auth generation and context the visit photos started under. */
internal fun sendVisitPhotosCurrent(model: FlowModel, owner: SessionState, generation: Long, contextKey: String): Boolean {
    val now = model.backend.session.state.value
    return now.signedIn &&
        now.verifiedUserId == owner.verifiedUserId &&
        now.authGeneration == generation &&
        model.backend.contexts.active.value?.ref?.key.orEmpty() == contextKey
}

/** Fine or coarse location is enough to share the distance. */
internal fun locationPermitted(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Raises the change order on [card]: the finding the sheet describes as its title, the note, the
 * chosen price-book codes and the photos (the one taken on the form first), through the translate
 * guard, since the customer reads it. True once the server holds it; a failure keeps the draft, so
 * a resend goes under the same [clientChangeOrderId].
 */
@Suppress("LongParameterList")
internal suspend fun requestChangeOrder(
    model: FlowModel,
    card: JobCard,
    selectedCodes: List<String>,
    clientChangeOrderId: String,
    note: String,
    title: String,
    finding: Attachment?,
    summary: String,
    shots: List<Attachment>,
): Boolean {
    val sent = CompletableDeferred<Boolean>()
    val guarded = model.guardProTranslate(ProOutgoing.Note, customerReads(card.lang, card.doorOpenerLanguage)) {
        model.sendChangeOrder(
            card.jobId, clientChangeOrderId, summary.ifBlank { title }, note, selectedCodes,
            listOfNotNull(finding) + shots,
        ) { sent.complete(true) }
    }
    if (!guarded) return false
    // The send frees the busy flag whether it went or failed (a server that answers at once has
    // freed it already); only a send that went completes [sent].
    snapshotFlow { model.roles.techBusy }.first { !it }
    return sent.isCompleted
}
