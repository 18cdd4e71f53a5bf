package om.tikram.app.data.live

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.DeviceReplacement
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.net.TikramClient
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.data.repo.SessionState
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.session.LocalStore
import om.tikram.app.data.session.PendingReplacementRef
import om.tikram.app.data.session.SessionStore

class LiveTikramBackend(
    private val sessionStore: SessionStore,
    private val local: LocalStore,
    val client: TikramClient,
) : TikramBackend {

    private inner class LiveSessionRepository : SessionRepository {
        @Volatile
        private var authGeneration: Long = 0

        @Volatile
        private var verifiedUserId: String? = null
        private val authLock = Any()
        private val mutable: MutableStateFlow<SessionState> = MutableStateFlow(initialState())

        override suspend fun deviceReplacement(id: String): DeviceReplacement {
            // A stale install identity is refreshed once and then taken from the verified owner.
            val (generation, userId) = try {
                currentInstallIdentity()
            } catch (e: AuthIdentityChangedException) {
                refreshMe()
                currentVerifiedIdentity()
            }

            val persisted = synchronized(authLock) {
                requireInstallIdentity(generation, userId)
                val persisted = PendingReplacementRef.parse(local.get("pending_device_replacement"))
                // A missing, different or mismatched record is deleted before failing, so it is
                // not offered again.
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
                // The network call runs outside authLock, so anything read before it may have
                // changed when it returns; each later step re-checks the identity and the stored
                // record under the lock.
                client.withAuthGeneration(generation) { client.deviceReplacement(id) }
            } catch (error: TikramApiException) {
                if (error.status == 403 || error.status == 404) {
                    synchronized(authLock) {
                        requireInstallIdentity(generation, userId)
                        // Only the exact record read before the call is dropped; a different
                        // record written meanwhile is left in place.
                        if (local.get("pending_device_replacement") == persisted.encode()) {
                            local.remove("pending_device_replacement")
                        }
                    }
                }
                throw error
            }

            synchronized(authLock) {
                requireInstallIdentity(generation, userId)
                // A reply for another id, or a record that was replaced or no longer fits this
                // user, device and app, fails without changing local state.
                if (result.id != persisted.id ||
                    local.get("pending_device_replacement") != persisted.encode() ||
                    !persisted.matches(userId, local.get("device_id"), mutable.value.app)
                ) {
                    throw AuthIdentityChangedException()
                }
            }

            // A "pending" status keeps the stored record so the same replacement can be polled
            // again.
            when (result.status) {
                "confirmed", "recovered" -> synchronized(authLock) {
                    requireInstallIdentity(generation, userId)
                    // Checked again because the lock was released between the previous block and
                    // this one.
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

        override fun pendingDeviceReplacementId(): String? = synchronized(authLock) {
            // Reading also deletes a record when no access token is held or when it no longer fits
            // the current user, device and app.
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

        override fun completeDeviceReplacement(id: String) {
            synchronized(authLock) {
                val owner = verifiedUserId ?: throw AuthIdentityChangedException()
                requireCurrentOwner(authGeneration, owner)
                val stored = PendingReplacementRef.parse(local.get("pending_device_replacement"))
                // Completion also requires the device to be registered, which only the "confirmed"
                // and "recovered" path sets here.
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
    }

    companion object {
        /**
         * SimpleDateFormat is not thread-safe, so each call builds its own; Locale.US keeps the
         * digits and pattern fixed whatever the device locale.
         */
        private fun utcNow(): String {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format.format(Date())
        }
    }
}
