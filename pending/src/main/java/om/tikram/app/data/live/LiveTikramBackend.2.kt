package om.tikram.app.data.live

import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.ClientMeta
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.OpsCaseContact
import om.tikram.app.data.model.OpsConcern
import om.tikram.app.data.model.OpsFrozenPayout
import om.tikram.app.data.model.OpsSafetyReport
import om.tikram.app.data.model.RepeatOffer
import om.tikram.app.data.model.RepeatPage
import om.tikram.app.data.msg.MsgChannel
import om.tikram.app.data.msg.MsgSigner
import om.tikram.app.data.msg.MsgStore
import om.tikram.app.data.msg.P256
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
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.data.repo.SharedPolls
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.repo.newId
import om.tikram.app.data.session.DeviceKeys
import om.tikram.app.data.session.LocalStore
import om.tikram.app.data.session.SessionStore

/**
 * Any transport other than "msg" takes the REST path.
 */
class LiveTikramBackend(
    baseUrl: String,
    private val sessionStore: SessionStore,
    private val local: LocalStore,
    private val deviceKeys: DeviceKeys?,
    private val appVersion: String? = null,
    log: (String) -> Unit = {},
    http: OkHttpClient? = null,
    private val transport: String = "rest",
    msgStore: MsgStore? = null,
    serverPubkey: String? = null,
    messageDeviceId: String? = null,
    private val beforePublishVerifiedOwner: (String) -> Unit = {},
    private val pinHash: suspend (pin: String, salt: ByteArray, iterations: Int) -> ByteArray =
        { pin, salt, iterations -> P256.pbkdf2Sha256(pin, salt, iterations) },
) : TikramBackend {

    // Volatile so that a write on one thread is seen by readers on others.
    @Volatile private var pendingTesterCode: String? = null

    private val contextRepo = LiveContextRepository()
    /** The auth-lifecycle seam (live impl of [SessionRepository]). */
    private val sessionRepo = LiveSessionRepository()

    /** Notified with the minimum and latest versions the client reads from response headers. */
    var onClientHeaders: (minimum: Int, latest: Int) -> Unit = { _, _ -> }
    var onClientTooOld: (TikramApiException) -> Unit = {}

    // In msg transport the message stream stays bound to one device id for the backend's lifetime.
    private val streamDeviceId: String? = when (transport) {
        "msg" -> messageDeviceId ?: local.get("device_id") ?: newId().also { local.put("device_id", it) }
        else -> null
    }
    // Built only for the "msg" transport, and built before client, which receives it as its
    // message transport. A missing store, non-signing device keys or an unresolved device id fail
    // construction. selectionLock always takes the auth lock before the selection lock.
    val messages: MsgChannel? = when (transport) {
        "msg" -> MsgChannel(
            baseUrl = baseUrl.trimEnd('/').toHttpUrl().newBuilder().addPathSegment("m").build(),
            http = http ?: TikramClient.defaultHttpClient(),
            store = msgStore ?: error("TIKRAM_TRANSPORT=msg requires a durable message store"),
            signer = deviceKeys as? MsgSigner ?: error("TIKRAM_TRANSPORT=m requires device signing keys"),
            deviceId = streamDeviceId ?: error("message DeviceId was not resolved"),
            isRegistered = { local.get("device_registered") == "1" },
            serverPublicKey = P256.publicKeyHex(
                serverPubkey ?: "0306e4d256c3b7d5fc8bcffe0b7b9bab02dd9ef5bf450b955f9201654520c876ee",
            ),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            selectionLock = { action ->
                sessionRepo.withAuthLock { contextRepo.withSelectionLock(action) }
            },
            log = log,
        )
        else -> null
    }
    // Cached reads live for 600 s (10 minutes). Timing uses elapsedRealtime, which wall-clock
    // changes do not affect.
    val client = TikramClient(
        baseUrl = baseUrl,
        sessionStore = sessionStore,
        requestHeaders = { contextRepo.active.value?.headers().orEmpty() },
        http = http,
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
    // Declared after client, whose constructor it needs. Everything below that calls service is
    // initialised after this line.
    val service = TikramService(client)

    // Scope for polls that are shared between consumers.
    private val sharedPollScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Invite rounds are polled every 3 s until finished, one shared poll per key.
    private val inviteRoundPolls: SharedPolls<RoundPollKey, InviteRound> = SharedPolls(sharedPollScope) { key ->
        Polling.poll(3000L, { it.finished }, 30000L, { a, b -> InviteRound.sameRound(a, b) }) {
            service.inviteRound(key.jobId)
        }
    }

    override val home: HomeRepository = LiveHomeRepository()
    override val ask: AskRepository = LiveAskRepository()
    override val matching: MatchingRepository = LiveMatchingRepository()
    override val jobs: JobRepository = LiveJobRepository()
    override val pro: ProRepository = LiveProRepository()
    // The msg transport offers no PIN reset.
    override val pinResets: PinResetRepository =
        if (transport == "msg") PinResetRepository.Unavailable else LivePinResetRepository()
    override val ops: OpsRepository = LiveOpsRepository()

    override val session: SessionRepository get() = sessionRepo
    override val contexts: ContextRepository get() = contextRepo

    /** Snapshot of the auth generation, verified owner and context selection that scopes a poll. */
    private fun currentPollScope(): PollScope {
        val auth = sessionRepo.requestSnapshot()
        // The last field records whether an access token is present at snapshot time.
        return PollScope(auth.generation, auth.verifiedOwner, contextRepo.requestSnapshot(), auth.accessToken != null)
    }

    // combine emits only once both flows have emitted. Consecutive equal scopes are dropped, so
    // polls restart only when auth generation, owner, selection or token presence changes.
    private fun pollScopes(): Flow<PollScope> =
        combine(sessionRepo.state, contextRepo.selectionChanges) { _, _ -> currentPollScope() }
            .distinctUntilChanged()

    // Clears both the HTTP read cache and the shared invite-round polls, so no stale read
    // survives.
    private fun clearReadCaches() {
        client.clearCache()
        inviteRoundPolls.clear()
    }

    // Runs action only while userId and generation are still current, and returns whether it ran.
    fun commitFeedbackIfCurrent(userId: String, generation: Long, action: () -> Unit): Boolean =
        sessionRepo.commitIfCurrent(userId, generation, action)

    // Needs the full 8-4-4-4-12 hex form, in either case, with nothing before or after.
    private fun isUuid(value: String): Boolean = UUID_PATTERN.matches(value)

    // Created on first use and persisted, so later calls return the same id.
    private fun installId(): String =
        local.get("install_id") ?: newId().also { local.put("install_id", it) }

    // In msg transport the id is fixed for the backend's lifetime, and this throws unless the
    // local store still holds that same id. Otherwise an id is created on first use and persisted.
    private fun deviceId(): String {
        val stored = local.get("device_id")
        if (transport == "msg") {
            val fixed = requireNotNull(streamDeviceId)
            check(stored == fixed) { "message DeviceId changed under a live stream" }
            return fixed
        }
        return stored ?: newId().also { local.put("device_id", it) }
    }

    override suspend fun openDirectRepeat(homeId: String, category: String, problemPath: String, dueOn: String): RepeatOffer =
        service.openDirectRepeat(homeId, category, problemPath, dueOn)

    override suspend fun repeatOffers(): RepeatPage = service.repeatOffers()

    override suspend fun acceptProposal(offerId: String): RepeatOffer = service.acceptProposal(offerId)

    override suspend fun proposeRepeat(jobId: String, dueOn: String): RepeatOffer = service.proposeRepeat(jobId, dueOn)

    override suspend fun proRepeatOffers(): RepeatPage = service.proRepeatOffers()

    override suspend fun acceptDirect(offerId: String): RepeatOffer = service.acceptDirect(offerId)

    override suspend fun declineDirect(offerId: String): RepeatOffer = service.declineDirect(offerId)

    override suspend fun repeatSignal(kind: String, jobId: String, homeId: String, category: String, dueOn: String): String =
        service.repeatSignal(kind, jobId, homeId, category, dueOn)

    companion object {
        private val UUID_PATTERN =
            Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII. Output has seconds precision with a literal Z.
        private fun utcNow(): String {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format.format(Date())
        }
    }

    internal inner class LiveAskRepository : AskRepository {
        /**
         * Has no replay, so emits made with no subscriber are lost. Up to 32 items (8 below) can
         * queue for slow subscribers before tryEmit fails.
         */
        private val heardNotes = MutableSharedFlow<Pair<String, Message>>(extraBufferCapacity = 32)
        private val olderRequests = MutableSharedFlow<String>(extraBufferCapacity = 8)
    }

    private inner class LiveOpsRepository : OpsRepository {
        override suspend fun safetyReports(): List<OpsSafetyReport> = service.opsSafetyReports()
        override suspend fun concerns(): List<OpsConcern> = service.opsConcerns()
        override suspend fun frozenPayouts(): List<OpsFrozenPayout> = service.opsFrozenPayouts()
        override suspend fun concernContact(concernId: String): OpsCaseContact = service.opsConcernContact(concernId)
    }
}
