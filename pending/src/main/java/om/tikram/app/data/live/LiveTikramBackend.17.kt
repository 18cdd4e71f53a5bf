package om.tikram.app.data.live

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.DeviceStatus
import om.tikram.app.data.net.TikramClient
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.data.repo.SessionState
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.session.DeviceKeys
import om.tikram.app.data.session.LocalStore

class LiveTikramBackend(
    private val local: LocalStore,
    private val transport: String,
    val client: TikramClient,
) : TikramBackend {
    /**
     * Volatile because it is read outside authLock.
     */
    @Volatile
    private var pendingTesterCode: String? = null

    override val session: SessionRepository = LiveSessionRepository()

    private inner class LiveSessionRepository : SessionRepository {
        private val authLock = Any()
        private val mutable = MutableStateFlow(initialState())

        override val state: StateFlow<SessionState> = mutable

        override fun setPendingTesterCode(code: String?) {
            // Whitespace-only or empty codes are stored as null.
            pendingTesterCode = code?.trim()?.takeIf { it.isNotEmpty() }
        }

        // Register keys → status. If the current device id is taken or retired, rotate to a
        // fresh id once and retry. Identity checks, the id claim and the discard run under
        // authLock.
        override suspend fun postRegistration(
            keys: DeviceKeys,
            userId: String,
            app: String,
            generation: Long,
            allowFreshId: Boolean,
        ): DeviceStatus = try {
            // The id is read under the same lock as the identity check, so both come from one
            // state.
            val deviceId = synchronized(authLock) {
                requireInstallIdentity(generation, userId)
                deviceId()
            }
            // Fetch the registration challenge under the authenticated generation. A 404
            // means there is no challenge route; any other failure is rethrown.
            val challenge = try {
                client.withAuthGeneration(generation) {
                    postRegistrationChallenge(this@LiveTikramBackend)
                }
            } catch (e: TikramApiException) {
                if (e.status == 404) null else throw e
            }
            // A pending invite code goes out with this registration body and is cleared once
            // the registration succeeds.
            val inviteCode = pendingTesterCode
            val body = withContext(Dispatchers.Default) {
                postRegistrationBody(challenge, keys, userId, deviceId, app, this@LiveTikramBackend)
            }.let { if (inviteCode.isNullOrBlank()) it else it.copy(inviteCode = inviteCode) }
            // The challenge fetch and body build suspend, so the install identity is checked again
            // before the status call uses it.
            synchronized(authLock) {
                requireInstallIdentity(generation, userId)
            }
            client.withAuthGeneration(generation) {
                postRegistrationStatus(this@LiveTikramBackend, body)
            }.also {
                synchronized(authLock) {
                    // Checked again after the response arrives so a reply for a replaced
                    // generation or user never marks this install registered.
                    requireInstallIdentity(generation, userId)
                    pendingTesterCode = null
                    local.put("device_registered", "1")
                    mutable.value = mutable.value.copy(deviceRegistered = true)
                }
            }
        } catch (e: TikramApiException) {
            // Only these two codes lead to rotation; every other API error is rethrown.
            val deviceDead = e.code == "device_id_taken" || e.code == "device_id_retired"
            if (allowFreshId && deviceDead && transport != "msg") {
                // Drop the stored id and keys atomically under authLock, then retry once
                // without allowing another rotation. The msg transport never rotates.
                synchronized(authLock) {
                    requireInstallIdentity(generation, userId)
                    local.remove("device_id", "device_registered")
                    keys.discard()
                }
                // With allowFreshId false, a second taken or retired error is rethrown, so there
                // are at most two attempts.
                postRegistration(keys, userId, app, generation, allowFreshId = false)
            } else {
                throw e
            }
        }
    }
}
