package om.tikram.app.data.live

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.Me
import om.tikram.app.data.model.PinReset
import om.tikram.app.data.model.PinResetCompletionIn
import om.tikram.app.data.model.PinResetGrant
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.net.TikramClient
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.session.DeviceKeys
import om.tikram.app.data.session.LocalStore
import om.tikram.app.data.session.SessionStore

class LiveTikramBackend(
    private val sessionStore: SessionStore,
    private val local: LocalStore,
    private val deviceKeys: DeviceKeys?,
    private val transport: String,
    val client: TikramClient,
) : TikramBackend {
    private val contextRepo = LiveContextRepository()

    inner class LiveSessionRepository : SessionRepository {
        @Volatile
        private var authGeneration = 0L
        private var installEpoch: InstallEpoch? = null
        @Volatile
        private var verifiedUserId: String? = null
        private val authLock = Any()
        private val mutable = MutableStateFlow(initialState())

        /**
         * Completes a PIN reset: signs the server challenge with the device keys,
         * installs the granted tokens for the verified owner, then sets the new PIN.
         */
        @Throws(TikramApiException::class)
        suspend fun completePinReset(reset: PinReset, newPin: String): PinResetGrant {
            // This is rejected before device keys are read or any request is made.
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
            // The user id is validated before any challenge is requested or signed.
            if (!isUuid(userId)) {
                throw TikramApiException("user_id_not_uuid", 0, "The server's user id is not a uuid")
            }
            // The app name comes from the session state, then the stored "session_app", then
            // defaults to "customer".
            val app = synchronized(authLock) {
                mutable.value.app ?: local.get("session_app")
            } ?: "customer"
            val challenge: String = client.withAuthGeneration(generation) {
                client.pinResetChallenge(reset)
            }
            // Signing runs on Dispatchers.Default rather than on the caller's dispatcher.
            val body: PinResetCompletionIn = withContext(Dispatchers.Default) {
                keys.pinResetCompletion(challenge, reset, userId, app)
            }
            // The signing step suspended, so the identity may have changed meanwhile; the
            // completion must not be sent for a user who is no longer current.
            synchronized(authLock) {
                requireCurrentOwner(generation, userId)
            }
            val grant: PinResetGrant = client.withAuthGeneration(generation) {
                client.completePinReset(reset, body)
            }
            // Checked again after the network call. Tokens, the registration flag and the cache
            // clear are applied under one lock, so other callers see either none or all of them.
            synchronized(authLock) {
                requireCurrentOwner(generation, userId)
                sessionStore.accessToken = grant.tokens.accessToken
                sessionStore.refreshToken = grant.tokens.refreshToken
                local.put("device_registered", "1")
                clearReadCaches()
            }
            // The PIN is set only after the granted tokens are stored, and outside the lock.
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
            // The install epoch's user id is used only if that epoch was recorded under the
            // current authGeneration.
            val u = verifiedUserId ?: installEpoch?.takeIf { it.generation == authGeneration }?.userId
                ?: throw AuthIdentityChangedException()
            authGeneration to u
        }

        private fun requireCurrentOwner(generation: Long, owner: String) {
            if (authGeneration != generation || verifiedUserId != owner ||
                sessionStore.accessToken == null
            ) {
                throw AuthIdentityChangedException()
            }
        }

        @Throws(AuthIdentityChangedException::class)
        private fun requireInstallIdentity(generation: Long, userId: String) {
            if (!installUserCurrent(userId, generation) || sessionStore.accessToken == null) {
                throw AuthIdentityChangedException()
            }
        }

        private fun requireCurrentMe(generation: Long, owner: String, me: Me) {
            requireCurrentOwner(generation, owner)
            // A /me payload for a different user id is rejected even when the generation and owner
            // still match.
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
    }

}
