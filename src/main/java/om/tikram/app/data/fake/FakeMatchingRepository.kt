/*
 * Implements the matching repository in memory on top of a shared FakeTikramBackend, reading and
 * writing its round flags, poll counter, request log and job, intent and lead states. Starting a
 * round first replays or rejects a repeated client request id, then checks the job spec version
 * and location gate, and only then either schedules the round or resets the backend's round
 * counters. Saved cards live in a local list seeded with the fixture Visa, and the card chosen at
 * payment decides the outcome by its last four digits. Accepting or booking sets awarded and
 * replaces the backend's states. Reviews are rebuilt from fixtures on each call and paged by a
 * numeric offset cursor.
 */
package om.tikram.app.data.fake

import kotlinx.coroutines.flow.Flow
import om.tikram.app.data.api.ErrorCodes
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.Award
import om.tikram.app.data.model.Funnel
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.InviteTiming
import om.tikram.app.data.model.JobLocationGate
import om.tikram.app.data.model.PaymentMethod
import om.tikram.app.data.model.PspAction
import om.tikram.app.data.model.Review
import om.tikram.app.data.model.ReviewCounts
import om.tikram.app.data.model.ReviewPage
import om.tikram.app.data.model.RoundPlace
import om.tikram.app.data.model.Window
import om.tikram.app.data.model.looksLikeCardNumber
import om.tikram.app.data.repo.MatchingRepository
import om.tikram.app.data.repo.Remote

/** Fake matching: invite rounds, saved cards, awards and direct bookings, backed by [FakeTikramBackend]. */
internal class FakeMatchingRepository(private val backend: FakeTikramBackend) : MatchingRepository {

    /**
     * Nothing here removes cards and the list starts with one, so every card added by
     * savePaymentMethod gets isDefault false.
     */
    private val savedCards = mutableListOf(backend.f.visa)
    /**
     * Maps each client-chosen method id to the card it produced, so a repeated save with the same
     * id returns that card instead of adding another.
     */
    private val savedByClient = mutableMapOf<String, PaymentMethod>()

    /**
     * The same configured answer comes back for every job spec id.
     */
    override suspend fun inviteTiming(jobSpecId: String): InviteTiming = backend.inviteTimingAnswer

    override suspend fun startInviteRound(
        jobSpecId: String,
        priceCardId: String,
        preferredWindows: List<Window>,
        place: RoundPlace?,
        jobSpecVersion: Int?,
        clientRequestId: String?,
        timing: String?,
    ): InviteRound {
        // A known key replays the stored round only when all five stored request fields match;
        // timing is not compared.
        clientRequestId?.let { key ->
            if (key.isBlank()) throw TikramApiException("validation_error", 422, "client_request_id is required", field = "client_request_id")
            backend.inviteRequestsById[key]?.let { previous ->
                if (previous.jobSpecId != jobSpecId ||
                    previous.priceCardId != priceCardId ||
                    previous.preferredWindows != preferredWindows ||
                    previous.place != place ||
                    previous.jobSpecVersion != jobSpecVersion
                ) throw TikramApiException("idempotency_conflict", 409, "client_request_id was used for another invitation")
                // A replay returns before timing is recorded and before any round counters are
                // reset.
                return previous.result
            }
        }

        val currentJobSpec = backend.ask.jobSpec(jobSpecId)
        // Specs with a location entry need an explicit version that equals the current one and a
        // Ready or ApprovalRequired gate; other specs check the version only when one is given, so
        // a null version passes.
        if (jobSpecId in backend.jobLocationsBySpec) {
            if (jobSpecVersion == null) throw TikramApiException(
                "validation_error",
                422,
                "job_spec_version is required after a location update",
                field = "job_spec_version",
            )
            if (jobSpecVersion != currentJobSpec.version) throw TikramApiException(
                "stale_version",
                409,
                "The displayed price card is no longer current",
                details = cmfObject { put("current_version", currentJobSpec.version) },
            )
            if (currentJobSpec.locationGate !in setOf(
                    JobLocationGate.Ready,
                    JobLocationGate.ApprovalRequired,
                )
            ) {
                throw TikramApiException("location_gate_blocked", 409, "The current Job Spec gate does not allow invitation")
            }
        } else if (jobSpecVersion != null && jobSpecVersion != currentJobSpec.version) {
            throw TikramApiException(
                "stale_version",
                409,
                "The displayed price card is no longer current",
                details = cmfObject { put("current_version", currentJobSpec.version) },
            )
        }
        // Recorded only after validation has passed, and null timings are recorded too.
        backend.inviteTimingsSent += timing
        // This branch returns before the request is stored by id, so a retry with the same key
        // runs the checks again instead of replaying.
        if (timing == "wait") {
            // Waiting for a better time: nothing goes out yet, the round is only scheduled.
            return backend.f.inviteRound(0, closesInS = null, closesReceivedElapsedRealtimeMs = null).copy(
                status = "scheduled",
                funnel = null,
                scheduledLabel = "Scheduled for Sunday, 08:00",
                scheduledNote = "We'll ask pros then and tell you when it goes out.",
            )
        }
        // These three steps reset the shared round state, and the 600-second close time below is
        // paired with the receive timestamp taken here.
        backend.roundStarted = true
        backend.roundPolls = 0
        backend.roundReceivedElapsedRealtimeMs = backend.elapsedRealtimeMs()
        val plain = backend.f.inviteRound(0, closesInS = 600L, closesReceivedElapsedRealtimeMs = backend.roundReceivedElapsedRealtimeMs)
        // An ApprovalRequired gate yields a pending_approval round with no close time.
        val result = if (jobSpecId in backend.jobLocationsBySpec && currentJobSpec.locationGate == JobLocationGate.ApprovalRequired) plain.copy(
            closesInS = null,
            status = "pending_approval",
            funnel = Funnel(23, 9, 0, 0, 0),
        ) else plain
        // The windows are copied with toList so that the comparison made on a later retry uses the
        // values as they were when this request was stored.
        clientRequestId?.let { backend.inviteRequestsById[it] = FakeTikramBackend.FakeInviteRequest(jobSpecId, priceCardId, preferredWindows.toList(), place, jobSpecVersion, result) }
        return result
    }

    /**
     * The id is ignored, so every round id reads the backend's single round.
     */
    override fun inviteRound(id: String): Flow<Remote<InviteRound>> = inviteRoundFlow(backend)

    override suspend fun sendRoundNow(roundId: String): InviteRound {
        // Sending now skips the version checks and restarts the round's polling.
        backend.sentNow += roundId
        backend.roundStarted = true
        backend.roundPolls = 0
        backend.roundReceivedElapsedRealtimeMs = backend.elapsedRealtimeMs()
        // The stored invite requests are not consulted; it always returns round 0 with a
        // 600-second window.
        return backend.f.inviteRound(0, closesInS = 600L, closesReceivedElapsedRealtimeMs = backend.roundReceivedElapsedRealtimeMs)
    }

    /**
     * Returns a copy, so callers cannot change the saved list.
     */
    override suspend fun paymentMethods(): List<PaymentMethod> = savedCards.toList()

    /**
     * The idempotency key is ignored; the same sheet action and token come back each time.
     */
    override suspend fun setupPaymentMethod(idempotencyKey: String): PspAction =
        PspAction("sheet", "dev://psp/card-sheet/dev-setup-token", "dev-setup-token")

    override suspend fun savePaymentMethod(clientMethodId: String, clientToken: String): PaymentMethod {
        // Raw card numbers are rejected before the idempotency lookup, even for an id that was
        // already saved.
        if (looksLikeCardNumber(clientToken)) {
            throw TikramApiException("validation_error", 422, "validation_error")
        }
        savedByClient[clientMethodId]?.let { return it }  // exactly once per client-chosen id
        // A token such as dev_card_0002 sets last4 to "0002", which acceptAndPay then declines.
        val branded = Regex("""^dev_card_(\d{4})$""").matchEntire(clientToken)?.groupValues?.get(1)
        if (clientToken == "dev-setup-token") {
            // The dev setup token stands for the 2207 fixture card; adding it again returns that card.
            savedCards.find { it.last4 == "2207" }?.let { existing ->
                savedByClient[clientMethodId] = existing
                return existing
            }
        }
        // Any other token falls back to "2207", so it still adds a new card with id "pm-" plus the
        // client id.
        val last4 = branded ?: "2207"
        val method = PaymentMethod(
            id = "pm-$clientMethodId",
            kind = "card",
            brand = "Visa",
            last4 = last4,
            isDefault = savedCards.isEmpty(),
        )
        savedCards += method
        savedByClient[clientMethodId] = method
        return method
    }

    override suspend fun acceptAndPay(
        offerId: String, paymentMethodId: String, window: Window?, clientAwardId: String,
    ): Award {
        // The offer must exist among the fixture offers; otherwise the call fails with
        // offer_expired before any card is looked up.
        if (backend.f.offers.none { it.id == offerId }) throw TikramApiException("offer_expired", 409, "This offer is no longer available")
        // Test cards: one ending 0002 is declined, one ending 0069 is no longer usable.
        when (savedCards.find { it.id == paymentMethodId }?.last4) {
            "0002" -> throw TikramApiException(ErrorCodes.AUTHORISATION_FAILED, 402, "Card declined")
            "0069" -> throw TikramApiException(ErrorCodes.PAYMENT_METHOD_UNAVAILABLE, 409, "Card no longer available")
        }
        // A payment method id missing from savedCards gives a null last4, matches neither case and
        // reaches this point.
        backend.awarded = true
        backend.jobState.value = backend.f.job("booked", "confirmed")
        backend.intentState.value = backend.f.intent("authorised", 8000L)
        backend.leadState.value = backend.f.lead("revealed")
        return Award("award-4821", offerId, backend.jobState.value, backend.intentState.value, PspAction("none", null, null))
    }

    override suspend fun acceptDirect(
        offerId: String, method: String, window: Window?, clientAwardId: String,
    ): Award {
        if (backend.f.offers.none { it.id == offerId }) throw TikramApiException("offer_expired", 409, "This offer is no longer available")
        // The intent state is left unchanged, so it keeps whatever value it already held.
        backend.awarded = true
        // Booked directly: the job records the chosen payment method and no payment intent is created.
        val direct = backend.f.job("booked", "confirmed").copy(directMethod = method)
        backend.jobState.value = direct
        backend.leadState.value = backend.f.lead("revealed")
        return Award("award-direct", offerId, direct, payment = null, pspAction = null)
    }

    /**
     * None of the ids or the window is checked; it always books the kashif job with a 10000
     * authorised intent.
     */
    override suspend fun bookKashif(jobSpecId: String, priceCardId: String, paymentMethodId: String, window: Window?, clientBookingId: String): Award {
        backend.awarded = true
        backend.jobState.value = backend.f.kashifJob
        val intent = backend.f.intent("authorised", 10000L, id = "pi-6152")
        backend.intentState.value = intent
        return Award("award-6152", null, backend.f.kashifJob, intent, PspAction("none", null, null))
    }

    override suspend fun technicianReviews(technicianId: String, cursor: String?, limit: Int, category: String?): ReviewPage {
        // Fixture reviews: two AC (one without a comment), one plumbing, and 60 older AC ones.
        val all = listOf(
            Review("rev-1", 5, "Came on time, found the problem quickly.", "2027-09-27T14:00:00Z", category = "ac"),
            Review("rev-2", 4, null, "2027-09-20T09:00:00Z", category = "ac"),
            Review("rev-3", 5, "Fixed the leak under the sink.", "2027-09-12T09:00:00Z", category = "plumb"),
        ) + (4..63).map {
            // Older AC visits rated without a comment, so the list runs past one page (of 50).
            Review("rev-$it", 5 - it % 2, null, "2027-%02d-%02dT09:00:00Z".format(8 - (it - 4) / 28, 28 - (it - 4) % 28), category = "ac")
        }
        val trade = if (category.isNullOrBlank()) null else category
        // A blank category is treated as no filter.
        val all_filtered = if (trade == null) all else all.filter { it.category == trade }
        // The cursor is a plain offset, and a missing or non-numeric cursor starts at 0.
        val offset = cursor?.toIntOrNull() ?: 0
        val window = all_filtered.drop(offset).take(limit)
        // Example: for category "ac" with limit 50 there are 62 reviews, so the first page returns
        // 50 and the cursor "50"; the next page returns 12, next becomes 62 and no cursor follows.
        val next = window.size + offset

        // Mean rating rounded half-up to one decimal.
        val rating = if (all_filtered.isEmpty()) {
            // An unmatched category gives a rating of 0.0, a total of 0 and no cursor.
            0.0
        } else {
            // Example without a filter: the sum is 284 and n is 63, so (2840 + 31) / 63 is 45 in
            // integer division, which gives 4.5.
            val sum = all_filtered.sumOf { it.rating.toLong() }
            val n = all_filtered.size.toLong()
            (10 * sum + n / 2) / n / 10.0
        }
        // The first count is always the unfiltered total of 63; the second is the filtered size
        // only when a category was given, and 0 otherwise.
        return ReviewPage(
            technicianId,
            rating,
            all_filtered.size,
            window,
            if (next < all_filtered.size) next.toString() else null,
            ReviewCounts(all.size, if (trade == null) 0 else all_filtered.size),
        )
    }

}
