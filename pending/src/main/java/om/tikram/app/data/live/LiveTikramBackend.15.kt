package om.tikram.app.data.live

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.DeviceRegistrationIn
import om.tikram.app.data.model.DeviceReplacement
import om.tikram.app.data.model.StaffPhoneApproval
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.net.TikramClient
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.data.repo.SessionState
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.session.DeviceKeys
import om.tikram.app.data.session.LocalStore
import om.tikram.app.data.session.PendingReplacementRef
import om.tikram.app.data.session.SessionStore

/** Production [TikramBackend] backed by the live server through [client]. */
class LiveTikramBackend(
    private val sessionStore: SessionStore,
    private val local: LocalStore,
    /** Device-bound key engine; null on platforms without one. */
    private val deviceKeys: DeviceKeys?,
    private val client: TikramClient,
) : TikramBackend {

    /**
     * This is read outside the auth lock but cleared inside it, so writes must be visible across
     * threads.
     */
    @Volatile
    private var pendingTesterCode: String? = null

    companion object {
        private fun utcNow(): String {
            // SimpleDateFormat is not thread-safe, so each call builds its own instance. The
            // output is UTC with a literal 'Z' suffix.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format.format(Date())
        }
    }

    /** Session state backed by the live server. */
    private inner class LiveSessionRepository : SessionRepository {
        @Volatile
        private var authGeneration: Long = 0L
        private var installEpoch: InstallEpoch? = null
        @Volatile
        private var verifiedUserId: String? = null
        private val authLock = Any()
        private val mutable: MutableStateFlow<SessionState> = MutableStateFlow(initialState())

        override suspend fun requestDeviceReplacement(app: String): DeviceReplacement {
            val keys = deviceKeys ?: error("no device keys on this platform")
            // Use the verified identity of the current auth generation, refreshing
            // Me when none is known yet. Later steps fail closed if auth or
            // identity changes.
            val (generation, userId) = synchronized(authLock) {
                // A missing access token is treated the same as an identity change.
                if (sessionStore.getAccessToken() == null) {
                    throw AuthIdentityChangedException()
                }
                val knownUserId = verifiedUserId
                    ?: installEpoch?.takeIf { it.generation == authGeneration }?.userId
                // A null here means no user id is known for this generation, so Me is refreshed
                // below.
                knownUserId?.let { authGeneration to it }
            } ?: run {
                refreshMe()
                currentVerifiedIdentity()
            }
            if (!isUuid(userId)) {
                throw TikramApiException("user_id_not_uuid", 0, "The server's user id is invalid")
            }
            val deviceId = synchronized(authLock) {
                requireInstallIdentity(generation, userId)
                deviceId()
            }
            val challenge = try {
                client.withAuthGeneration(generation) { service.fetchDeviceChallenge() }
            } catch (e: TikramApiException) {
                // Only a missing challenge route (404) falls back to no
                // challenge; any other error propagates.
                if (e.status == 404) null else throw e
            }
            // Key generation and chain reading run off the caller's dispatcher.
            val body = withContext(Dispatchers.Default) {
                val chainChallenge = challenge?.takeIf { it.isNotBlank() }
                    ?: deviceId.padEnd(16, '0').take(32).lowercase()
                // The old key is dropped first, so the key that gets registered is the one created
                // for chainChallenge.
                keys.deleteKey()
                if (!keys.ensureKey(chainChallenge)) {
                    error("failed to mint a fresh challenge-bound Android Keystore device key")
                }
                val spki = keys.publicKeyDerB64() ?: error("fresh device public key unavailable")
                DeviceRegistrationIn(
                    deviceId = deviceId, app = app, publicKey = spki,
                    chain = keys.getCertificateChain(), attestationChallenge = chainChallenge,
                )
            }
            // Attach a pending tester access code; it is cleared once the
            // request succeeds.
            val code = pendingTesterCode?.takeIf { it.isNotBlank() }
            val codedBody = if (code == null) body else body.copy(
                testerAccessCode = code,
            )
            // Never hold the auth lock across a network await: confirm the
            // identity before the request, then again once its response returns.
            synchronized(authLock) { requireInstallIdentity(generation, userId) }
            val replacement = client.withAuthGeneration(generation) {
                service.requestDeviceReplacement(codedBody)
            }
            synchronized(authLock) {
                requireInstallIdentity(generation, userId)
                // The tester code is cleared only after success and a fresh identity check. A
                // failed request keeps it for the next attempt.
                pendingTesterCode = null
                val ref = PendingReplacementRef(
                    replacementId = replacement.id,
                    userId = userId,
                    deviceId = deviceId,
                    env = app,
                )
                val installIdentity = local.get("device_id")
                // The server has already accepted the replacement at this point. The ref must
                // match this user, install and app, must round-trip through encode and parse, and
                // must be written durably. Otherwise the caller gets an error instead of an
                // unsaved request.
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
    }
}
