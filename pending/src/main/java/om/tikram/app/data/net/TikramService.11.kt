package om.tikram.app.data.net

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.ArrivalIn
import om.tikram.app.data.model.ArrivalVerification
import om.tikram.app.data.model.CancelJobIn
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.ChangeOrderDecisionIn
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobNote
import om.tikram.app.data.model.JobNoteIn
import om.tikram.app.data.model.TimelineEntry
import om.tikram.app.data.model.Tracking

class TikramService(private val client: TikramClient) {
  suspend fun tracking(id: String): Fetched<Tracking> {
    val reply = client.get("jobs/$id/tracking", retainNotModified = true)
    // Fresh only when notModified is exactly false; a null flag counts as not fresh. The server
    // date and the elapsed-realtime moment it arrived are copied onto the tracking.
    return Fetched(Tracking.fromCmf(reply.obj()).copy(
      serverDateEpochMs = reply.serverDateEpochMs,
      serverDateReceivedElapsedRealtimeMs = reply.serverDateReceivedElapsedRealtimeMs,
    ), reply.notModified == false)
  }

  suspend fun arrival(id: String, body: ArrivalIn): ArrivalVerification =
    ArrivalVerification.fromCmf(client.post("jobs/$id/arrival", body.toCmf(), body.clientEventId).obj())

  /**
   * The caller's key goes as the third post argument, so a retry with the same key repeats the
   * same request.
   */
  suspend fun anotherPro(jobId: String, idempotencyKey: String): InviteRound =
    client.post("jobs/$jobId/another-pro", null, idempotencyKey).let {
      // The round is given the elapsed-realtime moment the reply arrived.
      InviteRound.fromCmf(it.obj(), it.receivedElapsedRealtimeMs)
    }

  suspend fun changeOrders(jobId: String): Fetched<List<ChangeOrder>> {
    val reply = client.get("jobs/$jobId/change-orders", retainNotModified = true)
    return Fetched(reply.list().objects().map { ChangeOrder.fromCmf(it) }, reply.notModified == false)
  }

  suspend fun approveChangeOrder(id: String, body: ChangeOrderDecisionIn): ChangeOrder =
    ChangeOrder.fromCmf(
      client.post("change-orders/$id/approve", body.toCmf(), body.clientDecisionId).obj(),
    )

  suspend fun cancelJob(id: String, body: CancelJobIn): Job {
    val job = Job.fromCmf(client.post("jobs/$id/cancel", body.toCmf()).obj())
    // A reply for any other job is rejected with a 409 scope_mismatch rather than returned.
    if (job.id != id) {
      throw TikramApiException(
        "scope_mismatch",
        409,
        "Cancellation returned a different job",
      )
    }

    return job
  }

  suspend fun timeline(id: String): List<TimelineEntry> =
    client.get("jobs/$id/timeline").list().objects().map { TimelineEntry.fromCmf(it) }

  suspend fun jobNotes(id: String): List<JobNote> =
    client.get("jobs/$id/notes").list().objects().map { JobNote.fromCmf(it) }

  suspend fun postJobNote(id: String, body: JobNoteIn): JobNote =
    JobNote.fromCmf(
      client.post("jobs/$id/notes", body.toCmf(), clientMessageId = body.clientMessageId).obj(),
    )

}
