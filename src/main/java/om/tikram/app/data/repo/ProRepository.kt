package om.tikram.app.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.ChangeOrderIn
import om.tikram.app.data.model.CompletionIn
import om.tikram.app.data.model.CompletionReport
import om.tikram.app.data.model.DirectPaySettings
import om.tikram.app.data.model.Evidence
import om.tikram.app.data.model.EvidenceIn
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.JobNote
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.LicenceRow
import om.tikram.app.data.model.LocationAck
import om.tikram.app.data.model.LocationPingsIn
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.MerchantCapabilities
import om.tikram.app.data.model.MerchantCapabilitiesIn
import om.tikram.app.data.model.MerchantCoverage
import om.tikram.app.data.model.MerchantCoverageIn
import om.tikram.app.data.model.MerchantHours
import om.tikram.app.data.model.MerchantIn
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.OfferLineIn
import om.tikram.app.data.model.PriceBookLine
import om.tikram.app.data.model.ProEarnings
import om.tikram.app.data.model.ProKnowledge
import om.tikram.app.data.model.ProKnowledgeNote
import om.tikram.app.data.model.ProKnowledgeNoteIn
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.model.ProToday
import om.tikram.app.data.model.RejectInvitationIn
import om.tikram.app.data.model.RejectedInvitation
import om.tikram.app.data.model.TechnicianEventOut
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.model.Window
import om.tikram.app.data.net.AuthIdentityChangedException

/**
 * The provider surface: today, the lead inbox, offers, jobs and
 * business settings. Optional endpoints default to "not supported".
 */
interface ProRepository {
    /**
     * Abstract with no fallback, so every implementation must provide it.
     */
    fun invitations(): Flow<Remote<List<LeadView>>>

    /** One lead by id. */
    fun invitation(id: String): Flow<Remote<LeadView>>

    /** [idempotencyKey] is caller-owned: one key per offer attempt.
     * The default mints a fresh key on every call. */
    suspend fun sendQuote(invitationId: String, technicianId: String, window: Window,
                          priceBaisa: Long, notes: String? = null,
                          idempotencyKey: String = newId(),
                          guaranteeDays: Int? = null): Offer

    /** Fixed-price offer, valid for [validHours] hours.
     * [idempotencyKey]: same contract as [sendQuote]. */
    suspend fun acceptFixed(invitationId: String, technicianId: String,
                            window: Window, validHours: Int = 24, notes: String? = null,
                            idempotencyKey: String = newId(),
                            guaranteeDays: Int? = null): Offer

    /** A diagnosis-visit offer with a visit fee. */
    suspend fun sendDiagnosisVisit(invitationId: String, technicianId: String,
                                   window: Window, visitFeeBaisa: Long, rule: String,
                                   notes: String? = null,
                                   idempotencyKey: String = newId(),
                                   guaranteeDays: Int? = null): Offer = throw notSupported("pro/invitations/$invitationId/offer")

    /** Quote bundled with same-visit lines in one call. Unsupported by default. */
    suspend fun sendQuoteWithSameVisit(
        invitationId: String,
        technicianId: String,
        window: Window,
        priceBaisa: Long,
        notes: String?,
        idempotencyKey: String,
        guaranteeDays: Int?,
        sameVisit: List<OfferLineIn>,
    ): Offer = throw notSupported("pro/invitations/$invitationId/offer")

    /** Diagnosis-visit offer with same-visit lines in one call. Unsupported by default. */
    suspend fun sendDiagnosisVisitWithSameVisit(
        invitationId: String,
        technicianId: String,
        window: Window,
        visitFeeBaisa: Long,
        rule: String,
        notes: String?,
        idempotencyKey: String,
        guaranteeDays: Int?,
        sameVisit: List<OfferLineIn>,
    ): Offer = throw notSupported("pro/invitations/$invitationId/offer")

    /** Fixed offer with same-visit lines in one call. Unsupported by default. */
    suspend fun acceptFixedWithSameVisit(
        invitationId: String,
        technicianId: String,
        window: Window,
        validHours: Int,
        notes: String?,
        idempotencyKey: String,
        guaranteeDays: Int?,
        sameVisit: List<OfferLineIn>,
    ): Offer = throw notSupported("pro/invitations/$invitationId/offer")

    /**
     * Abstract like invitations(), jobCard() and the completion calls, so implementations cannot
     * fall back to the not-supported default.
     */
    suspend fun proMe(): ProMe
    /**
     * The default key is new on every call, so each call that omits it counts as a separate
     * attempt.
     */
    @Throws(AuthIdentityChangedException::class)
    suspend fun createMerchant(tradeName: String, kind: String, crNumber: String,
                               idempotencyKey: String = newId()): UserContext

    @Throws(TikramApiException::class, AuthIdentityChangedException::class)
    suspend fun createMerchant(body: MerchantIn, idempotencyKey: String = newId()): UserContext

    /**
     * Throws by default, so screens that call this must handle the not-supported error.
     */
    suspend fun proKnowledge(): ProKnowledge = throw notSupported("pro/knowledge")
    suspend fun addProKnowledgeNote(body: ProKnowledgeNoteIn): ProKnowledgeNote = throw notSupported("pro/knowledge/notes")

    /** Resumes taking work; unsupported by default. */
    suspend fun resumeCompany(): Unit = throw notSupported("pro/busy")
    /**
     * Reads and saves share one endpoint name in the not-supported error, so that error does not
     * tell a failed read from a failed write.
     */
    suspend fun merchantHours(): MerchantHours = throw notSupported("pro/business/hours")
    suspend fun saveMerchantHours(hours: MerchantHours): MerchantHours = throw notSupported("pro/business/hours")
    suspend fun merchantCapabilities(): MerchantCapabilities = throw notSupported("pro/business/capabilities")
    /**
     * Unlike most save methods here, neither the version nor the key has a default, so every
     * caller must supply both.
     */
    suspend fun saveMerchantCapabilities(
        body: MerchantCapabilitiesIn,
        expectedVersion: Long,
        idempotencyKey: String,
    ): MerchantCapabilities = throw notSupported("pro/business/capabilities")
    suspend fun merchantCoverage(): MerchantCoverage = throw notSupported("pro/business/coverage")
    suspend fun saveMerchantCoverage(body: MerchantCoverageIn): MerchantCoverage =
        throw notSupported("pro/business/coverage")

    /** Defaults to an empty list. */
    suspend fun licenceStatements(): List<LicenceRow> = emptyList()

    /**
     * The default echoes the rows without storing them, so a later licenceStatements() that is not
     * overridden still returns an empty list.
     */
    suspend fun saveLicenceStatements(rows: List<LicenceRow>): List<LicenceRow> = rows

    /** Standing note for offers; null when there is none. */
    suspend fun defaultOfferNote(): String? = null

    /**
     * Blank or whitespace-only notes come back as null and others are trimmed: "  Bring ID " gives
     * "Bring ID", and "   " gives null. This runs even when nothing is stored, so callers see the
     * normalised value either way.
     */
    suspend fun saveDefaultOfferNote(notes: String?): String? = notes?.trim()?.takeIf(String::isNotEmpty)

    /** Voluntary extra fee in basis points; 0 by default. */
    suspend fun voluntaryFee(): Int = 0
    /**
     * Echoes the value without storing it. When voluntaryFee() is not overridden it keeps
     * returning 0 after this call.
     */
    suspend fun saveVoluntaryFee(extraBp: Int): Int = extraBp

    /** Direct-payment settings; the defaults when unsupported. */
    suspend fun directPay(): DirectPaySettings = DirectPaySettings()
    /**
     * Echoes the settings without storing them. directPay() still returns the defaults unless it
     * is overridden too.
     */
    suspend fun saveDirectPay(settings: DirectPaySettings): DirectPaySettings = settings

    /** Rejects an invitation. */
    suspend fun rejectInvitation(invitationId: String, body: RejectInvitationIn): RejectedInvitation =
        throw notSupported("pro/invitations/$invitationId/reject")

    /**
     * month is optional and defaults to null.
     */
    fun earnings(month: String? = null): Flow<Remote<ProEarnings>>

    /** The provider's day; fails as unsupported by default. */
    fun today(): Flow<Remote<ProToday>> =
        flowOf(Remote.Failed(notSupported("pro/today"), null))

    /** One assigned job for the technician; fails as unsupported by default. */
    fun techJob(jobId: String): Flow<Remote<JobCard>> =
        flowOf(Remote.Failed(notSupported("pro/jobs"), null))

    suspend fun priceBook(jobId: String): List<PriceBookLine>

    /** Assigns a job to a technician. */
    suspend fun assign(jobId: String, technicianId: String): JobCard

    /** Attaches evidence to a job. */
    suspend fun attachEvidence(jobId: String, body: EvidenceIn): List<Evidence>

    /** Proposes a return visit for a job. */
    suspend fun proposeReturn(jobId: String, startAt: String?, endAt: String?): JobCard

    /** Finishes a pending return. */
    suspend fun finishReturn(jobId: String): JobCard

    /** Declines a pending return. */
    suspend fun declineReturn(jobId: String): JobCard

    /**
     * Both defaults are evaluated on each call. A retry that leaves them out carries a new
     * clientEventId and a later timestamp, so pass the first attempt's values to repeat the same
     * event.
     */
    suspend fun postEvent(jobId: String, kind: String, at: String = nowUtc(),
                          clientEventId: String = newId()): TechnicianEventOut

    /**
     * Implementations that do not override this throw instead of acknowledging the pings.
     */
    suspend fun postLocation(body: LocationPingsIn): LocationAck = throw notSupported("pro/location")
    /**
     * Throws by default, the same as uploadNoteAudio, which uses the same endpoint name.
     */
    suspend fun uploadEvidence(jobId: String, bytes: ByteArray, mime: String, kind: String): Media =
        throw notSupported("pro/jobs/$jobId/media/uploads")

    /**
     * clientEventId has no default here, so the caller owns it, in the same way as an offer's
     * idempotency key.
     */
    suspend fun finishDiagnosisVisit(jobId: String, outcome: String, clientEventId: String): Job =
        throw notSupported("pro/jobs/$jobId/diagnosis-visit/finish")

    // Field notes on a job.
    suspend fun notes(jobId: String): List<JobNote> = throw notSupported("pro/jobs/$jobId/notes")
    /**
     * clientMessageId gets a fresh id on every call that omits it, so a retried note needs the id
     * from the first attempt.
     */
    suspend fun postNote(
        jobId: String,
        kind: String,
        text: String?,
        mediaId: String?,
        clientMessageId: String = newId(),
    ): JobNote = throw notSupported("pro/jobs/$jobId/notes")

    /** Uploads a voice note's audio. */
    suspend fun uploadNoteAudio(jobId: String, bytes: ByteArray, mime: String = "audio/mp4"): Media =
        throw notSupported("pro/jobs/$jobId/media/uploads")

    /** Audio bytes for a voice note. */
    suspend fun noteAudio(jobId: String, note: JobNote): ByteArray = throw notSupported("pro/jobs/$jobId/notes")

    /** The provider's card for one job. */
    suspend fun jobCard(jobId: String): JobCard
    suspend fun raiseChangeOrder(jobId: String, body: ChangeOrderIn): ChangeOrder
    suspend fun submitCompletion(jobId: String, body: CompletionIn): CompletionReport
}
