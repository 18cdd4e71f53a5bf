package om.tikram.app.data.live

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.DeviceStatus
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.data.repo.SessionState
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.session.DeviceKeys
import om.tikram.app.data.session.Hex
import om.tikram.app.data.session.LocalStore
import om.tikram.app.data.session.PinHasher
import om.tikram.app.data.session.PinUnlockLimiter
import om.tikram.app.data.session.SessionStore

class LiveTikramBackend(
    private val sessionStore: SessionStore,
    private val local: LocalStore,
    private val deviceKeys: DeviceKeys?,
) : TikramBackend {

    /** Tester code set through the session repository; null when none is pending. */
    @Volatile
    private var pendingTesterCode: String? = null

    /** Session repository backed by this backend's session store and local store. */
    inner class LiveSessionRepository : SessionRepository {
        @Volatile
        private var authGeneration: Long = 0L
        private var installEpoch: InstallEpoch? = null
        @Volatile
        private var verifiedUserId: String? = null
        /**
         * Guards the limiter, the stored PIN material and the auth generation checks.
         */
        private val authLock = Any()
        private val limiter = PinUnlockLimiter(local)
        private val mutable = MutableStateFlow<SessionState>(initialState())

        /**
         * Hash a new PIN off the main thread, then store the hash material under the auth lock,
         * but only if the install identity and the access token are still current.
         * Either the complete hash material for the current session is stored, or nothing is.
         */
        override suspend fun setPin(pin: String) {
            // Capture the install identity before the slow hash, so a sign-out or account switch
            // during hashing is detected afterwards.
            val (generation, user) = currentInstallIdentity()

            val salt = PinHasher.newSalt()
            val hash = withContext(Dispatchers.Default) { PinHasher.hash(pin, salt) }
            // Re-check under the lock after hashing, so the three keys are written only for an
            // identity and token still current.
            synchronized(authLock) {
                if (!installUserCurrent(user, generation) || sessionStore.accessToken == null) {
                    throw AuthIdentityChangedException()
                }
                local.put("pin_salt", Hex.encode(salt))
                // Must match the fallback in checkPin, which treats missing or unparseable
                // iterations as 100000.
                local.put("pin_iterations", "100000")
                local.put("pin_hash", Hex.encode(hash))
                limiter.recordSuccess()
                mutable.value = mutable.value.copy(pinSet = true)
            }
        }

        /**
         * Compare against the stored hash material for the current token. The derivation runs
         * outside the monitor, but the result is accepted only if the auth generation is unchanged.
         */
        override suspend fun checkPin(pin: String): Boolean {
            // Token, limiter and hash material are read in one locked snapshot, and a locked-out
            // state fails before the costly derivation.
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
            val computed = withContext(Dispatchers.Default) {
                PinHasher.hash(pin, Hex.decode(hexSalt), iterations)
            }
            return synchronized(authLock) {
                // A generation change during derivation throws instead of returning false, so a
                // stale attempt is never charged to the limiter.
                if (authGeneration != generation || sessionStore.accessToken == null) {
                    throw AuthIdentityChangedException()
                }
                // Checked again because concurrent attempts may have recorded failures while this
                // derivation ran.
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
            val value = code.trim()
            // Whitespace-only input trims to empty and clears the pending code.
            pendingTesterCode = value.ifEmpty { null }
        }

        /**
         * Register this device under the current verified user id. When no verified identity is
         * known for the current auth generation, it is refreshed from the server first.
         */
        override suspend fun registerDevice(app: String): DeviceStatus {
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
            // The returned id must be a uuid before it is used for registration.
            if (!isUuid(userId)) {
                throw TikramApiException(
                    "user_id_not_uuid",
                    0,
                    "The server's user id '$userId' is not a uuid",
                )
            }
            return postRegistration(phone, userId, app, generation, allowFreshId = true)
        }
    }

}
