/*
 * Serves the app's job screens from mutable state held on the backend. Reads wrap the backend's
 * job, change-order and payment-intent values, and writes replace those values so later reads see
 * the new state. Cancellation first passes an access check, then a quote works out whether
 * cancelling is allowed and what hold is refunded. cancelJob reuses that quote before it marks the
 * job cancelled and releases the hold. Change-order approval and confirmation move the intent from
 * authorised to captured, and amountDue depends on whether an approved change order exists.
 */
package om.tikram.app.data.fake

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.AmountDue
import om.tikram.app.data.model.ArrivalVerification
import om.tikram.app.data.model.CancelJobIn
import om.tikram.app.data.model.CancellationQuote
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.CompletionReport
import om.tikram.app.data.model.ConcernAck
import om.tikram.app.data.model.ConcernIn
import om.tikram.app.data.model.ConfirmIn
import om.tikram.app.data.model.HomeRights
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobNote
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.model.Rating
import om.tikram.app.data.model.TimelineEntry
import om.tikram.app.data.model.Tip
import om.tikram.app.data.model.Tracking
import om.tikram.app.data.repo.JobRepository
import om.tikram.app.data.repo.Remote

/**
 * The fake job-side repository: the job, its timeline and live tracking, cancellation, the arrival
 * verification, the second-pro invite round, change orders, completion, confirmation, ratings, tips,
 * concerns, the note thread and the payment intent. Drives over one [FakeTikramBackend] so the booking
 * and job share one timeline; the app only ever sees the [JobRepository] contract.
 *
 * The lifecycle reads follow the backend ([FakeTikramBackend.ticking]).
 */
internal class FakeJobRepository(
    private val backend: FakeTikramBackend,
) : JobRepository {

    /**
     * Emits whatever job the backend currently holds, re-read through ticking. Unlike jobNow, it
     * does not compare the id.
     */
    override fun job(id: String): Flow<Remote<Job>> = backend.ticking {
        backend.jobState.value
    }

    /**
     * Only one job exists at a time, so any id other than the current job's fails with 404.
     */
    override suspend fun jobNow(id: String): Job = backend.jobState.value.also {
        if (it.id != id) throw TikramApiException("not_found", 404, "Job not found")
    }

    // The job must be the current one, belong to a home, and that home must allow booking.
    private fun requireFakeCancellationAccess(jobId: String): Pair<Job, HomeRights> {
        val job = backend.jobState.value
        if (job.id != jobId) throw TikramApiException("not_found", 404, "Job not found")
        // takeUnless turns a blank home id into null, so both a null and a blank home id reach the
        // elvis throw.
        val homeId = job.homeId?.takeUnless { it.isBlank() }
            ?: throw TikramApiException("not_found", 404, "Job not found")
        val rights = backend.fakeHomeRights(homeId)
            ?: throw TikramApiException("not_found", 404, "Job not found")
        // canBook must be exactly true, and null counts as denied. Every failure here is the same
        // 404, so a caller cannot tell a missing job from a home without booking rights.
        if (rights.canBook != true) throw TikramApiException("not_found", 404, "Job not found")
        return job to rights
    }

    override suspend fun cancellationQuote(jobId: String): CancellationQuote {
        val (job, rights) = requireFakeCancellationAccess(jobId)
        // A backend override skips the whole derivation, but only after the access check has
        // passed.
        backend.cancellationQuoteOverride?.let { return it }
        val status = job.status ?: ""
        // The intent counts only when its id matches the job's paymentIntentId; otherwise intent
        // is null for every later check.
        val intent = backend.intentState.value.takeIf { it.id == job.paymentIntentId }
        // Free before the pro sets out; once under way the rule is pending; anything else is finished.
        var reason: String? = when (status) {
            "inviting", "awaiting_approval", "booked", "assigned" -> null
            "en_route", "arrived", "diagnosing", "in_progress", "change_order_pending", "parts_pending" ->
                "cancel_after_departure_pending_rule"
            "cancelled" -> "already_cancelled"
            else -> "job_finished"
        }
        // The first reason found wins, because each later check requires reason to still be null.
        // A pending payment therefore only blocks a status that was otherwise free.
        if (reason == null && job.paymentStatus in setOf("pending", "payment_pending")) {
            reason = "payment_pending"
        }
        // A hold exists only for a live status with a positive amount; for example, "authorised"
        // with 0 or null baisa is no hold.
        val intentHolds = intent?.status in setOf("authorised", "created", "requires_action") &&
            (intent?.authorisedBaisa ?: 0L) > 0L
        // The job points at an intent, but the backend's intent carries another id, so the state
        // cannot be trusted for a refund.
        if (reason == null && job.paymentIntentId != null && intent == null) {
            reason = "invalid_state"
        }
        // "voided" and "expired" pass this check but not intentHolds, so such a job can be
        // cancelled with nothing refunded.
        if (reason == null && intent != null &&
            intent.status !in setOf("authorised", "created", "requires_action", "voided", "expired")
        ) {
            reason = "invalid_state"
        }
        val allowed = reason == null
        val seesPrices = rights.seesPrices == true
        // A released amount applies only to an already-cancelled job once backend.released is set.
        // For example, cancelled with 26000 authorised and released gives 26000.
        val releasedBaisa = if (status == "cancelled" && backend.released) intent?.authorisedBaisa ?: 0L else 0L
        val heldBaisa = if (intentHolds) intent?.authorisedBaisa ?: 0L else 0L
        // A live hold takes precedence over a released amount, so refund equals heldBaisa whenever
        // heldBaisa is positive.
        val refund = if (heldBaisa > 0L) heldBaisa else releasedBaisa
        val requestStage = status in setOf("awaiting_approval", "inviting")
        // The amount arguments are null unless the home sees prices. The last argument names
        // release_authorisation only when some amount is held or released.
        return CancellationQuote(
            allowed,
            reason,
            if (requestStage) "request" else "booking",
            if (seesPrices) 0L else null,
            if (seesPrices && heldBaisa > 0L) heldBaisa else null,
            if (seesPrices) refund else null,
            if (heldBaisa <= 0L && releasedBaisa <= 0L) null else 0,
            when {
                // The branches are tried in order, so a request-stage job with a hold still gets
                // the request wording.
                allowed && requestStage -> "You can cancel this request for free. No payment has been taken."
                allowed && heldBaisa > 0L ->
                    "You can cancel for free before your pro sets out. The card authorisation will be released."
                allowed -> "You can cancel this booking for free before your pro sets out. No payment was taken."
                else -> null
            },
            if (heldBaisa <= 0L && releasedBaisa <= 0L) null else "release_authorisation",
        )
    }

    override suspend fun cancelJob(jobId: String, body: CancelJobIn): Job {
        // An unknown reason code is rejected with 422 before any access check, while a null
        // reasonCode passes.
        body.reasonCode?.takeIf { it !in CancelJobIn.REASON_CODES }?.let {
            throw TikramApiException("validation_error", 422, "Unknown cancellation reason")
        }
        val job = requireFakeCancellationAccess(jobId).first
        // Cancelling twice returns the job unchanged. This check must run before the quote, which
        // would report already_cancelled and throw 409.
        if (job.status == "cancelled") return job
        val quote = cancellationQuote(jobId)
        if (!quote.allowed) {
            throw TikramApiException(quote.reason ?: "not_allowed", 409, "Cancellation is not allowed")
        }
        // The body is recorded only once the quote allows the cancellation.
        backend.lastCancelJobIn = body
        val intent = backend.intentState.value
        // This is the same live-hold test as in the quote; only a matching intent with a positive
        // hold becomes released.
        val scoped = intent.id == job.paymentIntentId &&
            intent.status in setOf("authorised", "created", "requires_action") &&
            (intent.authorisedBaisa ?: 0L) > 0L
        if (scoped) backend.intentState.value = intent.copy(status = "released")
        // The result is built from the current job value, with its actions cleared, and is stored
        // back so flows pick it up.
        return backend.jobState.value.copy(
            status = "cancelled",
            pearl = "requested",
            actions = emptyList(),
        ).also { backend.jobState.value = it }
    }

    override suspend fun timeline(id: String): List<TimelineEntry> = backend.f.timeline

    /**
     * preCallDone is read again on each tick, so tracking reflects later changes to it.
     */
    override fun tracking(jobId: String): Flow<Remote<Tracking>> = backend.ticking {
        backend.f.tracking(preCallDone = backend.preCallDone)
    }

    override suspend fun verifyArrival(jobId: String, itsHim: Boolean): ArrivalVerification =
        ArrivalVerification(jobId = jobId, method = "app_tap", result = if (itsHim) "its_him" else "not_him", by = "Salim", at = "2027-09-29T12:31:00Z")

    override suspend fun anotherPro(jobId: String): InviteRound =
        backend.f.inviteRound(visibleOffers = 0, closesInS = 600L).copy(id = "round-another", jobId = "job-another")

    override fun changeOrders(jobId: String): Flow<Remote<List<ChangeOrder>>> = backend.ticking {
        backend.changeOrderState.value
    }

    override suspend fun approveChangeOrder(changeOrder: ChangeOrder): ChangeOrder {
        // The passed change order is not read. The list becomes the fixture's approved order, the
        // hold rises to 26000 baisa and the job resumes.
        val approved = backend.f.changeOrder("approved")
        backend.changeOrderState.value = listOf(approved)
        backend.intentState.value = backend.f.intent(status = "authorised", authorisedBaisa = 26_000)
        backend.setJob(status = "in_progress", tracking = "in_progress")
        // The job's agreed total follows the hold, as the done screen reads it before the capture.
        backend.jobState.value = backend.jobState.value.let { it.copy(price = it.price?.copy(approvedBaisa = 26_000, amountDueBaisa = 26_000)) }
        return approved
    }

    override suspend fun declineChangeOrder(changeOrder: ChangeOrder, reason: String?): ChangeOrder {
        // Declining resumes the job but leaves the payment intent as it was, so amountDue keeps
        // reporting the base totals.
        val declined = backend.f.changeOrder("declined")
        backend.changeOrderState.value = listOf(declined)
        backend.setJob(status = "in_progress", tracking = "in_progress")
        return declined
    }

    override suspend fun amountDue(jobId: String): AmountDue {
        // Until a change order is approved, the condensate-pump line is left out and the totals drop to
        // the base amounts.
        val approved = backend.changeOrderState.value.any { it.status == "approved" }
        val base = backend.f.amountDue
        // With an approved order the fixture is returned whole. Otherwise the totals are fixed at
        // 8000 baisa, which matches confirmWorks' fallback capture.
        return if (approved) base else base.copy(
            lines = base.lines.filterNot { it.code == "PB.HVAC.CONDENSATE_PUMP.REPLACE" },
            vatIncludedBaisa = 381L,
            totalBaisa = 8_000L,
            authorisedBaisa = 8_000L,
        )
    }

    override suspend fun completion(jobId: String): CompletionReport = backend.f.completion

    override suspend fun confirmWorks(jobId: String): Job {
        // Capture the authorised hold, falling back to the base amount.
        val cap = backend.intentState.value.authorisedBaisa ?: 8_000L
        // The captured amount equals the authorised amount, for example 26000 after an approval or
        // 8000 with no hold amount.
        backend.intentState.value = backend.f.intent(status = "captured", authorisedBaisa = cap, capturedBaisa = cap)
        backend.setJob(status = "completed", tracking = "done")
        return backend.jobState.value
    }

    override suspend fun answerJob(jobId: String, answer: ConfirmIn): Job {
        // A "works" answer delegates to confirmWorks, so the capture and the completed status
        // happen on this path too.
        if (answer.result == "works") return confirmWorks(jobId)
        // "not_sure_yet" maps to "checking" and anything else to "return_requested".
        backend.jobState.value = backend.jobState.value.copy(
            jobDonePhase = if (answer.result == "not_sure_yet") "checking" else "return_requested",
            problemKind = answer.problemKind,
        )
        return backend.jobState.value
    }

    override suspend fun acceptReturn(jobId: String): Job =
        backend.jobState.value.copy(jobDonePhase = "return_accepted").also { backend.jobState.value = it }

    override suspend fun chooseJobDoneResolution(jobId: String, choice: String): Job =
        backend.jobState.value.copy(jobDonePhase = "concern", jobDoneResolution = choice).also { backend.jobState.value = it }

    override suspend fun decideApproval(jobId: String, approve: Boolean): Job {
        // Approving moves the job to inviting and declining cancels it; both reset tracking to
        // requested.
        backend.setJob(status = if (approve) "inviting" else "cancelled", tracking = "requested")
        return backend.jobState.value
    }

    /**
     * Each intent value is wrapped in Ready, and distinctUntilChanged drops consecutive equal
     * values.
     */
    override fun paymentIntent(id: String): Flow<Remote<PaymentIntent>> = flow {
        backend.intentState.collect { emit(Remote.Ready(it)) }
    }.distinctUntilChanged()

    /**
     * The thumbs answer maps to a score of 1 or 0. backend.rated is set only after both ratings
     * are built.
     */
    override suspend fun rate(
        jobId: String,
        technicianStars: Int,
        resultThumbsUp: Boolean,
        tags: List<String>,
        privateNote: String?,
        publicReview: String?,
    ): List<Rating> = listOf(
        Rating(target = "technician", scale = "stars5", score = technicianStars, tags = tags, stage = "completion", ratedAt = "2027-09-29T13:40:00Z"),
        Rating(target = "result", scale = "thumbs", score = if (resultThumbsUp) 1 else 0, tags = emptyList(), stage = "completion", ratedAt = "2027-09-29T13:40:00Z"),
    ).also { backend.rated = true }

    override suspend fun tip(jobId: String, amountBaisa: Long, clientTipId: String): Tip =
        // The fake returns a fixed id.
        Tip(id = "tip-4821", amountBaisa = amountBaisa, technician = "Suresh K.", status = "authorised")

    override suspend fun reportConcern(body: ConcernIn): ConcernAck =
        ConcernAck.filed(body)

    /**
     * Notes are read from the customer's side, as fromCustomer is true.
     */
    override suspend fun notes(jobId: String): List<JobNote> = backend.notesFor(jobId, fromCustomer = true)

    /**
     * The note is posted under the customer role with a fixed author name, and the backend's
     * result is returned.
     */
    override suspend fun postNote(jobId: String, kind: String, text: String?, mediaId: String?, clientMessageId: String): JobNote =
        backend.addNote(jobId, authorRole = "customer", authorName = "Salim", kind = kind, text = text, mediaId = mediaId, clientMessageId = clientMessageId)

    override suspend fun uploadNoteAudio(jobId: String, bytes: ByteArray, mime: String): Media {
        // The fake stores the audio blob (so the thread can play it back) and mints a READY media id.
        val id = "note-audio-${backend.noteAudio.size + 1}"
        backend.noteAudio[id] = bytes
        return Media(id, "audio", "ready", null, true, null, emptyList(), null)
    }

    /**
     * Fails as not found when the note has no media id or no audio is stored under it.
     */
    override suspend fun noteAudio(jobId: String, note: JobNote): ByteArray =
        note.mediaId?.let(backend.noteAudio::get) ?: throw TikramApiException("not_found", 404, "No audio for note ${note.id}")
}
