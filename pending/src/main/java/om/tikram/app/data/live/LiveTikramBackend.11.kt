package om.tikram.app.data.live

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.Flow
import om.tikram.app.data.model.AssignIn
import om.tikram.app.data.model.DirectPaySettings
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.LicenceRow
import om.tikram.app.data.model.LocationAck
import om.tikram.app.data.model.LocationPingsIn
import om.tikram.app.data.model.MerchantCapabilities
import om.tikram.app.data.model.MerchantCapabilitiesIn
import om.tikram.app.data.model.MerchantCoverage
import om.tikram.app.data.model.MerchantCoverageIn
import om.tikram.app.data.model.MerchantHours
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.OfferIn
import om.tikram.app.data.model.OfferLineIn
import om.tikram.app.data.model.PriceBookLine
import om.tikram.app.data.model.ProEarnings
import om.tikram.app.data.model.ProKnowledge
import om.tikram.app.data.model.ProKnowledgeNote
import om.tikram.app.data.model.ProKnowledgeNoteIn
import om.tikram.app.data.model.ProToday
import om.tikram.app.data.model.RejectInvitationIn
import om.tikram.app.data.model.RejectedInvitation
import om.tikram.app.data.model.TechnicianEventIn
import om.tikram.app.data.model.TechnicianEventOut
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.model.Window
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.repo.Polling
import om.tikram.app.data.repo.ProRepository
import om.tikram.app.data.repo.Remote
import om.tikram.app.data.repo.TikramBackend

class LiveTikramBackend : TikramBackend {

    /**
     * One session repository per backend instance; createMerchant depends on it.
     */
    private val sessionRepo = LiveSessionRepository()

    companion object {
        // Builds a new SimpleDateFormat on every call because that class is not thread-safe and
        // must not be shared between coroutines. Locale.US keeps the digits ASCII, and the literal
        // 'Z' is only correct because the zone is forced to UTC. Output has whole-second precision
        // and no milliseconds.
        private fun utcNow(): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date())
    }

    // ─── Pro ───────────────────────────────────────────────────────────

    private inner class LiveProRepository : ProRepository {
        override suspend fun merchantHours(): MerchantHours = service.merchantHours()
        override suspend fun saveMerchantHours(hours: MerchantHours): MerchantHours = service.saveMerchantHours(hours)
        override suspend fun merchantCapabilities(): MerchantCapabilities = service.merchantCapabilities()
        /**
         * expectedVersion is forwarded untouched; the caller must pass the version it last read.
         */
        override suspend fun saveMerchantCapabilities(body: MerchantCapabilitiesIn, expectedVersion: Long, idempotencyKey: String): MerchantCapabilities = service.saveMerchantCapabilities(body, expectedVersion, idempotencyKey)
        override suspend fun merchantCoverage(): MerchantCoverage = service.merchantCoverage()
        override suspend fun saveMerchantCoverage(body: MerchantCoverageIn): MerchantCoverage = service.saveMerchantCoverage(body)
        override suspend fun proKnowledge(): ProKnowledge = service.proKnowledge()
        override suspend fun addProKnowledgeNote(body: ProKnowledgeNoteIn): ProKnowledgeNote = service.addProKnowledgeNote(body)

        /**
         * Declares AuthIdentityChangedException so Java callers are forced to handle it. The
         * service call runs inside the session repository's wrapper rather than directly.
         */
        @Throws(AuthIdentityChangedException::class)
        override suspend fun createMerchant(tradeName: String, kind: String, crNumber: String?, idempotencyKey: String?): UserContext =
            sessionRepo.createMerchantForCurrentIdentity {
                service.createMerchant(tradeName, kind, crNumber, idempotencyKey)
            }
        override suspend fun licenceStatements(): List<LicenceRow> = service.licenceStatements()
        override suspend fun saveLicenceStatements(rows: List<LicenceRow>): List<LicenceRow> = service.saveLicenceStatements(rows)
        override suspend fun defaultOfferNote(): String = service.defaultOfferNote()
        override suspend fun saveDefaultOfferNote(notes: String?): String = service.saveDefaultOfferNote(notes)
        override suspend fun voluntaryFee(): Int = service.voluntaryFee()
        override suspend fun saveVoluntaryFee(extraBp: Int): Int = service.saveVoluntaryFee(extraBp)
        override suspend fun directPay(): DirectPaySettings = service.directPay()
        override suspend fun saveDirectPay(settings: DirectPaySettings?): DirectPaySettings = service.saveDirectPay(settings)
        /**
         * Polls every 5 seconds with no stop condition; only the collector ends it.
         */
        override fun invitations(): Flow<Remote<List<LeadView>>> =
            Polling.poll(5_000L) { service.invitations() }

        // Polling stops once the invitation is finished.
        override fun invitation(id: String): Flow<Remote<LeadView>> =
            Polling.poll(5_000L, { it: LeadView -> it.finished }) { service.invitation(id) }
        override suspend fun rejectInvitation(invitationId: String, body: RejectInvitationIn): RejectedInvitation =
            service.rejectInvitation(invitationId, body)

        /**
         * Builds OfferIn by hand with kind "accept_fixed", while quotes and diagnosis visits go
         * through factories. acceptFixedWithSameVisit must stay identical apart from sameVisit.
         */
        override suspend fun acceptFixed(
            invitationId: String, technicianId: String, window: Window,
            validHours: Int, notes: String?, idempotencyKey: String,
            guaranteeDays: Int?,
        ): Offer = service.sendOffer(
            invitationId,
            OfferIn(
                kind = "accept_fixed",
                technicianId = technicianId,
                window = window,
                validHours = validHours,
                notes = notes,
                guaranteeDays = guaranteeDays,
            ),
            idempotencyKey,
        )

        /**
         * Passes guaranteeDays by name so sameVisit keeps its factory default. The idempotency key
         * is forwarded unchanged, so a retry must reuse the caller's key.
         */
        override suspend fun sendQuote(
            invitationId: String, technicianId: String, window: Window,
            priceBaisa: Long, notes: String?, idempotencyKey: String,
            guaranteeDays: Int?,
        ): Offer = service.sendOffer(
            invitationId,
            OfferIn.quote(technicianId, window, priceBaisa, notes, guaranteeDays = guaranteeDays),
            idempotencyKey,
        )

        override suspend fun sendQuoteWithSameVisit(
            invitationId: String, technicianId: String, window: Window,
            priceBaisa: Long, notes: String?, idempotencyKey: String,
            guaranteeDays: Int?, sameVisit: List<OfferLineIn>?,
        ): Offer = service.sendOffer(
            invitationId,
            OfferIn.quote(technicianId, window, priceBaisa, notes, guaranteeDays, sameVisit),
            idempotencyKey,
        )

        override suspend fun sendDiagnosisVisit(
            invitationId: String, technicianId: String, window: Window,
            visitFeeBaisa: Long, rule: String?, notes: String?, idempotencyKey: String,
            guaranteeDays: Int?,
        ): Offer = service.sendOffer(
            invitationId,
            OfferIn.diagnosisVisit(technicianId, window, visitFeeBaisa, rule, notes, guaranteeDays = guaranteeDays),
            idempotencyKey,
        )

        /**
         * Same body as acceptFixed plus sameVisit; change both together.
         */
        override suspend fun acceptFixedWithSameVisit(
            invitationId: String, technicianId: String, window: Window,
            validHours: Int, notes: String?, idempotencyKey: String,
            guaranteeDays: Int?, sameVisit: List<OfferLineIn>?,
        ): Offer = service.sendOffer(
            invitationId,
            OfferIn(
                kind = "accept_fixed",
                technicianId = technicianId,
                window = window,
                validHours = validHours,
                notes = notes,
                guaranteeDays = guaranteeDays,
                sameVisit = sameVisit,
            ),
            idempotencyKey,
        )

        /**
         * Passes guaranteeDays and sameVisit positionally, so the factory's parameter order must
         * not change.
         */
        override suspend fun sendDiagnosisVisitWithSameVisit(
            invitationId: String, technicianId: String, window: Window,
            visitFeeBaisa: Long, rule: String?, notes: String?, idempotencyKey: String,
            guaranteeDays: Int?, sameVisit: List<OfferLineIn>?,
        ): Offer = service.sendOffer(
            invitationId,
            OfferIn.diagnosisVisit(technicianId, window, visitFeeBaisa, rule, notes, guaranteeDays, sameVisit),
            idempotencyKey,
        )

        override suspend fun jobCard(jobId: String): JobCard = service.jobCard(jobId)

        override suspend fun proposeReturn(jobId: String, startAt: String, endAt: String): JobCard =
            service.proposeReturn(jobId, startAt, endAt)

        override suspend fun finishReturn(jobId: String): JobCard = service.finishReturn(jobId)

        override suspend fun declineReturn(jobId: String): JobCard = service.declineReturn(jobId)

        override suspend fun assign(jobId: String, technicianId: String): JobCard =
            service.assign(jobId, AssignIn(technicianId = technicianId))

        /**
         * A null month is forwarded to the service as is.
         */
        override fun earnings(month: String?): Flow<Remote<ProEarnings>> =
            Polling.poll(10_000L) { service.earnings(month) }

        override fun today(): Flow<Remote<ProToday>> =
            Polling.poll(15_000L) { service.today() }

        /**
         * Unlike invitation(), no stop condition is passed, so finished jobs keep being fetched
         * every 5 seconds while collected.
         */
        override fun techJob(jobId: String): Flow<Remote<JobCard>> =
            Polling.poll(5_000L) { service.techJob(jobId) }

        /**
         * TechnicianEventIn takes clientEventId, kind, at in that positional order, which differs
         * from this method's parameter order. All three are strings, so reordering either list
         * would swap values without a compile error.
         */
        override suspend fun postEvent(jobId: String, kind: String, at: String?, clientEventId: String): TechnicianEventOut =
            service.postEvent(jobId, TechnicianEventIn(clientEventId, kind, at))

        override suspend fun postLocation(body: LocationPingsIn): LocationAck =
            service.postLocation(body)

        override suspend fun priceBook(jobId: String): List<PriceBookLine> = service.priceBook(jobId)
    }

}
