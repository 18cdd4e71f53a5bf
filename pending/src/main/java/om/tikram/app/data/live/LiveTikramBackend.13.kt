package om.tikram.app.data.live

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import om.tikram.app.data.model.CompletionIn
import om.tikram.app.data.model.CompletionReport
import om.tikram.app.data.model.Evidence
import om.tikram.app.data.model.EvidenceIn
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.OtpRequestIn
import om.tikram.app.data.model.OtpSent
import om.tikram.app.data.model.OtpVerifyIn
import om.tikram.app.data.model.Session
import om.tikram.app.data.model.Tokens
import om.tikram.app.data.msg.AccountSwitchState
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.net.AuthRequestSnapshot
import om.tikram.app.data.net.TikramService
import om.tikram.app.data.repo.ProRepository
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.data.repo.SessionState
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.session.DeviceKeys
import om.tikram.app.data.session.LocalStore
import om.tikram.app.data.session.PinUnlockLimiter
import om.tikram.app.data.session.SessionStore

class LiveTikramBackend(
    val service: TikramService,
    private val transport: String,
    private val sessionStore: SessionStore,
    private val local: LocalStore,
    private val deviceKeys: DeviceKeys?,
) : TikramBackend {

    private val contextRepo = LiveContextRepository(service, sessionStore, local)

    /**
     * Binds an install-level user to the auth generation it was created in. Once the generation
     * moves on, the epoch no longer authorizes anything.
     */
    private data class InstallEpoch(
        val generation: Long,
        val userId: String,
    )

    // ── Repositories ─────────────────────────────────────────────────────────

    private inner class LiveProRepository : ProRepository {
        override suspend fun attachEvidence(jobId: String, body: EvidenceIn): List<Evidence> =
            service.attachEvidence(jobId, body)

        override suspend fun submitCompletion(jobId: String, body: CompletionIn): CompletionReport =
            service.submitCompletion(jobId, body)

        override suspend fun finishDiagnosisVisit(jobId: String, outcome: String, clientEventId: String): Job =
            service.finishDiagnosisVisit(jobId, outcome, clientEventId)
    }

    // ── session ─────────────────────────────────────────────────────────

    private inner class LiveSessionRepository : SessionRepository {
        private val authLock = Any()
        /**
         * Bumped on every sign-out and sign-in attempt and never decreased. A request captures it
         * up front and may commit only if it still matches.
         */
        @Volatile private var authGeneration = 0L
        private var installEpoch: InstallEpoch? = null
        @Volatile private var verifiedUserId: String? = null

        /**
         * synchronized monitors are reentrant, so invalidateAuth can run inside another
         * withAuthLock block on the same thread without deadlocking.
         */
        inline fun <T> withAuthLock(action: () -> T): T = synchronized(authLock) { action() }

        /**
         * Without a message channel this falls back to the interface default.
         */
        override val accountSwitchState: StateFlow<AccountSwitchState>
            get() = messages?.accountSwitchState ?: super.accountSwitchState

        private val pinUnlockLimiter = PinUnlockLimiter(local)

        /**
         * Built once at construction, when authGeneration is still 0. Authentication is inferred
         * only from a stored access token.
         */
        private fun initialState(): SessionState {
            val token = sessionStore.accessToken
            return SessionState(
                isAuthenticated = token != null,
                userId = local.get("user_id"),
                app = local.get("session_app"),
                next = local.get("session_next"),
                hasKeySlot = local.get("pin_hash") != null,
                deviceRegistered = local.get("device_registered") == "1",
                error = null,
                authEpoch = authGeneration,
            )
        }

        private val mutable = MutableStateFlow(initialState())
        override val state: StateFlow<SessionState> = mutable.asStateFlow()

        fun matchesAuthIdentity(userId: String, generation: Long): Boolean = withAuthLock {
            // Require both the verified identity and token owner to match; an
            // install epoch alone must not accept feedback after token clear/reuse.
            installUserCurrent(userId, generation) && sessionStore.accessToken != null
        }

        override fun preAuthFeedbackOwner(): Pair<String, Long>? = withAuthLock {
            // An install owner is offered only before any verified sign-in, only while an access
            // token exists, and only if its epoch belongs to the current generation.
            if (verifiedUserId == null && sessionStore.accessToken != null) {
                installEpoch?.takeIf { it.generation == authGeneration }
                    ?.let { it.userId to authGeneration }
            } else {
                null
            }
        }

        /**
         * Caller must hold authLock, because this reads installEpoch without synchronization. A
         * generation mismatch rejects the call before either identity is consulted.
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

        fun requestSnapshot(): AuthRequestSnapshot? = withAuthLock {
            AuthRequestSnapshot(
                generation = authGeneration,
                accessToken = sessionStore.accessToken,
                refreshToken = sessionStore.refreshToken,
                // Null for legitimate install-bound pre-auth feedback, non-null
                // after a verified sign-in. Do not treat null as "missing".
                userId = verifiedUserId,
            )
        }

        fun matchesGeneration(generation: Long): Boolean = withAuthLock { authGeneration == generation }

        fun acceptRefreshedForGeneration(generation: Long, tokens: Tokens): Boolean {
            val accepted = withAuthLock {
                // A null refresh token means there is no session to refresh in this generation,
                // for example after verifyOtp cleared the tokens and before its response arrived.
                // The refreshed tokens are then discarded.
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

        fun onSignedOutIfGeneration(generation: Long): Boolean = withAuthLock {
            if (authGeneration != generation) false else {
                invalidateAuth()
                true
            }
        }

        /**
         * Returns null for a stale identity or a missing access token. The refresh token may be
         * null even when an access token is returned.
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

        fun acceptRefreshedTokens(userId: String, generation: Long, tokens: Tokens): Boolean {
            return withAuthLock {
                if (!installUserCurrent(userId, generation)) return@withAuthLock false
                sessionStore.accessToken = tokens.accessToken
                sessionStore.refreshToken = tokens.refreshToken
                true
            }
        }

        private fun invalidateAuth(): Long = withAuthLock {
            // Under msg the message channel is told before local auth state is cleared.
            if (transport == "msg") {
                checkNotNull(messages) { "message channel is required before auth invalidation" }
                    .beforeLocalAuthInvalidation()
            }
            // Bumping first means any result committed against the old generation is rejected once
            // the lock is released.
            authGeneration += 1L
            verifiedUserId = null
            installEpoch = null
            sessionStore.accessToken = null
            sessionStore.refreshToken = null
            clearLocalSessionData()
            if (transport != "msg") {
                // Exceptions from discard are swallowed, so a failed key discard never stops
                // sign-out from completing.
                try {
                    deviceKeys?.discard()
                } catch (e: Exception) {
                }
            }
            mutable.value = SessionState(
                isAuthenticated = false,
                authEpoch = authGeneration,
            )
            contextRepo.update(emptyList())
            clearReadCaches()
            authGeneration
        }

        /**
         * Clears the PIN material together with the user, so a later sign-in cannot reuse another
         * user's PIN.
         */
        private fun clearLocalSessionData() {
            local.remove(
                "user_id", "session_app", "session_next", "pin_hash", "pin_salt",
                "pin_iterations", "active_context", "contexts_cmf", "pending_device_replacement",
            )
            // Under msg the device id is kept.
            if (transport == "msg") local.remove("device_registered") else local.remove("device_registered", "device_id")
        }

        fun onSignedOut() {
            invalidateAuth()
        }

        fun onSignedOutIfCurrent(userId: String, generation: Long): Boolean = withAuthLock {
            if (!installUserCurrent(userId, generation)) false else {
                invalidateAuth()
                true
            }
        }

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
                // The generation is bumped before the network call so refreshes or commits
                // captured earlier fail their generation check while this sign-in is pending.
                authGeneration += 1L
                verifiedUserId = null
                installEpoch = null
                sessionStore.accessToken = null
                sessionStore.refreshToken = null
                local.remove("user_id", "pending_device_replacement")
                contextRepo.update(emptyList())
                clearReadCaches()
                mutable.value = mutable.value.copy(
                    isAuthenticated = false,
                    userId = null,
                    displayName = null,
                    error = null,
                    authEpoch = authGeneration,
                )
                authGeneration
            }
            val resp = service.verifyOtp(
                OtpVerifyIn(phone = phone, code = code, installId = installId(), app = app),
            )
            withAuthLock {
                // A sign-out or another verifyOtp bumped the generation while this request was in
                // flight, so the response is dropped without storing its tokens or user.
                if (authGeneration != generation) throw AuthIdentityChangedException()
                sessionStore.accessToken = resp.tokens.accessToken
                sessionStore.refreshToken = resp.tokens.refreshToken
                local.put("user_id", resp.userId)
                local.put("session_app", app)
                local.put("session_next", resp.next)
                // Only a session bound to this device marks it as registered.
                if (resp.deviceState == "this_device") {
                    // device_registered survives from earlier sessions unless invalidated. It is
                    // read back from the store below rather than assumed from the response.
                    local.put("device_registered", "1")
                    local.remove("pending_device_replacement")
                }
                // No user id in the response leaves installEpoch null, so install-bound feedback
                // is refused for this generation.
                installEpoch = resp.userId?.let { InstallEpoch(generation, it) }
                clearReadCaches()
                contextRepo.update(resp.contexts)
                mutable.value = mutable.value.copy(
                    isAuthenticated = true,
                    userId = resp.userId,
                    next = resp.next,
                    deviceRegistered = local.get("device_registered") == "1",
                    app = app,
                    error = null,
                    authEpoch = authGeneration,
                )
            }
            return resp
        }

    }

}
