package om.tikram.app.data.fake

import kotlinx.coroutines.flow.Flow
import java.time.Instant
import om.tikram.app.data.api.ErrorCodes
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.ChangeOrderIn
import om.tikram.app.data.model.CompletionIn
import om.tikram.app.data.model.CompletionReport
import om.tikram.app.data.model.ContextRef
import om.tikram.app.data.model.DirectPaySettings
import om.tikram.app.data.model.Evidence
import om.tikram.app.data.model.EvidenceIn
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.JobNote
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.MerchantCapabilities
import om.tikram.app.data.model.MerchantCapabilitiesIn
import om.tikram.app.data.model.MerchantCoverage
import om.tikram.app.data.model.MerchantCoverageIn
import om.tikram.app.data.model.MerchantHours
import om.tikram.app.data.model.MerchantHoursDay
import om.tikram.app.data.model.MerchantHoursRange
import om.tikram.app.data.model.MerchantIn
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.PriceBookLine
import om.tikram.app.data.model.RejectInvitationIn
import om.tikram.app.data.model.RejectedInvitation
import om.tikram.app.data.model.ProEarnings
import om.tikram.app.data.model.ProKnowledge
import om.tikram.app.data.model.ProKnowledgeItem
import om.tikram.app.data.model.ProKnowledgeNote
import om.tikram.app.data.model.ProKnowledgeNoteIn
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.model.ProToday
import om.tikram.app.data.model.TechnicianEventOut
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.model.Window
import om.tikram.app.data.repo.ProRepository
import om.tikram.app.data.repo.Remote

/**
 * Fake pro side: Al Nahda Maintenance's lead, offers, the field job card and its events, change
 * orders, completion, earnings and the job's note thread, driving the same [FakeTikramBackend]
 * state the customer side reads.
 */
internal class FakeProRepository(private val backend: FakeTikramBackend) : ProRepository {

    override fun invitations(): Flow<Remote<List<LeadView>>> = backend.ticking { listOf(backend.leadResponse()) }

    override fun invitation(id: String): Flow<Remote<LeadView>> = backend.proInvitation()

    /**
     * The top fixture offer, reshaped to what the pro sent; the lead then reads as answered and the
     * customer's round shows it. An invitation no longer open refuses the offer.
     */
    private fun offer(
        kind: String, technicianId: String, window: Window, priceBaisa: Long?, notes: String?, guaranteeDays: Int?,
        validHours: Int = 24, visitFeeBaisa: Long? = null, rule: String? = null,
    ): Offer {
        val technician = backend.f.proMe.technicians.firstOrNull { it.id == technicianId }
            ?: throw TikramApiException("not_found", 404, "No technician $technicianId")
        if (backend.leadState.value.answerState != "open") throw TikramApiException(ErrorCodes.ROUND_CLOSED, 409, "The invitation is closed")
        backend.leadState.value = backend.f.lead("answered")
        val top = backend.f.offers.first()
        return top.copy(
            kind = kind, technician = technician, earliestWindow = window, notes = notes,
            guaranteeDays = guaranteeDays, priceBaisa = priceBaisa ?: top.priceBaisa,
            validUntil = Instant.now().plusSeconds(validHours * 3_600L).toString(),
            visitFeeBaisa = visitFeeBaisa, diagnosisRule = rule, status = "active",
        ).also { backend.proSentOffer = it; backend.proSentOfferReads = 0 }
    }

    override suspend fun sendQuote(
        invitationId: String, technicianId: String, window: Window, priceBaisa: Long,
        notes: String?, idempotencyKey: String, guaranteeDays: Int?,
    ): Offer = offer("quote", technicianId, window, priceBaisa, notes, guaranteeDays)

    override suspend fun acceptFixed(
        invitationId: String, technicianId: String, window: Window, validHours: Int,
        notes: String?, idempotencyKey: String, guaranteeDays: Int?,
    ): Offer = offer("accept_fixed", technicianId, window, null, notes, guaranteeDays, validHours)

    override suspend fun sendDiagnosisVisit(
        invitationId: String, technicianId: String, window: Window, visitFeeBaisa: Long, rule: String,
        notes: String?, idempotencyKey: String, guaranteeDays: Int?,
    ): Offer = offer("diagnosis_visit", technicianId, window, null, notes, guaranteeDays, visitFeeBaisa = visitFeeBaisa, rule = rule)

    override suspend fun proMe(): ProMe = backend.f.proMe

    /** The invitation reads as answered with the reason given; the customer gets no offer from it. */
    override suspend fun rejectInvitation(invitationId: String, body: RejectInvitationIn): RejectedInvitation {
        val lead = backend.leadState.value
        if (lead.invitationId != invitationId) throw TikramApiException("not_found", 404, "No invitation $invitationId")
        backend.leadState.value = lead.copy(status = "rejected", answerState = "answered", rejectReason = body.reason)
        return RejectedInvitation(invitationId, "rejected", "answered", body.reason, lead.respondBy)
    }

    override suspend fun createMerchant(tradeName: String, kind: String, crNumber: String, idempotencyKey: String): UserContext =
        createMerchant(MerchantIn(tradeName, kind, crNumber), idempotencyKey)

    /**
     * The new business is offered as an owner context beside the ones already held; a repeated key
     * answers with the business it already made.
     */
    override suspend fun createMerchant(body: MerchantIn, idempotencyKey: String): UserContext {
        backend.contextList.value.firstOrNull { it.merchantId == "merchant-$idempotencyKey" }?.let { return it }
        val context = UserContext(
            ref = ContextRef(kind = "pro", role = "owner", merchantId = "merchant-$idempotencyKey"),
            displayName = body.tradeName,
            isDefault = false,
        )
        backend.contextList.value = backend.contextList.value + context
        return context
    }

    override fun earnings(month: String?): Flow<Remote<ProEarnings>> = backend.ticking { backend.f.earnings(backend.released) }

    override suspend fun priceBook(jobId: String): List<PriceBookLine> = backend.f.changeOrder("pending").lines

    /** The card follows the shared job's status. */
    override suspend fun jobCard(jobId: String): JobCard = backend.f.jobCard(backend.jobState.value.status ?: "booked")

    /** Al Nahda's week as first listed (Friday closed), not yet confirmed by the owner. */
    private var hours = MerchantHours(
        weekly = (0..6).map { day ->
            MerchantHoursDay(day, if (day == 5) emptyList() else listOf(MerchantHoursRange("08:00", if (day == 6) "13:00" else "17:00")))
        },
        closures = emptyList(), emergency247 = false, confirmed = false,
    )

    override suspend fun merchantHours(): MerchantHours = hours

    /** What the matching knows of Al Nahda: one lead declined as too far, with the owner's notes. */
    private var knowledge = ProKnowledge(
        compiledAt = "2027-09-29T06:00:00Z",
        items = listOf(ProKnowledgeItem("declined:too_far:muscat.seeb", "declined", true, zone = "muscat.seeb", reason = "too_far", count = 3)),
        notes = emptyList(),
    )

    override suspend fun proKnowledge(): ProKnowledge = knowledge

    /** A note on a fact the page no longer lists is refused, as the server answers it (422). */
    override suspend fun addProKnowledgeNote(body: ProKnowledgeNoteIn): ProKnowledgeNote {
        if (knowledge.items.none { it.key == body.itemKey }) throw TikramApiException("item_gone", 422, "No item ${body.itemKey}")
        val note = ProKnowledgeNote(body.clientNoteId, body.itemKey, body.text, "en", true, Instant.now().toString())
        knowledge = knowledge.copy(notes = knowledge.notes + note)
        return note
    }

    /** Where Al Nahda works as first saved: Seeb, with no base location pinned yet. */
    private var coverage = MerchantCoverage(version = 1, zones = listOf("muscat.seeb"), cells = emptyList(), pin = null, pinWilayat = null)

    override suspend fun merchantCoverage(): MerchantCoverage = coverage

    /** Each save is the next version; the fake names no wilayat for the pin. */
    override suspend fun saveMerchantCoverage(body: MerchantCoverageIn): MerchantCoverage =
        MerchantCoverage(coverage.version + 1, body.zones, body.cells, body.pin, null).also { coverage = it }

    /** What Al Nahda does: nothing saved yet (version 0), so the checklist asks for it. */
    private var capabilities = MerchantCapabilities(version = 0, tradeCodes = emptyList(), nodeIds = emptyList())
    private val capabilitySaves = mutableMapOf<String, MerchantCapabilities>()

    override suspend fun merchantCapabilities(): MerchantCapabilities = capabilities

    /**
     * A save must name the version it read (409 otherwise) and is the next version; a repeated
     * key answers with what that key saved.
     */
    override suspend fun saveMerchantCapabilities(
        body: MerchantCapabilitiesIn,
        expectedVersion: Long,
        idempotencyKey: String,
    ): MerchantCapabilities {
        capabilitySaves[idempotencyKey]?.let { return it }
        if (expectedVersion != capabilities.version) {
            throw TikramApiException("version_conflict", 409, "Capabilities are at version ${capabilities.version}")
        }
        return MerchantCapabilities(capabilities.version + 1, body.tradeCodes, body.nodeIds)
            .also { capabilities = it; capabilitySaves[idempotencyKey] = it }
    }

    /** Saved hours count as confirmed. */
    override suspend fun saveMerchantHours(hours: MerchantHours): MerchantHours =
        hours.copy(confirmed = true).also { this.hours = it }

    /** The technician's day: the walk-through's job once it is awarded, following its status. */
    override fun today(): Flow<Remote<ProToday>> = backend.ticking {
        val jobs = if (backend.awarded) listOf(backend.f.jobCard(backend.jobState.value.status ?: "booked")) else emptyList()
        ProToday(date = null, jobs = jobs, unassigned = emptyList(), openInvitations = null)
    }

    override fun techJob(jobId: String): Flow<Remote<JobCard>> = backend.ticking {
        backend.f.jobCard(backend.jobState.value.status ?: "booked")
    }

    override suspend fun assign(jobId: String, technicianId: String): JobCard {
        backend.setJob(status = "assigned", tracking = "confirmed")
        return jobCard(jobId)
    }

    /** A field event moves the shared job to the status it names. */
    override suspend fun postEvent(jobId: String, kind: String, at: String, clientEventId: String): TechnicianEventOut {
        backend.setJob(status = kind, tracking = kind)
        if (kind == "en_route") backend.preCallDone = true
        return TechnicianEventOut(eventId = clientEventId, outcome = "accepted", jobStatus = kind, reason = null)
    }

    override suspend fun attachEvidence(jobId: String, body: EvidenceIn): List<Evidence> =
        body.items.map { Evidence(it.mediaId, it.stage, it.pairKey) }

    override suspend fun proposeReturn(jobId: String, startAt: String?, endAt: String?): JobCard {
        backend.jobState.value = backend.jobState.value.copy(returnStartAt = startAt, returnEndAt = endAt)
        return jobCard(jobId)
    }

    override suspend fun finishReturn(jobId: String): JobCard {
        backend.setJob(status = "work_done", tracking = "done")
        return jobCard(jobId)
    }

    override suspend fun declineReturn(jobId: String): JobCard {
        backend.jobState.value = backend.jobState.value.copy(returnStartAt = null, returnEndAt = null)
        return jobCard(jobId)
    }

    /** The customer is asked to approve the extra work before it goes ahead. */
    override suspend fun raiseChangeOrder(jobId: String, body: ChangeOrderIn): ChangeOrder {
        backend.raisedChangeOrders += body
        val raised = backend.f.changeOrder("pending")
        backend.changeOrderState.value = listOf(raised)
        backend.setJob(status = "change_order_pending", tracking = "in_progress")
        return raised
    }

    /** The photo or video is kept under a new media id, as the upload answers. */
    override suspend fun uploadEvidence(jobId: String, bytes: ByteArray, mime: String, kind: String): Media {
        val id = "evidence-${backend.photos.size + 1}"
        backend.photos[id] = bytes
        return Media(id, kind, "ready", null, true, null, emptyList(), null)
    }

    override suspend fun submitCompletion(jobId: String, body: CompletionIn): CompletionReport {
        backend.setJob(status = "work_done", tracking = "done")
        return backend.f.completion
    }

    override suspend fun notes(jobId: String): List<JobNote> = backend.notesFor(jobId, fromCustomer = false)

    override suspend fun postNote(jobId: String, kind: String, text: String?, mediaId: String?, clientMessageId: String): JobNote =
        backend.addNote(jobId, authorRole = "pro", authorName = "Suresh", kind = kind, text = text, mediaId = mediaId, clientMessageId = clientMessageId)

    override suspend fun uploadNoteAudio(jobId: String, bytes: ByteArray, mime: String): Media {
        val id = "note-audio-${backend.noteAudio.size + 1}"
        backend.noteAudio[id] = bytes
        return Media(id, "audio", "ready", null, true, null, emptyList(), null)
    }

    override suspend fun noteAudio(jobId: String, note: JobNote): ByteArray =
        note.mediaId?.let(backend.noteAudio::get) ?: throw TikramApiException("not_found", 404, "No audio for note ${note.id}")

    /** The voluntary extra and the direct-pay settings, as last saved here. */
    private var voluntaryFeeBp = 0
    private var directPaySettings = DirectPaySettings()

    override suspend fun voluntaryFee(): Int = voluntaryFeeBp

    override suspend fun saveVoluntaryFee(extraBp: Int): Int = extraBp.also { voluntaryFeeBp = it }

    override suspend fun directPay(): DirectPaySettings = directPaySettings

    override suspend fun saveDirectPay(settings: DirectPaySettings): DirectPaySettings =
        settings.also { directPaySettings = it }
}
