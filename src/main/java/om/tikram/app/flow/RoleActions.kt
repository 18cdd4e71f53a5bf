/*
 * Both functions upload job evidence photos, file them with the backend, then clear techBusy, set
 * a notice and run a callback. A currency check runs before and after every network call, so a
 * stale session, generation or identity ends the function with no further changes. The
 * change-order path saves uploaded ids in retainedChangeOrderMedia after each upload and clears
 * them only once raiseChangeOrder returns.
 */
package om.tikram.app.flow

import om.tikram.app.R
import om.tikram.app.data.repo.SessionState
import om.tikram.app.media.Attachment

/**
 * Submit a change order. Reuses already-uploaded evidence so retry cannot duplicate uploads.
 */
suspend fun sendChangeOrderBody(
    retained: RetainedChangeOrderMedia?,
    shots: List<Attachment>,
    model: FlowModel,
    jobId: String,
    clientCoId: String,
    identity: String,
    title: String,
    note: String,
    codes: List<String>,
    onSent: () -> Unit,
    owner: SessionState,
    generation: Long,
) {
    if (!sendChangeOrderCurrent(model, owner, generation, identity)) return
    // Starting from retained ids makes the loop skip shots already uploaded: 2 retained ids and 3
    // shots uploads only shots[2].
    val mediaIds = ArrayList(retained?.mediaIds.orEmpty())
    for (index in mediaIds.size until shots.size) {
        if (!sendChangeOrderCurrent(model, owner, generation, identity)) return
        val uploaded = model.uploadEvidence(jobId, shots[index])
        // Checked before recording, so an upload that finishes after the flow went stale is not
        // added.
        if (!sendChangeOrderCurrent(model, owner, generation, identity)) return
        mediaIds += uploaded.id
        // Saved after every upload, so a failure later in the loop keeps the ids already sent.
        model.retainedChangeOrderMedia = RetainedChangeOrderMedia(
            jobId,
            clientCoId,
            identity,
            title,
            note,
            codes,
            shots,
            mediaIds.toList(),
        )
    }
    if (!sendChangeOrderCurrent(model, owner, generation, identity)) return
    model.backend.pro.raiseChangeOrder(jobId, changeOrderBody(clientCoId, title, note, codes, mediaIds))
    if (!sendChangeOrderCurrent(model, owner, generation, identity)) return
    // Cleared only after the raise returns; if it throws, the retained ids stay.
    model.retainedChangeOrderMedia = null
    model.roles.techBusy = false
    model.notice = Notice(R.string.rt_co_sent)
    model.retry()
    onSent()
}

/**
 * Upload the on-site before/after photos and file them against the visit as evidence: photo
 * uploads first, then one attach call.
 */
suspend fun sendVisitPhotosBody(
    model: FlowModel,
    jobId: String,
    before: Attachment,
    after: Attachment,
    onDone: () -> Unit,
    owner: SessionState,
    generation: Long,
    contextKey: String,
) {
    if (!sendVisitPhotosCurrent(model, owner, generation, contextKey)) return
    val beforeMedia = model.uploadEvidence(jobId, before)
    if (!sendVisitPhotosCurrent(model, owner, generation, contextKey)) return
    val afterMedia = model.uploadEvidence(jobId, after)
    if (!sendVisitPhotosCurrent(model, owner, generation, contextKey)) return
    // Both ids go in one attach call, and nothing here records them between steps.
    model.backend.pro.attachEvidence(jobId, visitPhotoEvidence(beforeMedia.id, afterMedia.id))
    if (!sendVisitPhotosCurrent(model, owner, generation, contextKey)) return
    model.roles.techBusy = false
    model.notice = Notice(R.string.rt_photos_attached)
    onDone()
}
