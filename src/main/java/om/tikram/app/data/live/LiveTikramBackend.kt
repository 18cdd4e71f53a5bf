/*
 * Implements the app's backend on top of one TikramClient and TikramService, and splits the calls
 * into repositories for ask, home, jobs, matching, pro work, PIN resets, ops, contexts and
 * session. Two pieces of shared state scope every request. The session repository holds the auth
 * generation and the verified identity under its auth lock. The context repository holds the
 * selection epoch under its selection lock. Requests capture both before they suspend and check
 * them again before committing, so results from an older sign-in or context are refused. Every
 * change of scope clears the read caches and shared polls.
 */
package om.tikram.app.data.live

import android.os.SystemClock
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.CmfCodec
import om.tikram.app.data.cmf.CmfList
import om.tikram.app.data.cmf.CmfSchemaException
import om.tikram.app.data.model.AmountDue
import om.tikram.app.data.model.ApprovalDecisionIn
import om.tikram.app.data.model.ArrivalIn
import om.tikram.app.data.model.ArrivalVerification
import om.tikram.app.data.model.AskRequest
import om.tikram.app.data.model.AssignIn
import om.tikram.app.data.model.Award
import om.tikram.app.data.model.AwardIn
import om.tikram.app.data.model.CancelJobIn
import om.tikram.app.data.model.CancellationQuote
import om.tikram.app.data.model.CardAnswer
import om.tikram.app.data.model.Category
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.ChangeOrderDecisionIn
import om.tikram.app.data.model.ChangeOrderIn
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.model.ClientMeta
import om.tikram.app.data.model.CompletionIn
import om.tikram.app.data.model.CompletionReport
import om.tikram.app.data.model.ConcernAck
import om.tikram.app.data.model.ConcernIn
import om.tikram.app.data.model.ConciergeTurn
import om.tikram.app.data.model.ConfirmIn
import om.tikram.app.data.model.Consent
import om.tikram.app.data.model.ConsentIn
import om.tikram.app.data.model.CustomerRoundDetail
import om.tikram.app.data.model.DeviceRegistrationIn
import om.tikram.app.data.model.DeviceReplacement
import om.tikram.app.data.model.DeviceStatus
import om.tikram.app.data.model.DirectPaySettings
import om.tikram.app.data.model.Evidence
import om.tikram.app.data.model.EvidenceIn
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeCreateIn
import om.tikram.app.data.model.HomeHistory
import om.tikram.app.data.model.HomeHistoryLook
import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.data.model.HomeMemberIn
import om.tikram.app.data.model.HomeMemberPatch
import om.tikram.app.data.model.HomePatchIn
import om.tikram.app.data.model.HomeRoom
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.data.model.HouseholdSummary
import om.tikram.app.data.model.InviteBody
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.InviteRoundIn
import om.tikram.app.data.model.InviteTiming
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.JobLocationResult
import om.tikram.app.data.model.JobLocationSelection
import om.tikram.app.data.model.JobNote
import om.tikram.app.data.model.JobNoteIn
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.KashifBookingIn
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.LicenceRow
import om.tikram.app.data.model.LocationAck
import om.tikram.app.data.model.LocationPingsIn
import om.tikram.app.data.model.Me
import om.tikram.app.data.model.MePatchIn
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.MediaCompleteIn
import om.tikram.app.data.model.MediaUploadIn
import om.tikram.app.data.model.MemberPatch
import om.tikram.app.data.model.MerchantCapabilities
import om.tikram.app.data.model.MerchantCapabilitiesIn
import om.tikram.app.data.model.MerchantCoverage
import om.tikram.app.data.model.MerchantCoverageIn
import om.tikram.app.data.model.MerchantHours
import om.tikram.app.data.model.MerchantIn
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.data.model.MessageIn
import om.tikram.app.data.model.MessagePage
import om.tikram.app.data.model.NoInviteExpiryAttempt
import om.tikram.app.data.model.NoInviteTryAgainAttempt
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.OfferIn
import om.tikram.app.data.model.OfferLineIn
import om.tikram.app.data.model.OpsCaseContact
import om.tikram.app.data.model.OpsConcern
import om.tikram.app.data.model.OpsFrozenPayout
import om.tikram.app.data.model.OpsSafetyReport
import om.tikram.app.data.model.OtpRequestIn
import om.tikram.app.data.model.OtpSent
import om.tikram.app.data.model.OtpVerifyIn
import om.tikram.app.data.model.PaymentChoice
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.model.PaymentMethod
import om.tikram.app.data.model.PaymentMethodIn
import om.tikram.app.data.model.PinReset
import om.tikram.app.data.model.PinResetApproval
import om.tikram.app.data.model.PinResetCodeIn
import om.tikram.app.data.model.PinResetCompletionIn
import om.tikram.app.data.model.PinResetDecisionIn
import om.tikram.app.data.model.PinResetGrant
import om.tikram.app.data.model.PriceBookLine
import om.tikram.app.data.model.PriceCard
import om.tikram.app.data.model.ProEarnings
import om.tikram.app.data.model.ProKnowledge
import om.tikram.app.data.model.ProKnowledgeNote
import om.tikram.app.data.model.ProKnowledgeNoteIn
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.model.ProToday
import om.tikram.app.data.model.PspAction
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.data.model.Rating
import om.tikram.app.data.model.RatingIn
import om.tikram.app.data.model.RatingsIn
import om.tikram.app.data.model.RejectInvitationIn
import om.tikram.app.data.model.RejectedInvitation
import om.tikram.app.data.model.RepeatOffer
import om.tikram.app.data.model.RepeatPage
import om.tikram.app.data.model.ReviewPage
import om.tikram.app.data.model.RoundPlace
import om.tikram.app.data.model.SafetyAckIn
import om.tikram.app.data.model.SafetyEvent
import om.tikram.app.data.model.Session
import om.tikram.app.data.model.StaffPhoneApproval
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.model.TechnicianEventIn
import om.tikram.app.data.model.TechnicianEventOut
import om.tikram.app.data.model.TimelineEntry
import om.tikram.app.data.model.Tip
import om.tikram.app.data.model.TipIn
import om.tikram.app.data.model.Tokens
import om.tikram.app.data.model.Tracking
import om.tikram.app.data.model.Transcript
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.model.Window
import om.tikram.app.data.model.keepingTranscript
import om.tikram.app.data.msg.AccountSwitchState
import om.tikram.app.data.msg.MsgChannel
import om.tikram.app.data.msg.MsgSigner
import om.tikram.app.data.msg.MsgStore
import om.tikram.app.data.msg.P256
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.net.AuthRequestSnapshot
import om.tikram.app.data.net.ContextRequestSnapshot
import om.tikram.app.data.net.Fetched
import om.tikram.app.data.net.TikramClient
import om.tikram.app.data.net.TikramService
import om.tikram.app.data.repo.AskRepository
import om.tikram.app.data.repo.ContextRepository
import om.tikram.app.data.repo.HomeRepository
import om.tikram.app.data.repo.JobRepository
import om.tikram.app.data.repo.MatchingRepository
import om.tikram.app.data.repo.OpsRepository
import om.tikram.app.data.repo.PinResetRepository
import om.tikram.app.data.repo.Polling
import om.tikram.app.data.repo.ProRepository
import om.tikram.app.data.repo.Remote
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.data.repo.SessionState
import om.tikram.app.data.repo.SharedPolls
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.repo.newId
import om.tikram.app.data.session.DeviceKeys
import om.tikram.app.data.session.Hex
import om.tikram.app.data.session.LocalStore
import om.tikram.app.data.session.PendingReplacementRef
import om.tikram.app.data.session.PinHasher
import om.tikram.app.data.session.PinUnlockLimiter
import om.tikram.app.data.session.SessionStore
import om.tikram.app.voice.VoiceNotes

/**
 * Page size sent with every messages request, both for the first page and for the long-polled
 * newer pages, so one page holds at most 50 messages.
 */
const val HISTORY_LIMIT = 50

/**
 * The seq to load older history before, parsed from the page's cursor; null when there is no
 * further page. A cursor that is not a positive number is rejected.
 */
fun historyBeforeSeq(page: MessagePage): Long? {
    // No cursor means there is no older page. For example, "120" yields 120, while "0" and "-3"
    // fail the range check and "abc" fails to parse. Both failures throw
    // InvalidMessageCursorException, and the messages loop treats that as fatal and never retries
    // it.
    val cursor = page.nextCursor ?: return null
    val parsed = cursor.toLongOrNull()
        ?: throw InvalidMessageCursorException("invalid message next_cursor")
    if (parsed < 1L) throw InvalidMessageCursorException("invalid message next_cursor")
    return parsed
}

/**
 * The seq to continue after. A cursor must be a non-negative number past [previous]; without one,
 * the highest of [previous], the page's last seq and its items' seqs is used (0 when none).
 */
fun nextMessageAfterSeq(previous: Long?, page: MessagePage): Long {
    // When the server sends a cursor, that cursor is the next position, but it must move forward.
    // With previous 40, cursor "55" gives 55, while cursor "40" or "12" throws as non-progress. A
    // negative cursor throws even when previous is null.
    val cursor = page.nextCursor
    if (cursor != null) {
        val parsed = cursor.toLongOrNull()
            ?: throw InvalidMessageCursorException("invalid message next_cursor")
        if (parsed < 0L || (previous != null && parsed <= previous)) {
            throw InvalidMessageCursorException("non-progress message next_cursor")
        }
        return parsed
    }
    // Without a cursor the largest known seq wins. Previous 40, lastSeq 42 and items up to seq 45
    // give 45. When all three are missing the result is 0, so the next read starts from the
    // beginning of the thread.
    return listOfNotNull(previous, page.lastSeq, page.items.maxOfOrNull(Message::seq)).maxOrNull() ?: 0L
}

/**
 * Wires the REST client, the optional message channel and every repository to one SessionStore and
 * one LocalStore. transport switches to message behaviour only when it equals "msg", and any other
 * value behaves as REST. pinHash is a constructor parameter, so setPin and checkPin derive hashes
 * with whatever function is passed in.
 */
class LiveTikramBackend(
    baseUrl: String,
    session: SessionStore,
    private val local: LocalStore,
    keys: DeviceKeys?,
    internal val appVersion: String? = null,
    log: (String) -> Unit = {},
    httpClient: OkHttpClient? = null,
    private val transport: String = "rest",
    socket: MsgStore? = null,
    serverPubkey: String? = null,
    messageDeviceId: String? = null,
    reserveLegacyPhotoOwner: (String) -> Unit = {},
    internal val pinHash: suspend (pin: String, salt: ByteArray, iterations: Int) -> ByteArray = pinHasherLambda,
) : TikramBackend {
    private val sessionStore: SessionStore = session
    private val deviceKeys: DeviceKeys? = keys
    // Called with a user id while the auth lock is held, just before refreshMe and
    // createMerchantForCurrentIdentity publish that id as the verified owner.
    private val beforePublishVerifiedOwner: (String) -> Unit = reserveLegacyPhotoOwner

    // Buffered by setPendingTesterCode. Registration and replacement requests attach it, and they
    // clear it only after the server has accepted the request. It is volatile because it is read
    // and written outside the auth lock.
    @Volatile private var pendingTesterCode: String? = null

    // Declared before messages and client because their initializers bind method references to
    // this instance and to sessionRepo. If these declarations moved below those fields, the
    // references would point at fields that are not yet initialized.
    private val contextRepo = LiveContextRepository()

    /** The auth-lifecycle seam (live impl of [SessionRepository]). */
    private val sessionRepo = LiveSessionRepository()

    /** Notified with the minimum and latest versions the client reads from response headers. */
    var onClientHeaders: (minimum: Int, latest: Int) -> Unit = { _, _ -> }

    // Receives the TikramApiException that the client reports through clientTooOld; the default
    // handler does nothing.
    var onClientTooOld: (TikramApiException) -> Unit = {}

    // In msg transport the message stream stays bound to one device id for the backend's lifetime.
    private val streamDeviceId: String? = when (transport) {
        "msg" -> messageDeviceId ?: local.get("device_id") ?: newId().also { local.put("device_id", it) }
        else -> null
    }

    // Built only under the "msg" transport, and construction fails there if the message store, the
    // signing keys or the device id is missing. The endpoint is the base URL with its trailing
    // slashes trimmed and an "m" path segment added. registered reads the stored flag on each
    // call. commitGate takes the auth lock and then the selection lock, the same order as
    // invalidateAuth and refreshMe, which call contextRepo.update while they hold the auth lock.
    val messages: MsgChannel? = when (transport) {
        "msg" -> MsgChannel(
            endpoint = baseUrl.trimEnd('/').toHttpUrl().newBuilder().addPathSegment("m").build(),
            http = httpClient ?: TikramClient.defaultHttpClient(),
            store = socket ?: error("TIKRAM_TRANSPORT=msg requires a durable message store"),
            signer = deviceKeys as? MsgSigner ?: error("TIKRAM_TRANSPORT=m requires device signing keys"),
            deviceId = streamDeviceId ?: error("message DeviceId was not resolved"),
            registered = { local.get("device_registered") == "1" },
            serverKey = P256.publicKeyHex(
                serverPubkey ?: "0306e4d256c3b7d5fc8bcffe0b7b9bab02dd9ef5bf450b955f9201654520c876ee",
            ),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            commitGate = { action ->
                sessionRepo.withAuthLock { contextRepo.withSelectionLock(action) }
            },
            log = log,
        )
        else -> null
    }

    // Each request carries the active context's headers, or no extra headers when no context is
    // active. The client receives callbacks that compare a request's identity and generation with
    // the current ones, that store refreshed tokens only for that identity or generation, and that
    // sign out only while the request is still current. It also receives the context snapshot pair
    // and a monotonic clock from SystemClock.elapsedRealtime, and cached reads live for 600
    // seconds.
    val client = TikramClient(
        baseUrl = baseUrl,
        sessionStore = sessionStore,
        requestHeaders = { contextRepo.active.value?.headers().orEmpty() },
        http = httpClient,
        onUnauthorized = { sessionRepo.onSignedOut() },
        log = log,
        cacheTtlSeconds = 600,
        headerObserver = { minimum, latest -> onClientHeaders(minimum, latest) },
        clientTooOld = { error -> onClientTooOld(error) },
        monotonicNowMs = { SystemClock.elapsedRealtime() },
        isRequestIdentityCurrent = sessionRepo::matchesAuthIdentity,
        tokensFor = sessionRepo::tokensForIdentity,
        onTokensRefreshed = sessionRepo::acceptRefreshedTokens,
        onSignedOutIfCurrent = sessionRepo::onSignedOutIfCurrent,
        requestSnapshot = sessionRepo::requestSnapshot,
        isGenerationCurrent = sessionRepo::matchesGeneration,
        onTokensRefreshedForGeneration = sessionRepo::acceptRefreshedForGeneration,
        onSignedOutIfGeneration = sessionRepo::onSignedOutIfGeneration,
        messageTransport = messages,
        contextSnapshot = contextRepo::requestSnapshot,
        isContextSnapshotCurrent = contextRepo::matchesRequestSnapshot,
    )

    /** Fetches the server's client metadata. */
    override suspend fun clientMeta(): ClientMeta = service.clientMeta()

    // Most repository calls go through this one instance; uploads and downloads of raw bytes use
    // client directly.
    val service = TikramService(client)

    // Scope for polls that are shared between consumers.
    private val sharedPollScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Invite rounds are polled every 3 s until finished, one shared poll per key.
    internal val inviteRoundPolls: SharedPolls<RoundPollKey, InviteRound> = SharedPolls(sharedPollScope) { key ->
        Polling.poll(3000L, { it.finished }, 30000L, { a, b -> InviteRound.sameRound(a, b) }) {
            // Only the round id reaches the server. The PollScope inside the key keeps polls from
            // different sign-ins or contexts apart, because a changed scope produces a different
            // key and therefore a separate poll.
            service.inviteRound(key.roundId)
        }
    }

    // Each repository is an inner class, so it uses this backend's service, client, sessionRepo
    // and contextRepo rather than holding copies of its own.
    override val home: HomeRepository = LiveHomeRepository()

    override val ask: AskRepository = LiveAskRepository()

    override val matching: MatchingRepository = LiveMatchingRepository()

    override val jobs: JobRepository = LiveJobRepository()

    override val pro: ProRepository = LiveProRepository()

    // Under "msg" the PIN-reset repository is replaced by PinResetRepository.Unavailable.
    // completePinReset also refuses msg, so both entry points agree.
    override val pinResets: PinResetRepository =
        if (transport == "msg") PinResetRepository.Unavailable else LivePinResetRepository()

    override val ops: OpsRepository = LiveOpsRepository()

    // These getters expose the same private instances that client and messages call into.
    override val session: SessionRepository get() = sessionRepo

    override val contexts: ContextRepository get() = contextRepo

    /** Snapshot of the auth generation, verified owner and context selection that scopes a poll. */
    private fun currentPollScope(): PollScope {
        // The auth snapshot and the context snapshot are each taken under their own lock, one
        // after the other. signedIn here means that an access token is stored, which is not the
        // same as SessionState.signedIn.
        val auth = sessionRepo.requestSnapshot()
        return PollScope(auth.generation, auth.verifiedOwner, contextRepo.requestSnapshot(), auth.accessToken != null)
    }

    // Recomputes the scope whenever session state or the selection epoch emits.
    // distinctUntilChanged drops recomputed scopes that are equal to the last one, such as after a
    // state change that only flips hasPin.
    internal fun pollScopes(): Flow<PollScope> =
        combine(sessionRepo.state, contextRepo.selectionChanges) { _, _ -> currentPollScope() }
            .distinctUntilChanged()

    // Called on every auth or context change. It drops the client's cached reads and every shared
    // invite-round poll, so data fetched under the previous scope is not served again.
    private fun clearReadCaches() {
        client.clearCache()
        inviteRoundPolls.clear()
    }

    // Runs action under the auth lock only while userId and generation still name the current
    // identity and an access token exists. Otherwise it returns false without running action.
    fun commitFeedbackIfCurrent(userId: String, generation: Long, action: () -> Unit): Boolean =
        sessionRepo.commitIfCurrent(userId, generation, action)

    private fun isUuid(value: String): Boolean = UUID_PATTERN.matches(value)

    // Created once and stored under install_id. clearLocalSessionData does not remove it, so it
    // survives sign-outs.
    private fun installId(): String =
        local.get("install_id") ?: newId().also { local.put("install_id", it) }

    // Under "msg" the id is fixed for the stream's lifetime, and a different stored value throws.
    // clearLocalSessionData keeps device_id under "msg", so a sign-out does not trip this check.
    // Under REST a missing id, for example after postRegistration rotates it, is replaced by a
    // fresh id and stored.
    private fun deviceId(): String {
        val stored = local.get("device_id")
        if (transport == "msg") {
            val fixed = requireNotNull(streamDeviceId)
            check(stored == fixed) { "message DeviceId changed under a live stream" }
            return fixed
        }
        return stored ?: newId().also { local.put("device_id", it) }
    }

    // The repeat-offer calls pass straight to the service, with no identity or context checks.
    override suspend fun openDirectRepeat(homeId: String, category: String, problemPath: String, dueOn: String?): RepeatOffer =
        service.openDirectRepeat(homeId, category, problemPath, dueOn)

    override suspend fun repeatOffers(): RepeatPage = service.repeatOffers()

    override suspend fun acceptProposal(offerId: String): RepeatOffer = service.acceptProposal(offerId)

    override suspend fun proposeRepeat(jobId: String, dueOn: String): RepeatOffer = service.proposeRepeat(jobId, dueOn)

    override suspend fun proRepeatOffers(): RepeatPage = service.proRepeatOffers()

    override suspend fun acceptDirect(offerId: String): RepeatOffer = service.acceptDirect(offerId)

    override suspend fun declineDirect(offerId: String): RepeatOffer = service.declineDirect(offerId)

    override suspend fun repeatSignal(kind: String, jobId: String, homeId: String?, category: String?, dueOn: String?): String =
        service.repeatSignal(kind, jobId, homeId, category, dueOn)

    companion object {
        // Matches the 8-4-4-4-12 hex layout of a UUID in either letter case. registerDevice,
        // requestDeviceReplacement and completePinReset reject any user id that does not match.
        private val UUID_PATTERN =
            Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

        // Formats the current instant in UTC to whole seconds with a literal Z suffix, and
        // Locale.US keeps the digits ASCII. A new formatter is built on each call because
        // SimpleDateFormat is not thread-safe.
        private fun utcNow(): String {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format.format(Date())
        }
    }

    // Chat and describe-flow operations. The shared flows and the map below let one-off calls feed
    // open message streams: sent voice notes, requests for older pages and transcript fixes are
    // emitted here and merged into each stream's message map.
    internal inner class LiveAskRepository : AskRepository {
        /**
         * Carries thread id and message pairs for voice notes accepted by a send. With 32 spare
         * slots, tryEmit drops an emission when the buffer is full instead of suspending the
         * sender.
         */
        internal val heardNotes = MutableSharedFlow<Pair<String, Message>>(extraBufferCapacity = 32)

        /**
         * Thread ids passed to loadOlder. Every collecting message stream receives every id,
         * including ids for other threads, and each stream's collector is given its own thread id
         * to compare against.
         */
        internal val olderRequests = MutableSharedFlow<String>(extraBufferCapacity = 8)

        /** Latest corrected transcript per message id. */
        internal val latestFixes = ConcurrentHashMap<String, Transcript>()

        /** Ids of messages whose transcript was corrected. */
        internal val transcriptFixes = MutableSharedFlow<String>(extraBufferCapacity = 32)

        /**
         * Runs action with the client bound to the given auth generation.
         */
        override suspend fun <T> withAuthGeneration(generation: Long, action: suspend () -> T): T =
            client.withAuthGeneration(generation, action)

        /**
         * Run [action] under the current request context, captured before the
         * first suspension. Fails with [AuthIdentityChangedException] when the
         * captured context is not the one for [contextKey]; inside [action],
         * [requireAskContext] checks against the captured snapshot.
         */
        override suspend fun <T> withRequestContext(contextKey: String?, action: suspend () -> T): T {
            // For example, if contextKey is "A" but a switch has already made "B" active, the call
            // throws at once and action never runs.
            val captured = contextRepo.requestSnapshot()
            if (captured.key != contextKey) throw AuthIdentityChangedException()
            // The snapshot travels in the coroutine context, so requireAskContext in any nested
            // call finds it. The auth generation is read at this moment as well, which binds the
            // action to both the context and the sign-in.
            return withContext(ExpectedAskContext(captured)) {
                client.withAuthGeneration(sessionRepo.requestSnapshot().generation) {
                    action()
                }
            }
        }

        /** Context check for user-initiated actions under a captured request
         *  context: fails with [AuthIdentityChangedException] when the active
         *  context no longer matches the captured snapshot. Does nothing
         *  outside a captured context. */
        private suspend fun requireAskContext() {
            val expected = coroutineContext[ExpectedAskContext] ?: return
            if (!contextRepo.matchesRequestSnapshot(expected.snapshot)) {
                throw AuthIdentityChangedException()
            }
        }

        override suspend fun loadOlder(threadId: String) {
            olderRequests.emit(threadId)
        }

        /**
         * Prefers the thread of kind "household", then falls back to the first thread of any kind.
         * An empty list becomes a 404 not_found error.
         */
        override suspend fun householdThread(): ChatThread {
            val threads = service.threads()
            return threads.firstOrNull { it.kind == "household" }
                ?: threads.firstOrNull()
                ?: throw TikramApiException("not_found", 404, "No household thread")
        }

        override suspend fun openRequestThread(homeId: String?): ChatThread =
            service.openRequestThread(homeId)

        override suspend fun jobThread(jobRef: String): ChatThread =
            service.jobThread(jobRef)

        /**
         * An id that is not in the list becomes a 404 not_found error.
         */
        override suspend fun thread(threadId: String): ChatThread =
            // Scans the household's thread list for the id.
            service.threads().firstOrNull { it.id == threadId }
                ?: throw TikramApiException("not_found", 404, "No thread $threadId in this household")

        /**
         * Polls every 15 s, and every result is marked as changed.
         */
        override fun openRequestThreads(): Flow<Remote<List<ChatThread>>> = Polling.poll(15_000L) {
            Fetched(service.openThreads(), true)
        }

        override suspend fun dismissOpenRequest(threadId: String) {
            service.dismissThread(threadId)
        }

        override suspend fun deleteTask(threadId: String) {
            service.customerDeleteThread(threadId)
        }

        /**
         * The first page, then newer pages as they arrive, merged with heard voice notes,
         * transcript fixes, settled answer turns, late transcripts and the older pages
         * [loadOlder] asks for.
         */
        override fun messages(threadId: String): Flow<Remote<List<Message>>> = channelFlow {
            // Loading goes out before any network call.
            send(Remote.Loading)
            // Holds all message state for this stream, with one entry per message id. Every
            // writer, including the launched collectors, touches it only under lock.
            val byId = LinkedHashMap<String, Message>()
            val lock = Mutex()
            // The seq before which older history is loaded. It is set from the first page's cursor
            // and read by the older-page collector under the same lock.
            val beforeCursor = Ref.ObjectRef<Long?>()
            // Conflated, so any number of newer pages that arrive between two reads collapse into
            // one pending signal for answerTurnUpdates.
            val newerMessages = Channel<Unit>(Channel.CONFLATED)
            // Copies the map under the lock, sorted by seq, so published lists are in order even
            // when entries arrived out of order.
            suspend fun snapshot(): List<Message> = lock.withLock { byId.values.sortedBy { it.seq } }
            // These collectors are children of this channelFlow and end together with it.
            launch { collectHeardUpdates(this@LiveAskRepository, threadId, lock, byId) }
            launch { collectCorrectionUpdates(this@LiveAskRepository, lock, byId) }
            launch {
                olderRequests.collect(
                    OlderUpdatesCollector(
                        threadId, lock, this@LiveTikramBackend, this@channelFlow, beforeCursor, byId,
                        this@LiveAskRepository, { snapshot() },
                        { LiveAskMessagesPublisher.publish(this@channelFlow, lock, byId) },
                    ),
                )
            }
            // Called directly rather than through launch. It receives this producer scope and the
            // newerMessages signal.
            answerTurnUpdates(lock, this@LiveTikramBackend, byId, this, newerMessages)
            launch { transcriptUpdates(lock, this@LiveTikramBackend, byId, this@channelFlow) }
            // Null until the first page succeeds; from then on it holds the seq that the next long
            // poll reads after.
            var afterSeq: Long? = null
            // Counts consecutive failures. It is reset after any successful page and sizes the
            // back-off.
            var failures = 0
            while (isActive) {
                // Wall-clock start of this read, used only to spot an empty answer that came back
                // in under a second.
                val startedAtMs = System.currentTimeMillis()
                // On success the page is returned and the cursors move on. On failure the cursors
                // keep their values, so a retried read asks for the same position again.
                val page = try {
                    val after = afterSeq
                    // The first page is read at once; later ones wait up to 25 s for news.
                    val received = if (after == null) service.messages(threadId, null, 0, HISTORY_LIMIT)
                    else service.messages(threadId, after, 25, HISTORY_LIMIT)
                    if (after == null) {
                        val older = historyBeforeSeq(received)
                        lock.withLock { beforeCursor.element = older }
                        // On the first page nextCursor is the older-history cursor, so the forward
                        // position comes from the page itself. Items up to seq 80 give 80, no
                        // items with lastSeq 12 give 12, and neither gives 0.
                        afterSeq = received.items.maxOfOrNull { it.seq } ?: received.lastSeq ?: 0L
                    } else {
                        // Later pages follow the cursor rules of nextMessageAfterSeq. A cursor
                        // that does not advance throws and ends the stream below.
                        afterSeq = nextMessageAfterSeq(after, received)
                    }
                    received
                } catch (cancelled: CancellationException) {
                    // Rethrown before the generic catch, so cancelling the collector is never
                    // reported as a failure or retried.
                    throw cancelled
                } catch (caught: Exception) {
                    // The failure carries the messages loaded so far, or null when nothing has
                    // loaded yet.
                    send(Remote.Failed(caught, snapshot().ifEmpty { null }))
                    // A cursor error is never retried; other retryable errors back off longer as
                    // failures accumulate.
                    if (caught is InvalidMessageCursorException || !Polling.retryable(caught)) {
                        // channelFlow completes only after its children, so they end here.
                        coroutineContext.cancelChildren()
                        return@channelFlow
                    }
                    // For example, the third retryable failure in a row waits Polling.backoffMs(3)
                    // and then reads the same afterSeq again.
                    failures++
                    delay(Polling.backoffMs(failures))
                    continue
                }
                failures = 0
                // Merges the page under the lock and records whether the map was empty beforehand.
                // Each message first gets any remembered transcript fix and is then merged with
                // its stored copy through keepingTranscript.
                val first = lock.withLock {
                    val wasEmpty = byId.isEmpty()
                    page.items.forEach { message ->
                        val fixed = message.applyingTranscriptFix()
                        byId[fixed.id] = byId[fixed.id]?.keepingTranscript(fixed) ?: fixed
                    }
                    wasEmpty
                }
                // Empty pages are published only while nothing has been shown yet.
                if (page.items.isNotEmpty() || first) LiveAskMessagesPublisher.publish(this, lock, byId)
                // Only pages that contain items wake answerTurnUpdates. trySend on a conflated
                // channel does not suspend.
                if (page.items.isNotEmpty()) newerMessages.trySend(Unit)
                // An empty answer that came back at once waits a second before the next read.
                if (page.items.isEmpty() && System.currentTimeMillis() - startedAtMs < 1_000L) delay(1_000L)
            }
        }

        /**
         * The kind is mediaKind only for a media-only message. For example, blank text with media
         * ids ["m1"] and mediaKind "image" sends kind image with null text, while any non-blank
         * text sends kind text. An empty media list is sent as null.
         */
        override suspend fun sendText(
            threadId: String,
            text: String,
            mediaIds: List<String>,
            mediaKind: String,
            clientMessageId: String,
            request: AskRequest?,
        ): MessageAccepted = service.sendMessage(
            threadId,
            MessageIn(
                clientMessageId = clientMessageId,
                kind = if (text.isBlank() && mediaIds.isNotEmpty()) mediaKind else "text",
                text = text.takeIf { it.isNotBlank() },
                mediaIds = mediaIds.takeIf { it.isNotEmpty() },
                request = request,
            ),
        )

        /**
         * Always sent as kind text and linked to the question card through answerQuestionId; this
         * send makes no ask-context check.
         */
        override suspend fun sendQuestionText(
            threadId: String,
            questionAskId: String,
            text: String,
            clientMessageId: String,
            request: AskRequest?,
        ): MessageAccepted = service.sendMessage(
            threadId,
            MessageIn(
                clientMessageId = clientMessageId,
                kind = "text",
                text = text,
                answerQuestionId = questionAskId,
                request = request,
            ),
        )

        override suspend fun sendDescribeMessage(
            threadId: String,
            message: MessageIn,
        ): MessageAccepted {
            // Context check before the POST: a send started after a context
            // switch never leaves.
            requireAskContext()
            // The POST is not retried here. If the context check after it fails, the server has
            // already accepted the message, but the caller receives an exception instead of the
            // result.
            val accepted = service.sendMessage(threadId, message)
            // Context check after the POST: a send accepted under the old
            // context is not handed on under the new one.
            requireAskContext()
            // Only voice sends feed heardNotes, and open streams for this thread pick the note up
            // through collectHeardUpdates.
            if (message.kind == "voice") accepted.message?.let { heardNote ->
                heardNotes.tryEmit(threadId to heardNote)
            }
            return accepted
        }

        override suspend fun submitDescribe(
            threadId: String,
            clientMessageId: String,
        ): MessageAccepted {
            // Same pre-POST check as sendDescribeMessage.
            requireAskContext()
            val accepted = service.sendMessage(
                threadId,
                MessageIn(clientMessageId = clientMessageId, kind = "submit"),
            )
            // Same post-POST check as sendDescribeMessage.
            requireAskContext()
            return accepted
        }

        /**
         * Card answers skip the ask-context checks that the describe sends make.
         */
        override suspend fun answerCard(
            threadId: String,
            answer: CardAnswer,
            clientMessageId: String,
        ): MessageAccepted = service.sendMessage(
            threadId,
            MessageIn(
                clientMessageId = clientMessageId,
                kind = "card_answer",
                cardAnswer = answer,
            ),
        )

        /**
         * continueTurnId names the failed turn to resume, and kind is passed through unchanged.
         */
        override suspend fun continueAnswer(
            threadId: String,
            clientMessageId: String,
            kind: String,
            failedTurnId: String,
        ): MessageAccepted {
            // Same pre-POST check as sendDescribeMessage.
            requireAskContext()
            val accepted = service.sendMessage(
                threadId,
                MessageIn(
                    clientMessageId = clientMessageId,
                    kind = kind,
                    continueTurnId = failedTurnId,
                ),
            )
            // Same post-POST check as sendDescribeMessage.
            requireAskContext()
            return accepted
        }

        /**
         * Photo and video share upload and differ only in the kind they send.
         */
        override suspend fun uploadPhoto(bytes: ByteArray, mime: String, purpose: String, homeId: String?): Media =
            upload(bytes, mime, "image", purpose, homeId)

        override suspend fun uploadVideo(bytes: ByteArray, mime: String, purpose: String, homeId: String?): Media =
            upload(bytes, mime, "video", purpose, homeId)

        // Hashes the bytes, reserves an upload slot, PUTs the bytes if the slot has a URL,
        // then completes the upload; the ask context is re-checked after every step.
        private suspend fun upload(
            bytes: ByteArray,
            mime: String,
            kind: String,
            purpose: String,
            homeId: String?,
        ): Media {
            requireAskContext()
            // Hashing runs on Dispatchers.Default, and the same digest is sent when the slot is
            // reserved and again when the upload is completed.
            val hash = withContext(Dispatchers.Default) { sha256Hex(bytes) }
            requireAskContext()
            // Each call makes a fresh clientMediaId, so a retry reserves a new slot.
            val slot = service.startUpload(
                MediaUploadIn(
                    clientMediaId = newId(),
                    kind = kind,
                    mime = mime,
                    bytes = bytes.size.toLong(),
                    sha256 = hash,
                    purpose = purpose,
                    homeId = homeId,
                ),
            )
            requireAskContext()
            // Without an uploadUrl no PUT is made, and the upload goes straight to completion.
            slot.uploadUrl?.let { client.putBytes(it, bytes, mime, slot.uploadHeaders) }
            requireAskContext()
            return service.completeUpload(slot.mediaId, MediaCompleteIn(sha256 = hash))
                .also { requireAskContext() }
        }

        override suspend fun uploadAudio(
            bytes: ByteArray,
            mime: String,
            clientMediaId: String,
            capturedAt: String?
        ): Media {
            requireAskContext()
            // The generation is read from the published state before any suspension. Every later
            // generation check compares against this value, so a sign-out during the upload makes
            // the next check throw AuthIdentityChangedException.
            val generation = sessionRepo.state.value.authGeneration
            val sha = withContext(Dispatchers.Default) { sha256Hex(bytes) }
            requireAskContext()
            uploadAudioRequireGeneration(
                backend = this@LiveTikramBackend,
                generation = generation
            )
            // The body that VoiceNotes builds is copied with the caller's mime, which replaces
            // whatever mime uploadIn set.
            val plan = service.startUpload(
                VoiceNotes.uploadIn(
                    clientMediaId = clientMediaId,
                    bytes = bytes.size.toLong(),
                    sha256 = sha,
                    capturedAt = capturedAt
                ).copy(mime = mime)
            )
            requireAskContext()
            uploadAudioRequireGeneration(
                backend = this@LiveTikramBackend,
                generation = generation
            )
            // The generation is checked again after the PUT only when a PUT was actually made.
            plan.uploadUrl?.let { url ->
                client.putBytes(url, bytes, mime, plan.uploadHeaders)
                requireAskContext()
                uploadAudioRequireGeneration(
                    backend = this@LiveTikramBackend,
                    generation = generation
                )
            }
            return service.completeUpload(plan.mediaId, MediaCompleteIn(sha256 = sha)).also {
                requireAskContext()
            }
        }

        // The upload belongs to the auth generation it began in; a sign-out or account switch
        // since then stops it.
        private fun uploadAudioRequireGeneration(backend: LiveTikramBackend, generation: Long) {
            if (!backend.sessionRepo.matchesGeneration(generation)) throw AuthIdentityChangedException()
        }

        /**
         * Returns the same instance when the transcript already equals the remembered fix, so
         * unchanged messages are not copied.
         */
        internal fun Message.applyingTranscriptFix(): Message {
            val fix = latestFixes[id] ?: return this
            return if (transcript == fix) this else copy(transcript = fix)
        }

        override suspend fun sendVoice(
            threadId: String,
            mediaId: String,
            transcript: String,
            clientMessageId: String,
            request: AskRequest?,
        ): MessageAccepted {
            // Check the ask context before sending and again before the response is used, so a
            // change of account during the call is not seeded with this response.
            requireAskContext()
            // The send carries the turn request.
            val built = VoiceNotes.messageIn(clientMessageId, mediaId, transcript).copy(request = request)
            val accepted = service.sendMessage(
                threadId,
                built,
            )
            requireAskContext()
            // Emit the accepted voice message for this thread.
            accepted.message?.let { heardNotes.tryEmit(threadId to it) }
            return accepted
        }

        // A voice note answering a question card; the question ask id ties the answer to that card,
        // and `request` carries the turn request.
        override suspend fun sendQuestionVoice(
            threadId: String,
            questionAskId: String,
            mediaId: String,
            transcript: String,
            clientMessageId: String,
            request: AskRequest?,
        ): MessageAccepted {
            // Same ask context check as sendVoice, before and after the send.
            requireAskContext()
            val built = VoiceNotes
                .messageIn(clientMessageId, mediaId, transcript, questionAskId = questionAskId)
                .copy(request = request)
            val accepted = service.sendMessage(
                threadId,
                built,
            )
            requireAskContext()
            accepted.message?.let { heardNotes.tryEmit(threadId to it) }
            return accepted
        }

        /**
         * The server call must succeed before anything is remembered, so a failed fix leaves local
         * state unchanged.
         */
        override suspend fun fixTranscript(messageId: String, correctedText: String): Transcript {
            val fixed = service.fixTranscript(messageId, correctedText)
            // Remember the accepted correction so any later copy of this message is healed, then
            // broadcast the message id so listeners re-apply it.
            val accepted = fixed.copy()
            // A later fix for the same id overwrites the earlier one.
            latestFixes[messageId] = accepted
            transcriptFixes.tryEmit(messageId)
            return accepted
        }

        override suspend fun mediaBytes(mediaId: String): ByteArray {
            // No download URL means the media isn't ready; fail with a not_ready error instead of
            // fetching a blank URL.
            val media = service.media(mediaId)
            val ready = media.downloadUrl
                ?: throw TikramApiException("not_ready", 409, "No download for media $mediaId (${media.status})")
            return client.getBytes(ready)
        }

        // Poll once a second while the server is still composing the turn, for at most 15 seconds,
        // then return whatever state the turn is in.
        override suspend fun awaitTurn(turnId: String): ConciergeTurn {
            // For example, a turn that keeps thinking is fetched once at the start and then once
            // per second. That makes 16 fetches in all, and the turn is returned still thinking
            // after 15 s of delays.
            var turn = service.conciergeTurn(turnId)
            var waited = 0L
            while (turn.thinking && waited < 15_000L) {
                delay(1_000L)
                waited += 1_000L
                turn = service.conciergeTurn(turnId)
            }
            return turn
        }

        // A single fetch of the turn.
        override suspend fun turnStatus(turnId: String): ConciergeTurn = service.conciergeTurn(turnId)

        override suspend fun questionAsk(id: String): QuestionAsk = service.questionAsk(id)

        // Posts the chosen `choice` for the safety event.
        override suspend fun ackSafety(safetyEventId: String, choice: String): SafetyEvent =
            service.ackSafety(safetyEventId, SafetyAckIn(choice))

        override suspend fun jobSpec(id: String): JobSpec = service.jobSpec(id)

        override suspend fun saveJobPreferences(specId: String, style: StylePreferences): StylePreferences =
            service.saveJobPreferences(specId, style)

        override suspend fun saveJobLocation(
            specId: String,
            expectedVersion: Int,
            homeId: String,
            roomId: String?,
            clientRequestId: String,
        ): JobLocationResult {
            // The result pairs the selection that was sent with the server's reply.
            val selection = JobLocationSelection(homeId, roomId, clientRequestId, expectedVersion)
            val saved = service.saveJobLocation(specId, selection)
            return JobLocationResult(selection, saved)
        }

        override suspend fun media(id: String): Media = service.media(id)

        override suspend fun priceCards(jobSpecId: String): List<PriceCard> =
            service.priceCards(jobSpecId)

        // The household is not sent on the GET; the reply is scoped to it locally.
        override suspend fun homeHistory(
            specId: String,
            householdId: String,
            category: String,
            leaf: String,
        ): HomeHistoryLook {
            val reply = service.homeHistory(specId, category, leaf)
            return HomeHistory.scoped(reply, householdId)
        }

        override suspend fun decideHomeHistory(
            specId: String, householdId: String, yes: Boolean, damageNote: String?,
        ): HomeHistoryLook {
            // The decision, approval and revisit posts differ only in the body that HomeHistory
            // builds. Each reply is scoped to householdId the same way as the read.
            val reply = service.postHomeHistory(specId,
                HomeHistory.decisionBody(householdId, yes, damageNote))
            return HomeHistory.scoped(reply, householdId)
        }

        override suspend fun approveHomeHistory(
            specId: String, householdId: String, add: Boolean, text: String,
        ): HomeHistoryLook {
            val reply = service.postHomeHistory(specId,
                HomeHistory.approvalBody(householdId, add, text))
            return HomeHistory.scoped(reply, householdId)
        }

        override suspend fun revisitHomeHistory(
            specId: String, householdId: String, revisit: Boolean,
        ): HomeHistoryLook {
            val reply = service.postHomeHistory(specId,
                HomeHistory.revisitBody(householdId, revisit))
            return HomeHistory.scoped(reply, householdId)
        }
    }

    // Read-only ops lists and a case-contact lookup, passed straight to the service.
    private inner class LiveOpsRepository : OpsRepository {
        override suspend fun safetyReports(): List<OpsSafetyReport> = service.opsSafetyReports()

        override suspend fun concerns(): List<OpsConcern> = service.opsConcerns()

        override suspend fun frozenPayouts(): List<OpsFrozenPayout> = service.opsFrozenPayouts()

        override suspend fun concernContact(concernId: String): OpsCaseContact = service.opsConcernContact(concernId)
    }

    // Holds the user's contexts and the active one, persisted in LocalStore under contexts_cmf and
    // active_context. selectionEpoch rises on every change of the active key or its headers, and
    // request snapshots compare against it. Any write that changes the active context must
    // therefore go through update or switchTo under selectionLock.
    inner class LiveContextRepository : ContextRepository {
        private val selectionLock = Any()

        /**
         * Guarded by selectionLock. setSelectionEpoch mirrors it into selectionChangesMutable so
         * that flows can observe it.
         */
        private var selectionEpoch = 0L

        private val selectionChangesMutable = MutableStateFlow(0L)

        /**
         * Starts from the list that update persisted, or from an empty list when nothing is stored
         * or the stored value fails to decode.
         */
        private val list = MutableStateFlow(loadCached())

        /**
         * pick resolves the stored active key, so after a restart the previous selection comes
         * back if it is still in the list.
         */
        private val current = MutableStateFlow(pick(list.value, local.get("active_context")))

        override val contexts: StateFlow<List<UserContext>> = list.asStateFlow()

        override val active: StateFlow<UserContext?> = current.asStateFlow()

        override val selectionChanges: StateFlow<Long> = selectionChangesMutable.asStateFlow()

        /**
         * The message channel's commitGate runs its commit through this, so that commit cannot
         * interleave with update or switchTo.
         */
        fun <T> withSelectionLock(action: () -> T): T = synchronized(selectionLock) { action() }

        /**
         * Callers hold selectionLock. Writing both values together keeps selectionVersion and
         * selectionChanges in step.
         */
        private fun setSelectionEpoch(value: Long) {
            selectionEpoch = value
            selectionChangesMutable.value = value
        }

        override val selectionVersion: Long
            get() = synchronized(selectionLock) { selectionEpoch }

        /**
         * Any decode or schema failure yields an empty list instead of failing construction.
         */
        private fun loadCached(): List<UserContext> {
            return try {
                local.get("contexts_cmf")?.let { stored ->
                    CmfCodec.decodeList(Hex.decode(stored)).objects().map { UserContext.fromCmf(it) }
                } ?: emptyList()
            } catch (_: Exception) { emptyList() }
        }

        /**
         * Order of preference: the context with the given key, then the default context, then the
         * first one; null only for an empty list. For example, key "B" with options [A (default),
         * C] picks A.
         */
        private fun pick(options: List<UserContext>, key: String?): UserContext? =
            options.find { it.key == key } ?: options.find { it.isDefault } ?: options.firstOrNull()

        /**
         * Replaces the list, persists it (null for an empty list) and resolves the active context
         * again, all under selectionLock.
         */
        fun update(newList: List<UserContext>) {
            synchronized(selectionLock) {
                list.value = newList
                local.put("contexts_cmf", when {
                    newList.isEmpty() -> null
                    else -> Hex.encode(CmfCodec.encode(CmfList(newList.map { it.toCmf() })))
                })
                // Re-resolve the active key against the new list; the epoch only
                // moves when the selected key or its headers change.
                val resolved: UserContext? = pick(newList, current.value?.key ?: local.get("active_context"))
                // For example, if "A" is active and the new list lacks it but has a default "B",
                // resolved is B. The key changed, so the epoch rises by one and the caches are
                // cleared. An empty list resolves to null, which also counts as a change when a
                // context was active.
                val changedSelection = resolved?.key != current.value?.key
                val changedHeaders = resolved?.headers() != current.value?.headers()
                if (changedSelection) {
                    setSelectionEpoch(selectionEpoch + 1)
                    clearReadCaches()
                } else if (changedHeaders) {
                    // Same key, but its request headers changed.
                    setSelectionEpoch(selectionEpoch + 1)
                    clearReadCaches()
                }
                // The resolved object is stored even when neither key nor headers changed, so
                // fields outside the headers still pick up the new values without moving the
                // epoch.
                current.value = resolved
                local.put("active_context", resolved?.key)
            }
        }

        /**
         * Key, headers and epoch are read together under the lock, so a snapshot never mixes two
         * selections.
         */
        fun requestSnapshot(): ContextRequestSnapshot {
            return synchronized(selectionLock) {
                val context = current.value
                ContextRequestSnapshot(
                    key = context?.key,
                    headers = context?.headers().orEmpty(),
                    selectionEpoch = selectionEpoch,
                )
            }
        }

        /**
         * Headers are not compared, because every header change also moves the epoch. For example,
         * a snapshot with epoch 3 and key A stops matching once switchTo raises the epoch to 4,
         * and it still fails after switching back to A, because the epoch is then 5.
         */
        fun matchesRequestSnapshot(snapshot: ContextRequestSnapshot): Boolean {
            return synchronized(selectionLock) {
                selectionEpoch == snapshot.selectionEpoch &&
                    current.value?.key == snapshot.key
            }
        }

        /**
         * Refreshing goes through refreshMe, which calls update with the server's contexts. The
         * list returned is the one in place after that update.
         */
        override suspend fun refresh(): List<UserContext> {
            sessionRepo.refreshMe()
            return list.value
        }

        /**
         * update keeps the current key if it is still present, so adding a context changes the
         * active one only when nothing was selected before.
         */
        fun remember(context: UserContext) {
            // Adds a context whose key is not in the list yet.
            if (list.value.none { it.key == context.key }) update(list.value + context)
        }

        /**
         * Does nothing when the same context with the same headers is already active. Otherwise
         * the epoch rises, the caches are cleared, and the new choice becomes active and is
         * persisted.
         */
        override fun switchTo(context: UserContext) {
            synchronized(selectionLock) {
                if (current.value == context &&
                    current.value?.headers() == context.headers()) return
                setSelectionEpoch(selectionEpoch + 1)
                clearReadCaches()
                current.value = context
                local.put("active_context", context.key)
            }
        }

        /**
         * The patch runs under the verified identity captured first. meUpdated throws if that
         * identity changed while the patch was in flight, and it applies the returned contexts
         * only if the identity held.
         */
        override suspend fun makeDefault(context: UserContext): Me {
            val (generation, ownerKey) = sessionRepo.currentVerifiedIdentity()
            val me = client.withAuthGeneration(generation) { service.patchMe(MePatchIn(defaultContext = context.ref)) }
            sessionRepo.meUpdated(me, generation, ownerKey)
            return me
        }

        /**
         * Returns the list after meUpdated has applied the server's contexts for the assumed
         * persona.
         */
        override suspend fun assumePersona(persona: String): List<UserContext> {
            val (generation, ownerKey) = sessionRepo.currentVerifiedIdentity()
            val me = client.withAuthGeneration(generation) { service.assumePersona(persona) }
            sessionRepo.meUpdated(me, generation, ownerKey)
            return list.value
        }
    }

    // --------------------------------------------------------------- home

    private inner class LiveHomeRepository : HomeRepository {
        /**
         * Order of lookup: the household of an active customer context, then the first household
         * of the cached profile, then the first household from a fresh service.me(). Returns null
         * when the user has no household.
         */
        private suspend fun customerHouseholdId(): String? {
            val active = contextRepo.active.value
            if (active != null && active.kind == "customer" && active.householdId != null) {
                return active.householdId
            }
            // Fall back to the cached profile, then to a fresh one from the service.
            sessionRepo.state.value.me?.households?.firstOrNull()?.let { return it.id }
            return service.me().households.firstOrNull()?.id
        }

        /**
         * A missing household id becomes a 404 not_found error before any household request is
         * made.
         */
        override suspend fun household(): Household =
            customerHouseholdId()?.let { service.household(it) }
                ?: throw TikramApiException("not_found", 404, "No household")

        override suspend fun preferences(): StylePreferences =
            service.householdPreferences(
                customerHouseholdId() ?: throw TikramApiException("not_found", 404, "No household"),
            )

        override suspend fun savePreferences(style: StylePreferences): StylePreferences =
            service.saveHouseholdPreferences(
                customerHouseholdId() ?: throw TikramApiException("not_found", 404, "No household"),
                style,
            )

        /**
         * With no household the answer is Ask, and no request is made.
         */
        override suspend fun historyUse(): HomeHistoryUse {
            val id = customerHouseholdId() ?: return HomeHistoryUse.Ask
            // A 404 from the service falls back to Ask.
            return try {
                service.historyUse(id)
            } catch (e: TikramApiException) {
                if (e.status == 404) HomeHistoryUse.Ask else throw e
            }
        }

        override suspend fun saveHistoryUse(use: HomeHistoryUse): HomeHistoryUse =
            service.saveHistoryUse(
                customerHouseholdId() ?: throw TikramApiException("not_found", 404, "No household"),
                use,
            )

        override suspend fun households(): List<HouseholdSummary> = service.households()

        /**
         * If the refreshed list has no customer context for the new household, the active context
         * stays as it was.
         */
        override suspend fun createHousehold(name: String): Household {
            val household = service.createHousehold(name)
            // Refresh the user's contexts, then switch to the new household's customer context.
            sessionRepo.refreshMe()
            val newContext = contextRepo.contexts.value.firstOrNull {
                it.kind == "customer" && it.householdId == household.id
            }
            if (newContext != null) contextRepo.switchTo(newContext)
            return household
        }

        override suspend fun createHome(body: HomeCreateIn, householdId: String?): Home =
            service.createHome(body, householdId)

        override suspend fun updateHome(id: String, body: HomePatchIn, householdId: String?): Home =
            service.updateHome(id, body, householdId)

        override suspend fun deleteHome(id: String, householdId: String?) = service.deleteHome(id, householdId)

        override suspend fun rooms(homeId: String): List<HomeRoom> = service.rooms(homeId)

        override suspend fun addRoom(homeId: String, kind: String, label: String): HomeRoom =
            service.addRoom(homeId, kind, label)

        override suspend fun homeMembers(homeId: String): List<HouseholdMember> =
            service.homeMembers(homeId)

        override suspend fun inviteHomeMember(homeId: String, body: HomeMemberIn): HouseholdMember =
            service.inviteHomeMember(homeId, body)

        override suspend fun patchHomeMember(
            homeId: String,
            memberId: String,
            body: HomeMemberPatch,
        ): HouseholdMember = service.patchHomeMember(homeId, memberId, body)

        override suspend fun removeHomeMember(homeId: String, memberId: String) =
            service.removeHomeMember(homeId, memberId)

        override suspend fun inviteMember(householdId: String, body: InviteBody): HouseholdInvitation =
            service.inviteMember(householdId, body)

        override suspend fun invitations(householdId: String): List<HouseholdInvitation> =
            service.householdInvitations(householdId)

        override suspend fun cancelInvitation(householdId: String, code: String) =
            service.cancelInvitation(householdId, code)

        override suspend fun invitation(code: String): HouseholdInvitation =
            service.householdInvitation(code)

        override suspend fun acceptInvitation(code: String): HouseholdMember =
            service.acceptInvitation(code)

        override suspend fun declineInvitation(code: String): HouseholdInvitation =
            service.declineInvitation(code)

        override suspend fun patchMember(householdId: String, memberId: String, body: MemberPatch): HouseholdMember =
            service.patchMember(householdId, memberId, body)

        override suspend fun removeMember(householdId: String, memberId: String) =
            service.removeMember(householdId, memberId)

        override suspend fun categories(): List<Category> = service.categories()

        /**
         * Both job lists poll every 15 s and pass on the page's own changed flag.
         */
        override fun activeJobs(): Flow<Remote<List<Job>>> =
            Polling.poll(15_000L) {
                val page = service.jobs("active")
                Fetched(page.value.items, page.changed)
            }

        override fun pastJobs(): Flow<Remote<List<Job>>> =
            Polling.poll(15_000L) {
                val page = service.jobs("past")
                Fetched(page.value.items, page.changed)
            }

        // One-shot read of past jobs, without polling.
        override suspend fun pastJobsOnce(): List<Job> = service.jobs("past").value.items
    }

    private inner class LiveJobRepository : JobRepository {
        /**
         * The job, its tracking and its change orders each poll every 5 s for as long as they are
         * collected.
         */
        override fun job(id: String): Flow<Remote<Job>> =
            Polling.poll(5_000L) { service.job(id) }

        /**
         * A single fetch; the polled wrapper is unwrapped to its value.
         */
        override suspend fun jobNow(id: String): Job = service.job(id).value

        override suspend fun cancellationQuote(jobId: String): CancellationQuote =
            service.cancellationQuote(jobId)

        override suspend fun cancelJob(jobId: String, body: CancelJobIn): Job =
            service.cancelJob(jobId, body)

        override suspend fun timeline(id: String): List<TimelineEntry> = service.timeline(id)

        override fun tracking(jobId: String): Flow<Remote<Tracking>> =
            Polling.poll(5_000L) { service.tracking(jobId) }

        /**
         * A new clientEventId is made on every call, so calling again sends a different id.
         */
        override suspend fun verifyArrival(jobId: String, itsHim: Boolean): ArrivalVerification =
            service.arrival(
                jobId,
                ArrivalIn(
                    clientEventId = newId(),
                    result = if (itsHim) "its_him" else "not_him",
                ),
            )

        override suspend fun anotherPro(jobId: String): InviteRound =
            service.anotherPro(jobId, newId())

        override fun changeOrders(jobId: String): Flow<Remote<List<ChangeOrder>>> =
            Polling.poll(5_000L) { service.changeOrders(jobId) }

        /**
         * The version and the amount of the change order being decided go with the decision, and
         * each call makes a new clientDecisionId.
         */
        override suspend fun approveChangeOrder(changeOrder: ChangeOrder): ChangeOrder =
            service.approveChangeOrder(
                changeOrder.id,
                ChangeOrderDecisionIn(
                    clientDecisionId = newId(),
                    version = changeOrder.version,
                    amountBaisa = changeOrder.amountBaisa,
                ),
            )

        override suspend fun declineChangeOrder(changeOrder: ChangeOrder, reason: String?): ChangeOrder =
            service.declineChangeOrder(
                changeOrder.id,
                ChangeOrderDecisionIn(
                    clientDecisionId = newId(),
                    version = changeOrder.version,
                    amountBaisa = changeOrder.amountBaisa,
                    reason = reason,
                ),
            )

        override suspend fun amountDue(jobId: String): AmountDue = service.amountDue(jobId)

        override suspend fun completion(jobId: String): CompletionReport =
            service.completion(jobId)

        override suspend fun confirmWorks(jobId: String): Job =
            service.confirm(jobId, ConfirmIn("works"))

        override suspend fun answerJob(jobId: String, answer: ConfirmIn): Job =
            service.confirm(jobId, answer)

        override suspend fun acceptReturn(jobId: String): Job =
            service.acceptReturn(jobId)

        override suspend fun chooseJobDoneResolution(jobId: String, choice: String): Job =
            service.chooseJobDoneResolution(jobId, choice)

        /**
         * true maps to "approve" and false to "decline", the same strings as the
         * ApprovalDecisionIn constants.
         */
        override suspend fun decideApproval(jobId: String, approve: Boolean): Job =
            service.decideApproval(
                jobId,
                ApprovalDecisionIn(if (approve) "approve" else "decline"),
            )

        /**
         * Polls every 10 s and stops once the intent reports finished.
         */
        override fun paymentIntent(id: String): Flow<Remote<PaymentIntent>> =
            Polling.poll(10_000L, isFinished = { it.finished }) {
                service.paymentIntent(id)
            }

        /**
         * Sends two ratings. The technician is rated on a five-star scale with tags, and an empty
         * tag list is sent as null. The result is rated as thumbs: 1 for up, 0 for down.
         */
        override suspend fun rate(
            jobId: String,
            technicianStars: Int,
            resultThumbsUp: Boolean,
            tags: List<String>,
            privateNote: String?,
            publicReview: String?,
        ): List<Rating> = service.rate(
            jobId,
            RatingsIn(
                ratings = listOf(
                    RatingIn(
                        target = "technician",
                        score = technicianStars,
                        scale = "stars5",
                        tags = tags.ifEmpty { null },
                    ),
                    RatingIn(
                        target = "result",
                        score = if (resultThumbsUp) 1 else 0,
                        scale = "thumbs",
                    ),
                ),
                privateNote = privateNote,
                text = publicReview,
            ),
        )

        override suspend fun tip(jobId: String, amountBaisa: Long, clientTipId: String): Tip =
            service.tip(jobId, TipIn(clientTipId, amountBaisa))

        override suspend fun reportConcern(body: ConcernIn): ConcernAck =
            service.reportConcern(body)

        override suspend fun notes(jobId: String): List<JobNote> = service.jobNotes(jobId)

        /**
         * Text is trimmed, and a blank result is sent as null, so a media-only note carries no
         * text.
         */
        override suspend fun postNote(
            jobId: String,
            kind: String,
            text: String?,
            mediaId: String?,
            clientMessageId: String,
        ): JobNote = service.postJobNote(
            jobId,
            JobNoteIn(
                clientMessageId = clientMessageId,
                kind = kind,
                text = text?.trim()?.ifBlank { null },
                mediaId = mediaId,
            ),
        )

        /**
         * Unlike the ask uploads, this path makes no ask-context or auth-generation checks between
         * its steps.
         */
        override suspend fun uploadNoteAudio(jobId: String, bytes: ByteArray, mime: String): Media {
            // Hash off the caller's thread; the server checks the digest on completion.
            val sha256 = withContext(Dispatchers.Default) { sha256Hex(bytes) }
            val slot = service.startUpload(
                MediaUploadIn(
                    clientMediaId = newId(),
                    kind = "audio",
                    mime = mime,
                    bytes = bytes.size.toLong(),
                    sha256 = sha256,
                    purpose = "message",
                ),
            )
            slot.uploadUrl?.let { url ->
                client.putBytes(url, bytes, mime, slot.uploadHeaders)
            }
            return service.completeUpload(slot.mediaId, MediaCompleteIn(sha256 = sha256))
        }

        override suspend fun noteAudio(jobId: String, note: JobNote): ByteArray {
            // A note with no downloadUrl fails as not ready without making a network call.
            val url = note.downloadUrl
                ?: throw TikramApiException("not_ready", 409, "No audio for note ${note.id}")
            return client.getBytes(url)
        }
    }

    // Each PIN-reset step maps to one service call, except complete, which needs the device keys
    // and session state held by the session repository.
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

        @Throws(TikramApiException::class)
        override suspend fun complete(reset: PinReset, newPin: String): PinResetGrant =
            sessionRepo.completePinReset(reset, newPin)

        override suspend fun approvals(): List<PinResetApproval> = service.pinResetApprovals()

        override suspend fun decide(id: String, approve: Boolean): PinReset =
            service.decidePinReset(id, PinResetDecisionIn(approve))

        override suspend fun lock(id: String): String = service.lockPinReset(id)

        override suspend fun acknowledge(id: String): PinReset = service.acknowledgePinReset(id)
    }

    inner class LiveMatchingRepository : MatchingRepository {
        /**
         * inviteRoundFlow builds the round flow for each collection, and it receives this backend
         * and the producer scope.
         */
        override fun inviteRound(id: String): Flow<Remote<InviteRound>> = channelFlow {
            inviteRoundFlow(this@LiveTikramBackend, id, this)
        }

        /**
         * clientRequestId also serves as the idempotency key. Without one, a fresh id is made, so
         * each such call uses a different key. An empty windows list is sent as null.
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
            body = InviteRoundIn(
                priceCardId = priceCardId,
                preferredWindows = preferredWindows.takeIf { it.isNotEmpty() },
                homeId = place?.homeId,
                jobPin = place?.pin,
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

        override suspend fun savePaymentMethod(clientMethodId: String, clientToken: String): PaymentMethod =
            service.savePaymentMethod(PaymentMethodIn(clientMethodId, clientToken), clientMethodId)

        /**
         * Both award paths send clientAwardId. acceptAndPay fixes the method to card_on_file with
         * the saved method id, while acceptDirect sends only the given method name.
         */
        override suspend fun acceptAndPay(offerId: String, paymentMethodId: String, window: Window?, clientAwardId: String): Award =
            service.award(offerId, AwardIn(clientAwardId, PaymentChoice("card_on_file", paymentMethodId), window))

        override suspend fun acceptDirect(offerId: String, method: String, window: Window?, clientAwardId: String): Award =
            service.award(offerId, AwardIn(clientAwardId, PaymentChoice(method), window))

        override suspend fun bookKashif(
            jobSpecId: String,
            priceCardId: String,
            paymentMethodId: String,
            window: Window?,
            clientBookingId: String,
        ): Award = service.bookKashif(
            jobSpecId = jobSpecId,
            body = KashifBookingIn(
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

    // Partner-side calls. Merchant creation goes through the session repository, so the profile is
    // refreshed only for the identity that started it. The other calls pass straight to the
    // service.
    inner class LiveProRepository : ProRepository {
        @Throws(AuthIdentityChangedException::class)
        override suspend fun createMerchant(body: MerchantIn, idempotencyKey: String): UserContext =
            sessionRepo.createMerchantForCurrentIdentity { service.createMerchant(body, idempotencyKey) }

        override suspend fun proMe(): ProMe = service.proMe()

        override suspend fun resumeCompany() {
            service.resumeCompany()
        }

        override suspend fun merchantHours(): MerchantHours = service.merchantHours()

        override suspend fun saveMerchantHours(hours: MerchantHours): MerchantHours = service.saveMerchantHours(hours)

        override suspend fun merchantCapabilities(): MerchantCapabilities = service.merchantCapabilities()

        override suspend fun saveMerchantCapabilities(body: MerchantCapabilitiesIn, expectedVersion: Long, idempotencyKey: String): MerchantCapabilities = service.saveMerchantCapabilities(body, expectedVersion, idempotencyKey)

        override suspend fun merchantCoverage(): MerchantCoverage = service.merchantCoverage()

        override suspend fun saveMerchantCoverage(body: MerchantCoverageIn): MerchantCoverage = service.saveMerchantCoverage(body)

        override suspend fun proKnowledge(): ProKnowledge = service.proKnowledge()

        override suspend fun addProKnowledgeNote(body: ProKnowledgeNoteIn): ProKnowledgeNote = service.addProKnowledgeNote(body)

        @Throws(AuthIdentityChangedException::class)
        override suspend fun createMerchant(tradeName: String, kind: String, crNumber: String, idempotencyKey: String): UserContext =
            sessionRepo.createMerchantForCurrentIdentity {
                service.createMerchant(MerchantIn(tradeName = tradeName, kind = kind, crNumber = crNumber), idempotencyKey)
            }

        override suspend fun licenceStatements(): List<LicenceRow> = service.licenceStatements()

        override suspend fun saveLicenceStatements(rows: List<LicenceRow>): List<LicenceRow> = service.saveLicenceStatements(rows)

        override suspend fun defaultOfferNote(): String? = service.defaultOfferNote()

        override suspend fun saveDefaultOfferNote(notes: String?): String? = service.saveDefaultOfferNote(notes)

        override suspend fun voluntaryFee(): Int = service.voluntaryFee()

        override suspend fun saveVoluntaryFee(extraBp: Int): Int = service.saveVoluntaryFee(extraBp)

        override suspend fun directPay(): DirectPaySettings = service.directPay()

        override suspend fun saveDirectPay(settings: DirectPaySettings): DirectPaySettings = service.saveDirectPay(settings)

        /**
         * Polls invitations every 5 s and passes on the page's changed flag.
         */
        override fun invitations(): Flow<Remote<List<LeadView>>> =
            Polling.poll(5_000L) {
                val page = service.invitations()
                Fetched(page.value.items, page.changed)
            }

        // Polling stops once the invitation is finished.
        override fun invitation(id: String): Flow<Remote<LeadView>> =
            Polling.poll(5_000L, { it: LeadView -> it.finished }) { service.invitation(id) }

        override suspend fun rejectInvitation(invitationId: String, body: RejectInvitationIn): RejectedInvitation =
            service.rejectInvitation(invitationId, body)

        /**
         * Fixed-price acceptances build OfferIn directly with kind accept_fixed, while quotes and
         * diagnosis visits use the OfferIn factories. Every variant passes the caller's
         * idempotencyKey through unchanged.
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
                earliestWindow = window,
                validHours = validHours,
                notes = notes,
                guaranteeDays = guaranteeDays,
            ),
            idempotencyKey,
        )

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
            guaranteeDays: Int?, sameVisit: List<OfferLineIn>,
        ): Offer = service.sendOffer(
            invitationId,
            OfferIn.quote(technicianId, window, priceBaisa, notes, guaranteeDays, sameVisit),
            idempotencyKey,
        )

        override suspend fun sendDiagnosisVisit(
            invitationId: String, technicianId: String, window: Window,
            visitFeeBaisa: Long, rule: String, notes: String?, idempotencyKey: String,
            guaranteeDays: Int?,
        ): Offer = service.sendOffer(
            invitationId,
            OfferIn.diagnosisVisit(technicianId, window, visitFeeBaisa, rule, notes, guaranteeDays = guaranteeDays),
            idempotencyKey,
        )

        override suspend fun acceptFixedWithSameVisit(
            invitationId: String, technicianId: String, window: Window,
            validHours: Int, notes: String?, idempotencyKey: String,
            guaranteeDays: Int?, sameVisit: List<OfferLineIn>,
        ): Offer = service.sendOffer(
            invitationId,
            OfferIn(
                kind = "accept_fixed",
                technicianId = technicianId,
                earliestWindow = window,
                validHours = validHours,
                notes = notes,
                guaranteeDays = guaranteeDays,
                lines = sameVisit,
            ),
            idempotencyKey,
        )

        override suspend fun sendDiagnosisVisitWithSameVisit(
            invitationId: String, technicianId: String, window: Window,
            visitFeeBaisa: Long, rule: String, notes: String?, idempotencyKey: String,
            guaranteeDays: Int?, sameVisit: List<OfferLineIn>,
        ): Offer = service.sendOffer(
            invitationId,
            OfferIn.diagnosisVisit(technicianId, window, visitFeeBaisa, rule, notes, guaranteeDays, sameVisit),
            idempotencyKey,
        )

        override suspend fun jobCard(jobId: String): JobCard = service.jobCard(jobId)

        override suspend fun proposeReturn(jobId: String, startAt: String?, endAt: String?): JobCard =
            service.proposeReturn(jobId, startAt, endAt)

        override suspend fun finishReturn(jobId: String): JobCard = service.finishReturn(jobId)

        override suspend fun declineReturn(jobId: String): JobCard = service.declineReturn(jobId)

        override suspend fun assign(jobId: String, technicianId: String): JobCard =
            service.assign(jobId, AssignIn(technicianId = technicianId))

        /**
         * Earnings poll every 10 s, today's summary every 15 s, and a technician's job card every
         * 5 s.
         */
        override fun earnings(month: String?): Flow<Remote<ProEarnings>> =
            Polling.poll(10_000L) { service.earnings(month) }

        override fun today(): Flow<Remote<ProToday>> =
            Polling.poll(15_000L) { service.proToday() }

        override fun techJob(jobId: String): Flow<Remote<JobCard>> =
            Polling.poll(5_000L) { service.jobCardPolled(jobId) }

        /**
         * The caller supplies clientEventId and the time, so a retry with the same values sends
         * the same event.
         */
        override suspend fun postEvent(jobId: String, kind: String, at: String, clientEventId: String): TechnicianEventOut =
            service.postEvent(jobId, TechnicianEventIn(clientEventId, kind, at))

        override suspend fun postLocation(body: LocationPingsIn): LocationAck =
            service.postLocation(body)

        override suspend fun priceBook(jobId: String): List<PriceBookLine> = service.priceBook(jobId)

        override suspend fun uploadEvidence(jobId: String, bytes: ByteArray, mime: String, kind: String): Media {
            val digest = withContext(Dispatchers.Default) { sha256Hex(bytes) }
            // Each call takes its own clientMediaId from newId(), so a retry opens a new upload slot.
            val slot = service.startJobUpload(
                jobId,
                MediaUploadIn(
                    clientMediaId = newId(), kind = kind, mime = mime,
                    bytes = bytes.size.toLong(), sha256 = digest, purpose = "evidence",
                ),
            )
            slot.uploadUrl?.let { client.putBytes(it, bytes, mime, slot.uploadHeaders) }
            // Completion goes to the job-scoped endpoint with the digest computed before the slot
            // was reserved.
            return service.completeJobUpload(jobId, slot.mediaId, MediaCompleteIn(sha256 = digest))
        }

        override suspend fun notes(jobId: String): List<JobNote> = service.proJobNotes(jobId)

        // [clientMessageId] is passed straight through to the server; blank text is sent as null.
        override suspend fun postNote(
            jobId: String,
            kind: String,
            text: String?,
            mediaId: String?,
            clientMessageId: String,
        ): JobNote =
            service.postProJobNote(
                jobId,
                JobNoteIn(
                    clientMessageId = clientMessageId,
                    kind = kind,
                    text = text?.trim()?.takeIf { it.isNotBlank() },
                    mediaId = mediaId,
                ),
            )

        // Upload recorded audio on the message scope, then complete the upload.
        override suspend fun uploadNoteAudio(jobId: String, bytes: ByteArray, mime: String): Media {
            // The same steps as uploadEvidence, with kind audio and purpose message.
            val digest = withContext(Dispatchers.Default) { sha256Hex(bytes) }
            val slot = service.startJobUpload(
                jobId,
                MediaUploadIn(
                    clientMediaId = newId(), kind = "audio", mime = mime,
                    bytes = bytes.size.toLong(), sha256 = digest, purpose = "message",
                ),
            )
            slot.uploadUrl?.let { client.putBytes(it, bytes, mime, slot.uploadHeaders) }
            return service.completeJobUpload(jobId, slot.mediaId, MediaCompleteIn(sha256 = digest))
        }

        /**
         * Fails as not ready without any network call when the note has no downloadUrl.
         */
        override suspend fun noteAudio(jobId: String, note: JobNote): ByteArray =
            note.downloadUrl?.let { client.getBytes(it) }
                ?: throw TikramApiException("not_ready", 409, "No audio for note ${note.id}")

        override suspend fun raiseChangeOrder(jobId: String, body: ChangeOrderIn): ChangeOrder =
            service.raiseChangeOrder(jobId, body)

        override suspend fun attachEvidence(jobId: String, body: EvidenceIn): List<Evidence> =
            service.attachEvidence(jobId, body)

        override suspend fun submitCompletion(jobId: String, body: CompletionIn): CompletionReport =
            service.submitCompletion(jobId, body)

        override suspend fun finishDiagnosisVisit(jobId: String, outcome: String, clientEventId: String): Job =
            service.finishDiagnosisVisit(jobId, outcome, clientEventId)
    }

    // Binds a user id to the auth generation in which verifyOtp accepted it. installUserCurrent
    // accepts it only while that generation is current and no verified user id is set.
    private data class InstallEpoch(
        val generation: Long,
        val userId: String,
    )

    // ── session ─────────────────────────────────────────────────────────

    private inner class LiveSessionRepository : SessionRepository {
        /**
         * Guards authGeneration, installEpoch, verifiedUserId, the token store and the session
         * keys in LocalStore. Each check on these values is made together with the write that
         * depends on it, inside one hold of this lock.
         */
        private val authLock = Any()

        /**
         * Raised by invalidateAuth and verifyOtp, and any request or commit tagged with an older
         * value is refused. It is volatile so that the isCurrent lambda of the message sign-out
         * can read it without the lock.
         */
        @Volatile private var authGeneration = 0L

        /**
         * Set by verifyOtp before the user is verified. It is cleared once refreshMe verifies a
         * user, on sign-out, and when a new OTP verification starts.
         */
        private var installEpoch: InstallEpoch? = null

        /**
         * Set only from a /me response, in refreshMe and createMerchantForCurrentIdentity. Once
         * set, it takes precedence over the install epoch.
         */
        @Volatile private var verifiedUserId: String? = null

        /**
         * Inline, so action may use labelled returns, and synchronized releases the lock on every
         * exit, including exceptions. The monitor is reentrant, so a caller that already holds it
         * can call invalidateAuth.
         */
        inline fun <T> withAuthLock(action: () -> T): T = synchronized(authLock) { action() }

        /**
         * Exposes the message channel's account-switch state when a channel exists, and the
         * interface default otherwise.
         */
        override val accountSwitchState: StateFlow<AccountSwitchState>
            get() = messages?.accountSwitchState ?: super.accountSwitchState

        /**
         * Rebuilds the state from storage at startup. Signed in means an access token is stored,
         * and hasPin and deviceRegistered come from their LocalStore keys. authGeneration is still
         * 0 at this point.
         */
        private fun initialState(): SessionState {
            val token = sessionStore.accessToken
            return SessionState(
                signedIn = token != null,
                userId = local.get("user_id"),
                app = local.get("session_app"),
                next = local.get("session_next"),
                hasPin = local.get("pin_hash") != null,
                deviceRegistered = local.get("device_registered") == "1",
                authGeneration = authGeneration,
            )
        }

        private val mutable = MutableStateFlow(initialState())

        override val state: StateFlow<SessionState> = mutable.asStateFlow()

        fun matchesAuthIdentity(userId: String, generation: Long): Boolean = withAuthLock {
            // Require both the verified identity and token owner to match; an
            // install epoch alone must not accept feedback after token clear/reuse.
            installUserCurrent(userId, generation) && sessionStore.accessToken != null
        }

        /**
         * Returns the install-epoch owner only for a device that has a token but no verified user
         * yet, and only if that epoch was opened in the current generation. Otherwise it returns
         * null.
         */
        override fun preAuthFeedbackOwner(): Pair<String, Long>? = withAuthLock {
            if (verifiedUserId == null && sessionStore.accessToken != null) {
                installEpoch?.takeIf { it.generation == authGeneration }
                    ?.let { it.userId to authGeneration }
            } else {
                null
            }
        }

        /**
         * For example, at generation 7 with verifiedUserId U, the check accepts (U, 7) and refuses
         * (V, 7) even when the install epoch names V. (U, 6) is refused before anything else is
         * looked at.
         */
        private fun installUserCurrent(userId: String, generation: Long): Boolean {
            if (authGeneration != generation) return false
            // A verified signed-in identity is authoritative — the install owner
            // must not override it. Only a device that has never verified a user
            // yet (pre-auth feedback) binds to the current install epoch instead.
            verifiedUserId?.let { return it == userId }
            val epoch = installEpoch
            return epoch?.generation == generation && epoch.userId == userId
        }

        fun requestSnapshot(): AuthRequestSnapshot = withAuthLock {
            AuthRequestSnapshot(
                generation = authGeneration,
                accessToken = sessionStore.accessToken,
                refreshToken = sessionStore.refreshToken,
                // Null for legitimate install-bound pre-auth feedback, non-null
                // after a verified sign-in. Do not treat null as "missing".
                verifiedOwner = verifiedUserId,
            )
        }

        fun matchesGeneration(generation: Long): Boolean = withAuthLock { authGeneration == generation }

        /**
         * Refused when the generation has moved or the refresh token is gone, so a refresh that
         * finishes after a sign-out or a new OTP login cannot store its tokens.
         */
        fun acceptRefreshedForGeneration(generation: Long, tokens: Tokens): Boolean {
            val accepted = withAuthLock {
                if (authGeneration != generation || sessionStore.refreshToken == null) {
                    false
                } else {
                    sessionStore.accessToken = tokens.accessToken
                    sessionStore.refreshToken = tokens.refreshToken
                    true
                }
            }
            return accepted
        }

        /**
         * Signs out only while the given generation is still current, and returns whether it did.
         */
        fun onSignedOutIfGeneration(generation: Long): Boolean = withAuthLock {
            if (authGeneration != generation) false else {
                invalidateAuth()
                true
            }
        }

        /**
         * Null when the identity is stale or no access token is stored. Otherwise it returns the
         * access token together with the refresh token, which may be null.
         */
        fun tokensForIdentity(userId: String, generation: Long): Pair<String, String?>? = withAuthLock {
            if (!installUserCurrent(userId, generation)) return@withAuthLock null
            val access = sessionStore.accessToken ?: return@withAuthLock null
            access to sessionStore.refreshToken
        }

        /**
         * Commits stale-sensitive request results under the same generation lock
         * used by [invalidateAuth]. [action] must not suspend or do network I/O.
         */
        fun commitIfCurrent(userId: String, generation: Long, action: () -> Unit): Boolean = withAuthLock {
            if (!installUserCurrent(userId, generation) || sessionStore.accessToken == null) return@withAuthLock false
            action()
            true
        }

        /**
         * Unlike acceptRefreshedForGeneration, this checks the identity and does not require a
         * stored refresh token.
         */
        fun acceptRefreshedTokens(userId: String, generation: Long, tokens: Tokens): Boolean {
            return withAuthLock {
                if (!installUserCurrent(userId, generation)) return@withAuthLock false
                sessionStore.accessToken = tokens.accessToken
                sessionStore.refreshToken = tokens.refreshToken
                true
            }
        }

        /**
         * The order matters. Under msg the channel is told first. Then the generation rises, so
         * every outstanding snapshot stops matching, and identity, tokens and local session keys
         * are dropped. Finally the state is reset and the contexts are emptied. Returns the new
         * generation.
         */
        private fun invalidateAuth(): Long = withAuthLock {
            // Under msg the message channel is told before local auth state is cleared.
            if (transport == "msg") {
                checkNotNull(messages) { "message channel is required before auth invalidation" }
                    .beforeLocalAuthInvalidation()
            }
            authGeneration += 1L
            verifiedUserId = null
            installEpoch = null
            sessionStore.accessToken = null
            sessionStore.refreshToken = null
            clearLocalSessionData()
            // Device keys are discarded only under REST; under msg the keys and the device id stay
            // with the install.
            if (transport != "msg") {
                try {
                    deviceKeys?.discard()
                } catch (e: Exception) {
                }
            }
            mutable.value = SessionState(
                signedIn = false,
                authGeneration = authGeneration,
            )
            // Runs while the auth lock is held and takes the selection lock inside update, the
            // same order as the message channel's commitGate.
            contextRepo.update(emptyList())
            clearReadCaches()
            authGeneration
        }

        private fun clearLocalSessionData() {
            // Removes identity, PIN material, contexts and any pending replacement reference;
            // install_id is not in this list and survives.
            local.remove(
                "user_id", "session_app", "session_next", "pin_hash", "pin_salt",
                "pin_iterations", "active_context", "contexts_cmf", "pending_device_replacement",
            )
            // Under msg the device id is kept.
            if (transport == "msg") local.remove("device_registered") else local.remove("device_registered", "device_id")
        }

        /**
         * Unconditional sign-out, used by the client's onUnauthorized callback.
         */
        fun onSignedOut() {
            invalidateAuth()
        }

        fun onSignedOutIfCurrent(userId: String, generation: Long): Boolean = withAuthLock {
            if (!installUserCurrent(userId, generation)) false else {
                invalidateAuth()
                true
            }
        }

        /**
         * Waits for the message channel to be ready and opens a device-key install epoch before
         * asking for a code. The stored install id goes with the request.
         */
        override suspend fun requestOtp(phone: String): OtpSent {
            messages?.awaitAccountReady()
            deviceKeys?.openInstallEpoch()
            return service.sendOtp(OtpRequestIn(phone = phone, installId = installId()))
        }

        override suspend fun verifyOtp(phone: String, code: String, app: String): Session {
            messages?.awaitAccountReady()
            deviceKeys?.openInstallEpoch()
            // Guard before the suspend call, then commit the authority for the
            // response under the same lock as invalidateAuth so stale completion
            // cannot interleave between network and persistence.
            val generation = withAuthLock {
                // For example, generation 7 becomes 8, and the old tokens, user id and contexts
                // are dropped before the network call. From then on, requests still running under
                // 7 are refused.
                authGeneration += 1L
                verifiedUserId = null
                installEpoch = null
                sessionStore.accessToken = null
                sessionStore.refreshToken = null
                local.remove("user_id", "pending_device_replacement")
                contextRepo.update(emptyList())
                clearReadCaches()
                mutable.value = mutable.value.copy(
                    signedIn = false,
                    userId = null,
                    authGeneration = authGeneration,
                )
                authGeneration
            }
            // The install id comes from storage, so repeated verifications from this install send
            // the same value.
            val resp = service.verifyOtp(
                OtpVerifyIn(phone = phone, code = code, installId = installId(), app = app),
            )
            withAuthLock {
                // If anything raised the generation during the call, for example a sign-out moving
                // 8 to 9, the response is discarded and nothing is stored.
                if (authGeneration != generation) throw AuthIdentityChangedException()
                sessionStore.accessToken = resp.tokens.accessToken
                sessionStore.refreshToken = resp.tokens.refreshToken
                local.put("user_id", resp.userId)
                local.put("session_app", app)
                local.put("session_next", resp.next)
                // Only a session bound to this device marks it as registered.
                if (resp.deviceState == "this_device") {
                    local.put("device_registered", "1")
                    local.remove("pending_device_replacement")
                }
                // The user is not verified yet, so the id is held as an install epoch for this
                // generation until refreshMe confirms it. A null userId leaves no epoch.
                installEpoch = resp.userId?.let { InstallEpoch(generation, it) }
                clearReadCaches()
                contextRepo.update(resp.contexts)
                mutable.value = mutable.value.copy(
                    signedIn = true,
                    userId = resp.userId,
                    next = resp.next,
                    deviceRegistered = local.get("device_registered") == "1",
                    app = app,
                    authGeneration = authGeneration,
                )
            }
            return resp
        }

        /**
         * Tracks PIN-unlock failures and waits, built on LocalStore. Every use of it here happens
         * under authLock.
         */
        private val limiter = PinUnlockLimiter(local)

        /**
         * Hash a new PIN off the main thread, then store the hash material under the auth lock,
         * but only if the install identity and the access token are still current.
         * Either the complete hash material for the current session is stored, or nothing is.
         */
        override suspend fun setPin(pin: String) {
            // Accepts an install-epoch identity, so a PIN can be set right after the OTP step,
            // before refreshMe has verified the user.
            val (generation, user) = currentInstallIdentity()

            val salt = PinHasher.newSalt()
            // Derives with 100000 iterations on Dispatchers.Default. The same count is stored, so
            // checkPin repeats it.
            val hash = withContext(Dispatchers.Default) { pinHash(pin, salt, 100000) }
            synchronized(authLock) {
                if (!installUserCurrent(user, generation) || sessionStore.accessToken == null) {
                    throw AuthIdentityChangedException()
                }
                local.put("pin_salt", Hex.encode(salt))
                local.put("pin_iterations", "100000")
                local.put("pin_hash", Hex.encode(hash))
                limiter.recordSuccess()
                mutable.value = mutable.value.copy(hasPin = true)
            }
        }

        /**
         * Compare against the stored hash material for the current token. The derivation runs
         * outside the monitor, but the result is accepted only if the auth generation is unchanged.
         */
        override suspend fun checkPin(pin: String): Boolean {
            // Returns false without hashing when there is no token, no stored hash or no stored
            // salt. A limiter that is waiting or requires re-authentication throws instead. A
            // missing or unreadable iteration count falls back to 100000.
            val snapshot = synchronized(authLock) {
                sessionStore.accessToken ?: return false
                if (limiter.status().let { it.reauthenticationRequired || it.isWaiting }) {
                    throw IllegalStateException("PIN unlock is temporarily unavailable")
                }
                val hexHash = local.get("pin_hash") ?: return false
                val hexSalt = local.get("pin_salt") ?: return false
                val iterations = local.get("pin_iterations")?.toIntOrNull()
                    ?: 100000
                Triple(authGeneration, hexHash to hexSalt, iterations)
            }
            val (generation, stored, iterations) = snapshot
            val (storedHex, hexSalt) = stored
            // The slow derivation runs outside the lock, so sign-out and other auth calls are not
            // held up while it runs.
            val computed = withContext(Dispatchers.Default) {
                pinHash(pin, Hex.decode(hexSalt), iterations)
            }
            // The limiter is checked again because other attempts may have recorded failures while
            // this one was hashing. Only after that does the comparison count as a success or a
            // failure.
            return synchronized(authLock) {
                if (authGeneration != generation || sessionStore.accessToken == null) {
                    throw AuthIdentityChangedException()
                }
                if (limiter.status().let { it.reauthenticationRequired || it.isWaiting }) {
                    throw IllegalStateException("PIN unlock is temporarily unavailable")
                }
                if (PinHasher.matches(computed, Hex.decode(storedHex))) {
                    limiter.recordSuccess()
                    true
                } else {
                    limiter.recordFailure()
                    false
                }
            }
        }

        /** The current PIN-lock status. */
        override fun pinUnlockStatus(): PinUnlockLimiter.Status = synchronized(authLock) { limiter.status() }

        /** Buffer the pending tester code; blank clears it. */
        override fun setPendingTesterCode(code: String) {
            // Surrounding whitespace is trimmed, so "  " clears the code and " ab " stores "ab".
            val value = code.trim()
            pendingTesterCode = value.ifEmpty { null }
        }

        /**
         * Register this device under the current verified user id. When no verified identity is
         * known for the current auth generation, it is refreshed from the server first.
         */
        override suspend fun registerDevice(app: String): DeviceStatus {
            // Prefers the verified user, then the install epoch of this generation. With neither,
            // it calls refreshMe and uses the verified identity, which throws if that identity is
            // still unknown.
            messages?.awaitAccountReady()
            val phone = deviceKeys ?: error("no device keys on this platform")
            val current = synchronized(authLock) {
                sessionStore.accessToken ?: throw AuthIdentityChangedException()
                val verified = verifiedUserId
                    ?: installEpoch?.takeIf { it.generation == authGeneration }?.userId
                verified?.let { authGeneration to it }
            } ?: run {
                // No identity known for this generation: fetch it from the server.
                refreshMe()
                currentVerifiedIdentity()
            }
            val (generation, userId) = current
            // A user id that is not a UUID is refused with status 0, as no HTTP exchange produced
            // this error.
            if (!isUuid(userId)) {
                throw TikramApiException(
                    "user_id_not_uuid",
                    0,
                    "The server's user id '$userId' is not a uuid",
                )
            }
            // allowFreshId true lets postRegistration rotate the device id once.
            return postRegistration(phone, userId, app, generation, allowFreshId = true)
        }

        override suspend fun requestDeviceReplacement(app: String): DeviceReplacement {
            val keys = deviceKeys ?: error("no device keys on this platform")
            // Use the verified identity of the current auth generation, refreshing
            // Me when none is known yet. Later steps fail closed if auth or
            // identity changes.
            val (generation, userId) = synchronized(authLock) {
                if (sessionStore.accessToken == null) {
                    throw AuthIdentityChangedException()
                }
                val knownUserId = verifiedUserId
                    ?: installEpoch?.takeIf { it.generation == authGeneration }?.userId
                knownUserId?.let { authGeneration to it }
            } ?: run {
                refreshMe()
                currentVerifiedIdentity()
            }
            if (!isUuid(userId)) {
                throw TikramApiException("user_id_not_uuid", 0, "The server's user id is invalid")
            }
            // The device id is resolved under the lock together with the identity check, so it is
            // the one that goes with this identity.
            val deviceId = synchronized(authLock) {
                requireInstallIdentity(generation, userId)
                deviceId()
            }
            // The challenge is requested under the captured generation, and only a 404 stands for
            // having no challenge.
            val challenge = try {
                client.withAuthGeneration(generation) { service.deviceChallenge() }
            } catch (e: TikramApiException) {
                // Only a missing challenge route (404) falls back to no
                // challenge; any other error propagates.
                if (e.status == 404) null else throw e
            }
            // Key reading and signing run off the caller's dispatcher. A null challenge yields a
            // plain registration; otherwise the challenge is passed along too. Both branches use
            // the backend's current app version.
            val body = withContext(Dispatchers.Default) {
                if (challenge == null) {
                    keys.registration(userId, deviceId, app, appVersion)
                } else {
                    keys.registrationWithChallenge(userId, deviceId, app, appVersion, challenge)
                }
            }
            // Attach a pending tester access code; it is cleared once the
            // request succeeds.
            val code = pendingTesterCode?.takeIf { it.isNotBlank() }
            // For example, a pendingTesterCode of "ab" adds testerCode "ab" to the body, while a
            // null or blank code leaves the body as the keys built it.
            val codedBody = if (code == null) body else body.copy(
                testerCode = code,
            )
            // Never hold the auth lock across a network await: confirm the
            // identity before the request, then again once its response returns.
            synchronized(authLock) { requireInstallIdentity(generation, userId) }
            // Sent under the captured generation, and the identity is checked again before
            // anything is written.
            val replacement = client.withAuthGeneration(generation) {
                service.registerDeviceReplacement(codedBody)
            }
            synchronized(authLock) {
                requireInstallIdentity(generation, userId)
                // Cleared only after the server has accepted the request, so a failed request
                // keeps the code for the next attempt.
                pendingTesterCode = null
                val ref = PendingReplacementRef(
                    id = replacement.id,
                    userId = userId,
                    deviceId = deviceId,
                    app = app,
                )
                // The reference is saved only if ref.matches accepts the current device id and
                // session app and the reference survives an encode-and-parse round trip. A failed
                // durable write also throws, so success is returned only with a saved reference.
                val installIdentity = local.get("device_id")
                if (!ref.matches(userId, installIdentity, mutable.value.app) ||
                    PendingReplacementRef.parse(ref.encode()) == null ||
                    !local.putDurable("pending_device_replacement", ref.encode())
                ) {
                    error(
                        "Could not save this phone's replacement request. Sign out " +
                            "or explicitly retry recovery.",
                    )
                }
                // Already confirmed or recovered: mark this device registered now.
                if (replacement.status == "confirmed" || replacement.status == "recovered") {
                    local.put("device_registered", "1")
                    mutable.value = mutable.value.copy(
                        deviceRegistered = true,
                    )
                }
            }
            return replacement
        }

        override suspend fun staffPhoneApprovals(): List<StaffPhoneApproval> =
            service.staffPhoneApprovals()

        override suspend fun decideDeviceReplacement(
            id: String,
            allow: Boolean,
        ): DeviceReplacement = service.decideDeviceReplacement(id, allow)

        override suspend fun deviceReplacement(id: String): DeviceReplacement {
            // A stale install identity is refreshed once and then taken from the verified owner.
            val (generation, userId) = try {
                currentInstallIdentity()
            } catch (e: AuthIdentityChangedException) {
                refreshMe()
                currentVerifiedIdentity()
            }

            // The stored reference must exist, carry this id and match the current user, device id
            // and app. Otherwise it is deleted and the call throws before any request is made.
            val persisted = synchronized(authLock) {
                requireInstallIdentity(generation, userId)
                val persisted = PendingReplacementRef.parse(local.get("pending_device_replacement"))
                if (persisted == null ||
                    persisted.id != id ||
                    !persisted.matches(userId, local.get("device_id"), mutable.value.app)
                ) {
                    local.remove("pending_device_replacement")
                    throw AuthIdentityChangedException()
                }
                persisted
            }

            val result = try {
                client.withAuthGeneration(generation) { service.deviceReplacement(id) }
            } catch (error: TikramApiException) {
                // On 403 or 404 the stored reference is removed, but only while it still holds the
                // same encoded value. The error is rethrown either way.
                if (error.status == 403 || error.status == 404) {
                    synchronized(authLock) {
                        requireInstallIdentity(generation, userId)
                        if (local.get("pending_device_replacement") == persisted.encode()) {
                            local.remove("pending_device_replacement")
                        }
                    }
                }
                throw error
            }

            // The response must be for the same id and the stored reference must be unchanged;
            // otherwise the result is not applied.
            synchronized(authLock) {
                requireInstallIdentity(generation, userId)
                if (result.id != persisted.id ||
                    local.get("pending_device_replacement") != persisted.encode() ||
                    !persisted.matches(userId, local.get("device_id"), mutable.value.app)
                ) {
                    throw AuthIdentityChangedException()
                }
            }

            // A confirmed or recovered status marks the device registered but keeps the reference
            // for completeDeviceReplacement. Pending changes nothing, and any other status removes
            // the reference.
            when (result.status) {
                "confirmed", "recovered" -> synchronized(authLock) {
                    requireInstallIdentity(generation, userId)
                    if (local.get("pending_device_replacement") != persisted.encode() ||
                        !persisted.matches(userId, local.get("device_id"), mutable.value.app)
                    ) {
                        throw AuthIdentityChangedException()
                    }
                    local.put("device_registered", "1")
                    mutable.value = mutable.value.copy(deviceRegistered = true)
                }
                "pending" -> Unit
                // Any other status ends the pending replacement.
                else -> synchronized(authLock) {
                    requireInstallIdentity(generation, userId)
                    if (local.get("pending_device_replacement") != persisted.encode()) {
                        throw AuthIdentityChangedException()
                    }
                    local.remove("pending_device_replacement")
                }
            }
            return result
        }

        /**
         * A stored reference that no longer matches the signed-in user, device id and app, or one
         * stored without a token, is deleted when read, and null is returned.
         */
        override fun pendingDeviceReplacementId(): String? = synchronized(authLock) {
            PendingReplacementRef.parse(local.get("pending_device_replacement"))?.let { stored ->
                if (sessionStore.accessToken != null &&
                    stored.matches(mutable.value.userId, local.get("device_id"), mutable.value.app)
                ) {
                    stored.id
                } else {
                    local.remove("pending_device_replacement")
                    null
                }
            }
        }

        /**
         * Requires a verified owner and a registered device. The reference is removed with
         * putDurable(null), and a failed write throws.
         */
        override fun completeDeviceReplacement(id: String) {
            synchronized(authLock) {
                val owner = verifiedUserId ?: throw AuthIdentityChangedException()
                requireCurrentOwner(authGeneration, owner)
                val stored = PendingReplacementRef.parse(local.get("pending_device_replacement"))
                if (stored == null ||
                    stored.id != id ||
                    !mutable.value.deviceRegistered ||
                    !stored.matches(owner, local.get("device_id"), mutable.value.app)
                ) {
                    throw AuthIdentityChangedException()
                }
                // The pending proof must be removed durably before the approval counts as done.
                if (!local.putDurable("pending_device_replacement", null)) {
                    throw IllegalStateException("Could not finish saving replacement approval. Check approval again.")
                }
            }
        }

        // Register keys → status. If the current device id is taken or retired, rotate to a
        // fresh id once and retry. Identity checks, the id claim and the discard run under
        // authLock.
        private suspend fun postRegistration(
            keys: DeviceKeys,
            userId: String,
            app: String,
            generation: Long,
            allowFreshId: Boolean,
        ): DeviceStatus = try {
            // The device id is read for this attempt. After a rotation, the recursive call reads
            // the fresh id that deviceId() creates.
            val deviceId = synchronized(authLock) {
                requireInstallIdentity(generation, userId)
                deviceId()
            }
            // Fetch the registration challenge under the authenticated generation. A 404
            // means there is no challenge route; any other failure is rethrown.
            val challenge = try {
                client.withAuthGeneration(generation) {
                    service.deviceChallenge()
                }
            } catch (e: TikramApiException) {
                if (e.status == 404) null else throw e
            }
            // A pending invite code goes out with this registration body and is cleared once
            // the registration succeeds.
            val inviteCode = pendingTesterCode
            // The tester code was read once just before this, so the same value is sent and later
            // cleared; a code set in between is cleared as well.
            val body = withContext(Dispatchers.Default) {
                if (challenge == null) {
                    keys.registration(userId, deviceId, app, appVersion)
                } else {
                    keys.registrationWithChallenge(userId, deviceId, app, appVersion, challenge)
                }
            }.let { if (inviteCode.isNullOrBlank()) it else it.copy(testerCode = inviteCode) }
            synchronized(authLock) {
                requireInstallIdentity(generation, userId)
            }
            client.withAuthGeneration(generation) {
                service.registerDevice(body)
            }.also {
                synchronized(authLock) {
                    requireInstallIdentity(generation, userId)
                    pendingTesterCode = null
                    local.put("device_registered", "1")
                    mutable.value = mutable.value.copy(deviceRegistered = true)
                }
            }
        } catch (e: TikramApiException) {
            // For example, a REST registration that fails with device_id_taken drops device_id and
            // device_registered, discards the keys and retries once. A second device_id_taken is
            // rethrown because allowFreshId is now false.
            val deviceDead = e.code == "device_id_taken" || e.code == "device_id_retired"
            if (allowFreshId && deviceDead && transport != "msg") {
                // Drop the stored id and keys atomically under authLock, then retry once
                // without allowing another rotation. The msg transport never rotates.
                synchronized(authLock) {
                    requireInstallIdentity(generation, userId)
                    local.remove("device_id", "device_registered")
                    keys.discard()
                }
                postRegistration(keys, userId, app, generation, allowFreshId = false)
            } else {
                throw e
            }
        }

        override suspend fun refreshMe(): Me {
            // The generation is read before the call, and any change during the call makes the
            // response stale and throws.
            val generation = synchronized(authLock) { authGeneration }
            val me = client.withAuthGeneration(generation) { service.me() }
            synchronized(authLock) {
                if (authGeneration != generation || sessionStore.accessToken == null) {
                    throw AuthIdentityChangedException()
                }
                // A different account answered than the one already verified: drop the auth state.
                if (verifiedUserId != null && verifiedUserId != me.id) {
                    invalidateAuth()
                    throw AuthIdentityChangedException()
                }
                // The hook runs under the lock, before the owner is published.
                beforePublishVerifiedOwner(me.id)
                verifiedUserId = me.id
                // Verification supersedes the install epoch, so the epoch is cleared.
                installEpoch = null
                local.put("user_id", me.id)
                contextRepo.update(me.contexts)
                mutable.value = mutable.value.copy(
                    signedIn = true,
                    userId = me.id,
                    me = me,
                    verifiedUserId = me.id,
                    authGeneration = authGeneration,
                )
            }
            return me
        }

        @Throws(AuthIdentityChangedException::class)
        suspend fun createMerchantForCurrentIdentity(create: suspend () -> UserContext): UserContext {
            // The owner here is the state's userId, which may come from an unverified OTP login
            // and may be null.
            val (generation, owner) = synchronized(authLock) {
                if (sessionStore.accessToken == null || !mutable.value.signedIn) {
                    throw AuthIdentityChangedException()
                }
                authGeneration to mutable.value.userId
            }
            // The creation is not undone if the identity changes afterwards. The created context
            // is returned, and only the profile refresh is skipped.
            val created = client.withAuthGeneration(generation) { create() }
            val stillCurrent = synchronized(authLock) {
                authGeneration == generation && sessionStore.accessToken != null && mutable.value.userId == owner
            }
            if (!stillCurrent) return created
            val me = client.withAuthGeneration(generation) { service.me() }
            synchronized(authLock) {
                // Publish the refreshed profile only while the same owner and auth generation are still active.
                if (
                    authGeneration != generation ||
                    sessionStore.accessToken == null ||
                    mutable.value.userId != owner ||
                    (owner != null && owner != me.id) ||
                    (verifiedUserId != null && verifiedUserId != me.id)
                ) return created

                beforePublishVerifiedOwner(me.id)
                verifiedUserId = me.id
                installEpoch = null
                local.put("user_id", me.id)
                contextRepo.update(me.contexts)
                mutable.value = mutable.value.copy(
                    signedIn = true,
                    userId = me.id,
                    me = me,
                    verifiedUserId = me.id,
                    authGeneration = authGeneration,
                )
            }
            return created
        }

        override suspend fun updateMe(name: String?, language: String?): Me {
            // The patch runs under the captured verified identity, and requireCurrentMe also
            // rejects a response for a different user id.
            val (generation, owner) = currentVerifiedIdentity()
            val me = client.withAuthGeneration(generation) { service.patchMe(MePatchIn(name, language)) }
            synchronized(authLock) {
                requireCurrentMe(generation, owner, me)
                contextRepo.update(me.contexts)
                mutable.value = mutable.value.copy(me = me)
            }
            return me
        }

        /**
         * Completes a PIN reset: signs the server challenge with the device keys,
         * installs the granted tokens for the verified owner, then sets the new PIN.
         */
        @Throws(TikramApiException::class)
        suspend fun completePinReset(reset: PinReset, newPin: String): PinResetGrant {
            // The PIN-reset handover is refused under msg before any request is made.
            if (transport == "msg") {
                throw IllegalStateException("PIN-reset key handover is not yet supported by signed message transport")
            }
            val keys = deviceKeys ?: throw IllegalStateException("no device keys on this platform")
            // A missing or stale identity gets one /me refresh before retrying.
            val (generation, userId) = try {
                currentVerifiedIdentity()
            } catch (e: AuthIdentityChangedException) {
                refreshMe()
                currentVerifiedIdentity()
            }
            if (!isUuid(userId)) {
                throw TikramApiException("user_id_not_uuid", 0, "The server's user id is not a uuid")
            }
            // Uses the state's app, then the stored session_app, then "customer".
            val app = synchronized(authLock) {
                mutable.value.app ?: local.get("session_app")
            } ?: "customer"
            val challenge: String = client.withAuthGeneration(generation) {
                service.pinResetChallenge(reset.id)
            }
            // The device keys sign a completion body over the server's challenge, the reset id,
            // the user, the device id and the app.
            val body: PinResetCompletionIn = withContext(Dispatchers.Default) {
                keys.pinResetCompletion(challenge, reset.id, userId, deviceId(), app)
            }
            synchronized(authLock) {
                requireCurrentOwner(generation, userId)
            }
            val grant: PinResetGrant = client.withAuthGeneration(generation) {
                service.completePinReset(reset.id, body)
            }
            // The grant's tokens replace the current ones only if the owner and the generation
            // held throughout. The generation is not raised, so snapshots from this sign-in stay
            // valid.
            synchronized(authLock) {
                requireCurrentOwner(generation, userId)
                sessionStore.accessToken = grant.tokens.accessToken
                sessionStore.refreshToken = grant.tokens.refreshToken
                local.put("device_registered", "1")
                clearReadCaches()
            }
            // setPin checks the identity and the token again itself, so a sign-out between these
            // steps makes it throw after the new tokens are already installed.
            setPin(newPin)
            return grant
        }

        /**
         * Returns the current auth generation and verified user id; throws if there is
         * no access token or the user id has not been verified.
         */
        fun currentVerifiedIdentity(): Pair<Long, String> = synchronized(authLock) {
            if (sessionStore.accessToken == null) throw AuthIdentityChangedException()
            val g = authGeneration
            val id = verifiedUserId
                ?: throw AuthIdentityChangedException()
            g to id
        }

        /**
         * Like [currentVerifiedIdentity], but falls back to the install epoch's user id
         * when that epoch belongs to the current auth generation.
         */
        @Throws(AuthIdentityChangedException::class)
        private fun currentInstallIdentity(): Pair<Long, String> = synchronized(authLock) {
            if (sessionStore.accessToken == null) throw AuthIdentityChangedException()
            val u = verifiedUserId ?: installEpoch?.takeIf { it.generation == authGeneration }?.userId
                ?: throw AuthIdentityChangedException()
            authGeneration to u
        }

        /**
         * Accepts only a verified owner; an install-epoch user never satisfies this check.
         */
        private fun requireCurrentOwner(generation: Long, owner: String) {
            if (authGeneration != generation || verifiedUserId != owner ||
                sessionStore.accessToken == null
            ) {
                throw AuthIdentityChangedException()
            }
        }

        @Throws(AuthIdentityChangedException::class)
        private fun requireInstallIdentity(generation: Long, userId: String) {
            // Accepts either a verified user or the current install epoch, and also requires an
            // access token to be stored.
            if (!installUserCurrent(userId, generation) || sessionStore.accessToken == null) {
                throw AuthIdentityChangedException()
            }
        }

        private fun requireCurrentMe(generation: Long, owner: String, me: Me) {
            requireCurrentOwner(generation, owner)
            if (me.id != owner) throw AuthIdentityChangedException()
        }

        /**
         * Applies a fresh /me payload for the given owner: updates the contexts and
         * the session state, if the identity is still current.
         */
        fun meUpdated(me: Me, generation: Long, owner: String) = synchronized(authLock) {
            requireCurrentMe(generation, owner, me)
            contextRepo.update(me.contexts)
            mutable.value = mutable.value.copy(me = me)
        }

        override suspend fun setConsent(kind: String, given: Boolean, version: String): Consent {
            val (generation, owner) = currentVerifiedIdentity()
            val activeClient = client
            val consent = activeClient.withAuthGeneration(generation) { service.setConsent(ConsentIn(kind, given, version)) }
            synchronized(authLock) {
                // After the call, only the cached profile's consents map is updated, adding or
                // overwriting the entry for kind. With no cached profile, nothing changes locally.
                if (authGeneration != generation || verifiedUserId != owner || sessionStore.accessToken == null) {
                    throw AuthIdentityChangedException()
                }
                mutable.value.me?.let { me ->
                    mutable.value = mutable.value.copy(me = me.copy(consents = me.consents + (kind to given)))
                }
            }
            return consent
        }

        override suspend fun signOut() {
            // Captures who is signed in now, so a sign-out that races with a new login does not
            // revoke the new session.
            val (owner, generation) = synchronized(authLock) { verifiedUserId to authGeneration }
            signOutIfCurrent(owner, generation)
        }

        // The message transport revokes through the client; otherwise the server sign-out is attempted
        // and the local auth state is revoked afterwards, if the identity is still the expected one.
        override suspend fun signOutIfCurrent(
            expectedOwner: String?,
            expectedGeneration: Long,
            onRevoked: () -> Unit,
        ): Long? {
            // Null when the owner or the generation has already moved; nothing is revoked in that
            // case.
            val token = synchronized(authLock) {
                if (authGeneration != expectedGeneration || verifiedUserId != expectedOwner) return null
                sessionStore.accessToken
            }
            if (transport == "msg" && token != null) {
                // Under msg the channel is given a callback that runs invalidateAuth. onRevoked
                // runs only if that callback set revoked and the generation still equals the
                // revoked one.
                var revoked: Long? = null
                client.beginMessageSignOut(
                    token,
                    isCurrent = { authGeneration == expectedGeneration && verifiedUserId == expectedOwner },
                ) { revoked = invalidateAuth() }
                revoked?.let { generation ->
                    synchronized(authLock) {
                        if (authGeneration == generation) onRevoked()
                    }
                }
                return revoked
            }
            // The server sign-out is attempted with the captured token. Other exceptions are
            // caught so that local revocation still follows, while a cancellation is held and
            // rethrown after the local state has been revoked.
            val cancellation = if (token != null) {
                try {
                    val activeClient = client
                    activeClient.postWithBearer("auth/sign-out", null, token)
                    null
                } catch (e: CancellationException) {
                    e
                } catch (_: Exception) {
                    null
                }
            } else {
                null
            }
            // Local revocation happens only if nobody signed in or out during the server call.
            val revoked = synchronized(authLock) {
                if (authGeneration != expectedGeneration || verifiedUserId != expectedOwner) return null
                val generation = invalidateAuth()
                onRevoked()
                generation
            }
            synchronized(authLock) {
                // Publishes a fresh signed-out state for the revoked generation only if no later
                // generation has started since.
                if (authGeneration == revoked) mutable.value = SessionState(false, authGeneration = authGeneration)
            }
            cancellation?.let { throw it }
            return revoked
        }
    }

    // Equality of all four fields decides whether pollScopes emits and whether two RoundPollKeys
    // share a poll.
    internal data class PollScope(
        val generation: Long,
        val owner: String?,
        val context: ContextRequestSnapshot,
        val signedIn: Boolean,
    )

    // Pairs a round id with the scope it was requested in; a new scope gives a new key.
    internal data class RoundPollKey(val scope: PollScope, val roundId: String)
}
