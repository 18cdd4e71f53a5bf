package om.tikram.app.data.repo

import kotlinx.coroutines.flow.Flow
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.CmfSchemaException
import om.tikram.app.data.model.Award
import om.tikram.app.data.model.CustomerRoundDetail
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.InviteTiming
import om.tikram.app.data.model.NoInviteExpiryAttempt
import om.tikram.app.data.model.NoInviteTryAgainAttempt
import om.tikram.app.data.model.PaymentMethod
import om.tikram.app.data.model.PspAction
import om.tikram.app.data.model.ReviewPage
import om.tikram.app.data.model.RoundPlace
import om.tikram.app.data.model.Window

/** Matching and payment methods. */
interface MatchingRepository {
  /** One invite round as a remote read. */
  fun inviteRound(id: String): Flow<Remote<InviteRound>>

  /** A round's detail as the customer sees it, paged by [cursor]. */
  @Throws(TikramApiException::class, CmfSchemaException::class)
  suspend fun customerRoundDetail(
    roundId: String,
    cursor: String? = null,
    limit: Int = 25,
  ): CustomerRoundDetail =
    throw notSupported("invite-rounds/$roundId/customer-detail")

  /** Submit the request and open an invite round. */
  suspend fun startInviteRound(
    jobSpecId: String,
    priceCardId: String,
    preferredWindows: List<Window> = emptyList(),
    place: RoundPlace? = null,
    jobSpecVersion: Int? = null,
    clientRequestId: String? = null,
    timing: String? = null,
  ): InviteRound

  /** The caller's invite rounds on one job. */
  suspend fun jobInviteRounds(jobId: String): List<InviteRound> = emptyList()

  /** The sending countdown for a job spec; null when there is none. */
  suspend fun inviteTiming(jobSpecId: String): InviteTiming? = null

  /** "Send now": send the round without further waiting. */
  suspend fun sendRoundNow(roundId: String): InviteRound =
    throw notSupported("invite-rounds/$roundId/send-now")

  /** Accept an offer and pay with a saved payment method. */
  suspend fun acceptAndPay(
    offerId: String,
    paymentMethodId: String,
    window: Window? = null,
    clientAwardId: String = newId(),
  ): Award

  /** Award an offer directly with the given method. */
  suspend fun acceptDirect(
    offerId: String,
    method: String,
    window: Window? = null,
    clientAwardId: String = newId(),
  ): Award =
    throw notSupported("offers/$offerId/award")

  /** Payment methods on file. */
  suspend fun paymentMethods(): List<PaymentMethod>

  /** Start PSP card tokenization. */
  suspend fun setupPaymentMethod(idempotencyKey: String): PspAction

  /** Save the tokenized method the PSP hands back. */
  suspend fun savePaymentMethod(clientMethodId: String, clientToken: String): PaymentMethod

  // — "No invite match" closeout; not served unless an implementation overrides it. —

  /** Start a fresh search for a round that found no match. */
  @Throws(TikramApiException::class)
  suspend fun tryAgain(roundId: String, attempt: NoInviteTryAgainAttempt): InviteRound =
    throw notSupported("invite-rounds/$roundId/try-again")

  /** Keep a no-invite-match wait open. */
  @Throws(TikramApiException::class)
  suspend fun keepWaiting(waitId: String, attempt: NoInviteExpiryAttempt): InviteRound =
    throw notSupported("no-invite-waits/$waitId/keep-waiting")

  /** Close the request behind a no-invite-match wait. */
  @Throws(TikramApiException::class)
  suspend fun closeNoInviteRequest(waitId: String, attempt: NoInviteExpiryAttempt): InviteRound =
    throw notSupported("no-invite-waits/$waitId/close-request")

  // — Kashif direct booking. —

  /** Book a job spec's price card with Kashif. */
  suspend fun bookKashif(
    jobSpecId: String,
    priceCardId: String,
    paymentMethodId: String,
    window: Window? = null,
    clientBookingId: String = newId(),
  ): Award

  /** A page of a technician's reviews. */
  suspend fun technicianReviews(
    technicianId: String,
    cursor: String? = null,
    limit: Int = 20,
    category: String? = null,
  ): ReviewPage = throw notSupported("technicians/$technicianId/reviews")
}
