package om.tikram.app.data.net

import om.tikram.app.data.model.AssignIn
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.JobNote
import om.tikram.app.data.model.JobNoteIn
import om.tikram.app.data.model.LocationAck
import om.tikram.app.data.model.LocationPingsIn
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.MediaCompleteIn
import om.tikram.app.data.model.MediaUpload
import om.tikram.app.data.model.MediaUploadIn
import om.tikram.app.data.model.PriceBookLine
import om.tikram.app.data.model.TechnicianEventIn
import om.tikram.app.data.model.TechnicianEventOut

/**
 * Each method maps one relative "pro/" path to one client call and parses the reply with the
 * model's fromCmf. Object replies go through obj(), and list replies go through list().objects().
 */
class TikramService(private val client: TikramClient) {

    // ── Job notes ─────────────────────────────────────────────────────
    suspend fun proJobNotes(jobId: String): List<JobNote> =
        client.get("pro/jobs/$jobId/notes").list().objects().map(JobNote::fromCmf)

    /**
     * Only this call hands the body's clientMessageId to client.post as a third argument; every
     * other post here sends just a path and a body.
     */
    suspend fun postProJobNote(jobId: String, body: JobNoteIn): JobNote =
        JobNote.fromCmf(client.post("pro/jobs/$jobId/notes", body.toCmf(), body.clientMessageId).obj())

    // ── Assign ────────────────────────────────────────────────────────
    suspend fun assign(jobId: String, body: AssignIn): JobCard =
        JobCard.fromCmf(client.post("pro/jobs/$jobId/assign", body.toCmf()).obj())

    suspend fun postEvent(jobId: String, body: TechnicianEventIn): TechnicianEventOut =
        TechnicianEventOut.fromCmf(client.post("pro/jobs/$jobId/events", body.toCmf()).obj())

    /** Uploads a batch of location pings. */
    suspend fun postLocation(body: LocationPingsIn): LocationAck =
        LocationAck.fromCmf(client.post("pro/location", body.toCmf()).obj())

    // ── Price book ────────────────────────────────────────────────────
    suspend fun priceBook(jobId: String): List<PriceBookLine> =
        client.get("pro/jobs/$jobId/price-book").list().objects().map(PriceBookLine::fromCmf)

    // ── Job media ─────────────────────────────────────────────────────
    suspend fun startJobUpload(jobId: String, body: MediaUploadIn): MediaUpload =
        MediaUpload.fromCmf(client.post("pro/jobs/$jobId/media/uploads", body.toCmf()).obj())

    /**
     * Both jobId and mediaId are put into the path exactly as given, with no escaping in this
     * code.
     */
    suspend fun completeJobUpload(jobId: String, mediaId: String, body: MediaCompleteIn): Media =
        Media.fromCmf(client.post("pro/jobs/$jobId/media/$mediaId/complete", body.toCmf()).obj())

}
