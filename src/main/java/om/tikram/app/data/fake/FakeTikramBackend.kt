package om.tikram.app.data.fake

import kotlinx.coroutines.flow.MutableStateFlow
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.CancelJobIn
import om.tikram.app.data.model.CancellationQuote
import om.tikram.app.data.model.ClientMeta
import om.tikram.app.data.model.HomeHistory
import om.tikram.app.data.model.HomeHistoryLook
import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.data.model.HomeMemberPatch
import om.tikram.app.data.model.HomeRights
import om.tikram.app.data.model.HomeRoom
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.InviteTiming
import om.tikram.app.data.model.JobLocationGate
import om.tikram.app.data.model.JobLocationResult
import om.tikram.app.data.model.JobLocationSelection
import om.tikram.app.data.model.JobNote
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.MediaFinding
import om.tikram.app.data.model.Me
import om.tikram.app.data.model.ChangeOrderIn
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.data.model.RoundPlace
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.model.Transcript
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.model.Window
import om.tikram.app.data.repo.ContextRepository
import om.tikram.app.data.repo.HomeRepository
import om.tikram.app.data.repo.JobRepository
import om.tikram.app.data.repo.MatchingRepository
import om.tikram.app.data.repo.OpsRepository
import om.tikram.app.data.repo.ProRepository
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.data.repo.SessionState
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.repo.nowUtc
import om.tikram.app.data.session.SessionStore

const val FAKE_PUBLIC_MAX_M = 1500

/**
 * Passed positionally, so this order must match HomeMemberPatch's constructor.
 */
private fun HouseholdMember.asHomeMemberPatch() = HomeMemberPatch(
    role, staffKind, relationLabel, canBook, bookNeedsApproval, canApprove, canPay, seesPrices, opensDoor,
    guestUntil,
)

/**
 * The in-process backend: the Salim household's concealed AC drain walk-through, held in memory
 * and driven by the fake repositories beside it. Nothing leaves the device; [clock] stands in for
 * the server's clock. A sign-in stores its tokens in [sessionStore], as the live client does.
 */
class FakeTikramBackend(
    private val clock: () -> Long = SystemClock,
    val sessionStore: SessionStore? = null,
) : TikramBackend {
    val f = FakeFixtures

    /** How long the ticking reads wait between emissions. */
    val tickMs: Long = 1_500L

    // ---- client version gate (set by tests and demo switches) -----------------------------------

    var clientTooOld: Boolean = false
    var clientMinVersion: Int? = null
    var clientLatestVersion: Int? = null

    // ---- session ----------------------------------------------------------------------------------

    val sessionState = MutableStateFlow(SessionState(signedIn = false))
    val contextList = MutableStateFlow<List<UserContext>>(emptyList())
    val activeContext = MutableStateFlow<UserContext?>(null)
    var name: String = "Salim"
    var pin: String? = null
    val consents = mutableMapOf<String, Boolean>()
    val wrongByPhone = mutableMapOf<String, Int>()
    val otpLockedUntilMs = mutableMapOf<String, Long>()
    var registerDeviceRefusal: String? = null
    var replacementStatus: String = "pending"
    var pendingReplacementId: String? = null
    var replacementRequests: Int = 0
    var replacementRefreshFailures: Int = 0
    var replacementReadFailure: Int? = null

    // ---- the conversation ---------------------------------------------------------------------------

    val messageList = MutableStateFlow<List<Message>>(emptyList())
    var seq: Long = 0L
    var specSteps: Int = 1
    var answered: Int = 0
    var kashifBranch: Boolean = false
    val describeStartedThreads = mutableSetOf<String>()
    val describeSubmits = mutableMapOf<String, MessageAccepted>()
    val photos = mutableMapOf<String, ByteArray>()
    val audio = mutableMapOf<String, ByteArray>()
    var stainFindings: List<MediaFinding> = emptyList()
    val jobStyles = mutableMapOf<String, StylePreferences>()
    var householdStyle: StylePreferences = StylePreferences.recommended()
    val historyBySpec = mutableMapOf<String, HomeHistoryLook>()
    val historyUseByHousehold = mutableMapOf<String, HomeHistoryUse>()

    // ---- homes and the job's location ---------------------------------------------------------------

    val fakeHomes = mutableListOf(f.home)
    val fakeRooms = mutableMapOf<String, List<HomeRoom>>()
    val jobLocationsBySpec = mutableMapOf<String, FakeAssignedLocation>()
    val locationsByRequestId = mutableMapOf<String, FakeLocationRequest>()
    var jobLocationGateForTests: JobLocationGate? = JobLocationGate.Ready

    // ---- matching, the job and payment -------------------------------------------------------------

    var inviteTimingAnswer: InviteTiming = InviteTiming(
        ask = false, reason = null, title = null, body = null,
        nowLabel = null, nowNote = null, waitLabel = null, waitNote = null,
    )
    val inviteTimingsSent = mutableListOf<String?>()
    val inviteRequestsById = mutableMapOf<String, FakeInviteRequest>()
    val sentNow = mutableListOf<String>()
    var roundStarted: Boolean = false
    var roundPolls: Int = 0
    var roundReceivedElapsedRealtimeMs: Long? = null
    var awarded: Boolean = false
    val jobState = MutableStateFlow(f.job("inviting", "requested"))
    /** The jobs whose thread the customer deleted; the customer's lists no longer show them. */
    val deletedJobRefs = mutableSetOf<String>()
    val intentState = MutableStateFlow(f.intent("created", 0L))
    val changeOrderState = MutableStateFlow(listOf(f.changeOrder("pending")))
    val leadState = MutableStateFlow(f.lead("invited"))
    /** The offer the pro sent on the lead, as the customer's round shows it. */
    var proSentOffer: Offer? = null
    /** Reads of the lead since the pro's offer went; the customer takes it on the second. */
    var proSentOfferReads: Int = 0
    /** The change orders the technician raised, as sent. */
    val raisedChangeOrders = mutableListOf<ChangeOrderIn>()
    var preCallDone: Boolean = false
    var released: Boolean = false
    var rated: Boolean = false
    var lastCancelJobIn: CancelJobIn? = null
    var cancellationQuoteOverride: CancellationQuote? = null
    val noteStore = mutableListOf<Pair<String, JobNote>>()
    val noteAudio = mutableMapOf<String, ByteArray>()

    // ---- ops ------------------------------------------------------------------------------------------

    var opsConcernClosed: Boolean = false

    /** One startInviteRound request, kept so a repeated client_request_id replays its round. */
    data class FakeInviteRequest(
        val jobSpecId: String,
        val priceCardId: String,
        val preferredWindows: List<Window>,
        val place: RoundPlace?,
        val jobSpecVersion: Int?,
        val result: InviteRound,
    )

    /** One saveJobLocation request, kept so a repeated client_request_id replays its result. */
    data class FakeLocationRequest(
        val specId: String,
        val selection: JobLocationSelection,
        val result: JobLocationResult,
    )

    /** The home and room a Job Spec is located in, at the spec version that stored them. */
    data class FakeAssignedLocation(val homeId: String, val roomId: String?, val version: Int)

    // ---- the repositories ---------------------------------------------------------------------------

    override val session: SessionRepository = FakeSessionRepository(this)
    override val ask: FakeAskRepository = FakeAskRepository(this)
    override val jobs: JobRepository = FakeJobRepository(this)
    override val matching: MatchingRepository = FakeMatchingRepository(this)
    override val home: HomeRepository = FakeHomeRepository(this)
    override val contexts: ContextRepository = FakeContextRepository(this)
    override val pro: ProRepository = FakeProRepository(this)
    override val ops: OpsRepository = FakeOpsRepository(this)

    override suspend fun clientMeta(): ClientMeta {
        refuseIfClientTooOld()
        return ClientMeta(minVersion = clientMinVersion, latestVersion = clientLatestVersion)
    }

    // ---- clocks and refusals ------------------------------------------------------------------------

    fun nowMs(): Long = clock()

    fun elapsedRealtimeMs(): Long = android.os.SystemClock.elapsedRealtime()

    /** A client older than the server serves is refused the way the live server refuses it. */
    fun refuseIfClientTooOld() {
        if (clientTooOld) throw TikramApiException("client_too_old", 426, "This app version is no longer supported")
    }

    fun refuseIfOtpLocked(phone: String) {
        val until = otpLockedUntilMs[phone] ?: return
        val leftMs = until - nowMs()
        if (leftMs <= 0L) return
        throw TikramApiException(
            "otp_locked", 429, "Locked", details = cmfObject { put("retry_after_s", ((leftMs + 999L) / 1_000L).toInt()) },
        )
    }

    /** Each lock lasts twice the one before: 60 s after 5 wrong codes, 120 s after 10, at most an hour. */
    fun otpLockRetry(attempts: Int): Int = minOf(3_600, 60 shl (attempts / 5 - 1).coerceIn(0, 6))

    // ---- who is signed in ---------------------------------------------------------------------------

    fun withConsents(me: Me): Me = me.copy(consents = consents.toMap())

    fun currentMe(): Me = withConsents(
        f.me(name, contextList.value, sessionState.value.userId ?: "user-salim"),
    )

    fun activeHouseholdId(): String? = activeContext.value?.takeIf { it.kind == "customer" }?.householdId

    /** Signed in and acting for the Salim household as a customer. */
    fun hasActiveFakeCustomerMembership(): Boolean =
        sessionState.value.signedIn && activeHouseholdId() == FakeFixtures.HOUSEHOLD_ID

    /** The rights the active member holds in [homeId]; null for a home this backend does not hold. */
    fun fakeHomeRights(homeId: String): HomeRights? {
        val home = fakeHomes.firstOrNull { it.id == homeId } ?: return null
        return home.myRights ?: HomeRights(
            canBook = true, bookNeedsApproval = false, canApprove = true,
            canPay = true, seesPrices = true, opensDoor = true,
        )
    }

    // ---- the conversation ---------------------------------------------------------------------------

    /** Appends one message to the household thread under the next seq. */
    fun post(
        actor: String,
        kind: String,
        text: String?,
        card: CmfObject? = null,
        mediaIds: List<String> = emptyList(),
        clientMessageId: String? = null,
    ): Message {
        seq += 1
        val message = Message(
            id = "msg-$seq",
            seq = seq,
            clientMessageId = clientMessageId,
            senderKind = actor,
            kind = kind,
            text = text,
            card = card,
            mediaIds = mediaIds,
            sentAt = nowUtc(),
            // A voice note's preview text stands as its finished transcript.
            transcript = if (kind == "voice") Transcript(status = "done", text = text) else null,
        )
        messageList.value = messageList.value + message
        return message
    }

    /**
     * The concierge's next beat: the first question not yet asked, then, once the questions run
     * out or the Kashif branch has its two answers, the price card for the routed Job Spec.
     */
    fun askNext() {
        if (messageList.value.any { it.kind == "price_card" }) return
        // The gas valve question of a safety hold is not one of the triage questions.
        val asked = messageList.value.count { it.kind == "question_card" && it.card?.string("question_ask_id") != FakeSafety.gasValve.id }
        val next = f.questions.getOrNull(asked)
        if (next != null && !(kashifBranch && answered >= 2)) {
            post("concierge", "question_card", next.text, cmfObject { put("question_ask_id", next.id) })
            return
        }
        val card = if (kashifBranch) f.priceCardKashif else f.priceCardFixed
        post(
            "concierge", "price_card", card.title,
            cmfObject {
                put("job_spec_id", FakeFixtures.SPEC_ID)
                put("price_card_id", card.id)
            },
        )
    }

    fun photoUrl(id: String): String = "fake://$id"

    fun recallHistory(specId: String, householdId: String, category: String?, leaf: String?): HomeHistoryLook =
        HomeHistory.assemble(householdId, specId, HomeHistory.demoJobs(FakeFixtures.HOUSEHOLD_ID), category, leaf)

    fun rememberHistory(look: HomeHistoryLook): HomeHistoryLook = look.also { historyBySpec[it.specId] = it }

    // ---- the job ------------------------------------------------------------------------------------

    fun setJob(status: String, tracking: String) {
        jobState.value = jobState.value.copy(status = status, pearl = tracking)
    }

    fun leadResponse(): LeadView {
        customerTakesSentOffer()
        return leadState.value
    }

    /**
     * Until the backend is awarded, each read advances the round (capped at 4) with 600 s left for
     * confirmation; once awarded, round 4 is reported with status "awarded" and nothing left.
     */
    fun inviteRoundResponse(): InviteRound {
        if (!awarded) roundPolls++
        val round = if (awarded) {
            f.inviteRound(4, "awarded", 0L, roundReceivedElapsedRealtimeMs)
        } else {
            f.inviteRound(minOf(4, roundPolls), closesInS = 600L, closesReceivedElapsedRealtimeMs = roundReceivedElapsedRealtimeMs)
        }
        // The offer the pro sent stands in the customer's round in place of the fixture's.
        val sent = proSentOffer ?: return round
        return round.copy(offers = round.offers.map { if (it.id == sent.id) sent else it })
    }

    /** The notes of [jobId], each marked as the viewer's own when its side matches. */
    fun notesFor(jobId: String, fromCustomer: Boolean): List<JobNote> =
        noteStore.filter { it.first == jobId }.map { (_, note) ->
            note.copy(mine = (note.senderKind == "customer") == fromCustomer)
        }

    /** Adds a note to [jobId]; a repeated client message id returns the note it first made. */
    fun addNote(
        jobId: String,
        authorRole: String,
        authorName: String,
        kind: String,
        text: String?,
        mediaId: String?,
        clientMessageId: String?,
    ): JobNote {
        noteStore.firstOrNull { it.first == jobId && clientMessageId != null && it.second.clientMessageId == clientMessageId }
            ?.let { return it.second }
        val note = JobNote(
            id = "note-${noteStore.size + 1}",
            kind = kind,
            text = text?.trim()?.ifBlank { null },
            mediaId = mediaId,
            downloadUrl = mediaId?.let(::photoUrl),
            createdAt = nowUtc(),
            senderKind = authorRole,
            firstName = authorName,
            mine = true,
            clientMessageId = clientMessageId,
        )
        noteStore += jobId to note
        return note
    }
}
