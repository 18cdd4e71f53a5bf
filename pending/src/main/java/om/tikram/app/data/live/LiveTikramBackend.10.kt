package om.tikram.app.data.live

import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.CmfSchemaException
import om.tikram.app.data.model.Award
import om.tikram.app.data.model.AwardIn
import om.tikram.app.data.model.CustomerRoundDetail
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.InviteRoundIn
import om.tikram.app.data.model.InviteTiming
import om.tikram.app.data.model.JobNote
import om.tikram.app.data.model.KashifBookingIn
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.MediaCompleteIn
import om.tikram.app.data.model.MediaUploadIn
import om.tikram.app.data.model.MerchantIn
import om.tikram.app.data.model.NoInviteExpiryAttempt
import om.tikram.app.data.model.NoInviteTryAgainAttempt
import om.tikram.app.data.model.OpsCaseContact
import om.tikram.app.data.model.OpsConcern
import om.tikram.app.data.model.OpsFrozenPayout
import om.tikram.app.data.model.OpsSafetyReport
import om.tikram.app.data.model.PaymentChoice
import om.tikram.app.data.model.PaymentMethod
import om.tikram.app.data.model.PaymentMethodIn
import om.tikram.app.data.model.PinReset
import om.tikram.app.data.model.PinResetApproval
import om.tikram.app.data.model.PinResetCodeIn
import om.tikram.app.data.model.PinResetDecisionIn
import om.tikram.app.data.model.PinResetGrant
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.model.PspAction
import om.tikram.app.data.model.ReviewPage
import om.tikram.app.data.model.RoundPlace
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.model.Window
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.net.TikramClient
import om.tikram.app.data.net.TikramService
import om.tikram.app.data.repo.JobRepository
import om.tikram.app.data.repo.MatchingRepository
import om.tikram.app.data.repo.OpsRepository
import om.tikram.app.data.repo.PinResetRepository
import om.tikram.app.data.repo.ProRepository
import om.tikram.app.data.repo.Remote
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.repo.newId

class LiveTikramBackend(
    val client: TikramClient,
) : TikramBackend {
    /**
     * Read once at construction. Every inner repository shares this instance.
     */
    val service: TikramService = client.service
    private val sessionRepo = LiveSessionRepository()

    private inner class LivePinResetRepository : PinResetRepository {
        override suspend fun start(): PinReset = service.startPinReset()
        override suspend fun get(id: String): PinReset = service.pinReset(id)
        override suspend fun resendPhoneCode(id: String): PinReset = service.resendPinResetPhoneCode(id)
        override suspend fun verifyPhone(id: String, code: String): PinReset =
            service.verifyPinResetPhone(id, PinResetCodeIn(code))
        override suspend fun sendEmailCode(id: String): PinReset = service.sendPinResetEmailCode(id)
        override suspend fun verifyEmail(id: String, code: String): PinReset =
            service.verifyPinResetEmail(id, PinResetCodeIn(code))
        override suspend fun cancel(id: String): PinReset = service.cancelPinReset(id)
        // Unlike the other steps, completion goes through sessionRepo, not straight to the
        // service.
        @Throws(TikramApiException::class)
        override suspend fun complete(reset: PinReset, newPin: String): PinResetGrant =
            sessionRepo.completePinReset(reset, newPin)
        override suspend fun approvals(): List<PinResetApproval> = service.pinResetApprovals()
        override suspend fun decide(id: String, approve: Boolean): PinReset =
            service.decidePinReset(id, PinResetDecisionIn(approve))
        override suspend fun lock(id: String): String = service.lockPinReset(id)
        override suspend fun acknowledge(id: String): PinReset = service.acknowledgePinReset(id)
    }

    inner class LiveJobRepository : JobRepository {

        /**
         * Upload runs in three steps: reserve a slot, PUT the bytes, then complete with the same
         * digest that was declared when the slot was reserved.
         */
        override suspend fun uploadNoteAudio(jobId: String, bytes: ByteArray, mime: String): Media {
            // Hash off the caller's thread; the server checks the digest on completion.
            val sha1 = withContext(Dispatchers.Default) {
                // Lowercase hex, two characters per byte, so a 20-byte SHA-1 gives 40 characters;
                // byte 0x0a becomes "0a" and byte -1 becomes "ff".
                MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { byte -> "%02x".format(byte) }
            }
            val slot = service.startUpload(
                MediaUploadIn(
                    clientMediaId = newId(),
                    kind = "audio",
                    mime = mime,
                    size = bytes.size,
                    sha1 = sha1,
                    purpose = "message",
                ),
            )
            // A slot with no uploadUrl skips the PUT, but the upload is still completed.
            slot.uploadUrl?.let { url ->
                client.putBytes(url, bytes, mime, slot.uploadHeaders)
            }
            return service.completeUpload(slot.mediaId, MediaCompleteIn(sha1 = sha1))
        }

        override suspend fun noteAudio(jobId: String, note: JobNote): ByteArray? {
            // A note with no downloadUrl returns null without making a network call.
            val url = note.downloadUrl ?: return null
            return client.getBytes(url)
        }
    }

    inner class LiveMatchingRepository : MatchingRepository {

        /**
         * Every value from poll is forwarded as it arrives, so collectors see each Remote state in
         * order.
         */
        override fun inviteRound(id: String): Flow<Remote<InviteRound>> = channelFlow {
            poll { service.inviteRound(id) }.collect { send(it) }
        }

        /**
         * An empty preferredWindows list is sent as null. Without a clientRequestId, each call
         * gets a fresh key, so retries of that call are not deduplicated.
         */
        override suspend fun startInviteRound(
            jobSpecId: String,
            priceCardId: String,
            preferredWindows: List<Window>,
            place: RoundPlace?,
            jobSpecVersion: Int?,
            clientRequestId: String?,
            timing: String?,
        ): InviteRound = service.startInviteRound(
            jobSpecId = jobSpecId,
            request = InviteRoundIn(
                priceCardId = priceCardId,
                preferredWindows = preferredWindows.takeIf { it.isNotEmpty() },
                homeId = place?.homeId,
                pin = place?.pin,
                clientRequestId = clientRequestId,
                jobSpecVersion = jobSpecVersion,
                timing = timing,
            ),
            idempotencyKey = clientRequestId ?: newId(),
        )
        override suspend fun inviteTiming(jobSpecId: String): InviteTiming = service.inviteTiming(jobSpecId)
        override suspend fun sendRoundNow(roundId: String): InviteRound = service.sendRoundNow(roundId)
        override suspend fun jobInviteRounds(jobId: String): List<InviteRound> = service.jobInviteRounds(jobId)
        @Throws(CmfSchemaException::class)
        override suspend fun customerRoundDetail(roundId: String, cursor: String?, limit: Int): CustomerRoundDetail =
            service.customerRoundDetail(roundId, cursor, limit)
        override suspend fun keepWaiting(waitId: String, attempt: NoInviteExpiryAttempt): InviteRound =
            service.keepWaiting(waitId, attempt)
        override suspend fun tryAgain(roundId: String, attempt: NoInviteTryAgainAttempt): InviteRound =
            service.tryAgain(roundId, attempt)
        override suspend fun closeNoInviteRequest(waitId: String, attempt: NoInviteExpiryAttempt): InviteRound =
            service.closeNoInviteRequest(waitId, attempt)
        override suspend fun paymentMethods(): List<PaymentMethod> = service.paymentMethods()
        override suspend fun setupPaymentMethod(idempotencyKey: String): PspAction =
            service.setupPaymentMethod(idempotencyKey)
        /**
         * clientMethodId is also the idempotency key, so saving again with the same id counts as
         * the same request.
         */
        override suspend fun savePaymentMethod(clientMethodId: String, clientToken: String): PaymentMethod =
            service.savePaymentMethod(PaymentMethodIn(clientMethodId, clientToken), clientMethodId)
        /**
         * Card payments name the stored method. The direct path below passes only a method string.
         */
        override suspend fun acceptAndPay(offerId: String, paymentMethodId: String, window: Window, clientAwardId: String): Award =
            service.award(offerId, AwardIn(clientAwardId, PaymentChoice("card_on_file", paymentMethodId), window))
        override suspend fun acceptDirect(offerId: String, method: String, window: Window, clientAwardId: String): Award =
            service.award(offerId, AwardIn(clientAwardId, PaymentChoice(method), window))
        override suspend fun bookKashif(
            jobSpecId: String,
            priceCardId: String,
            paymentMethodId: String,
            window: Window,
            clientBookingId: String,
        ): Award = service.bookKashif(
            jobSpecId = jobSpecId,
            request = KashifBookingIn(
                clientBookingId = clientBookingId,
                priceCardId = priceCardId,
                payment = PaymentChoice("card_on_file", paymentMethodId),
                window = window,
            ),
        )
        override suspend fun technicianReviews(
            technicianId: String,
            cursor: String?,
            limit: Int,
            category: String?,
        ): ReviewPage = service.technicianReviews(technicianId, cursor, limit, category)
    }

    inner class LiveProRepository : ProRepository {

        /**
         * The service call runs inside sessionRepo, which can throw AuthIdentityChangedException.
         */
        @Throws(AuthIdentityChangedException::class)
        override suspend fun createMerchant(body: MerchantIn, idempotencyKey: String): UserContext =
            sessionRepo.createMerchantForCurrentIdentity { service.createMerchant(body, idempotencyKey) }
        override suspend fun proMe(): ProMe = service.proMe()
        /**
         * The response body, if any, is ignored.
         */
        override suspend fun resumeCompany() {
            service.resumeCompany()
        }
    }

    private inner class LiveOpsRepository : OpsRepository {

        override suspend fun safetyReports(): List<OpsSafetyReport> = service.opsSafetyReports()
        override suspend fun concerns(): List<OpsConcern> = service.opsConcerns()
        override suspend fun frozenPayouts(): List<OpsFrozenPayout> = service.opsFrozenPayouts()
        override suspend fun concernContact(concernId: String): OpsCaseContact = service.opsConcernContact(concernId)
    }
}
