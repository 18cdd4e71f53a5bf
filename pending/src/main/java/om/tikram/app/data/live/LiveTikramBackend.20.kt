package om.tikram.app.data.live

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import om.tikram.app.data.model.Consent
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.net.ContextRequestSnapshot
import om.tikram.app.data.net.TikramClient
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.data.repo.SessionState
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.session.SessionStore

internal class LiveTikramBackend(

    private val sessionStore: SessionStore,

    private val transport: String,

    private val client: TikramClient,

) : TikramBackend {

    private data class PollScope(
        val generation: Long,
        val owner: String?,
        val context: ContextRequestSnapshot,
        val signedIn: Boolean,
    )

    private data class RoundPollKey(val scope: PollScope, val roundId: String)

    private inner class LiveSessionRepository : SessionRepository {
        @Volatile
        private var authGeneration: Long = 0L

        @Volatile
        private var verifiedUserId: String? = null

        private val authLock = Any()

        private val mutable = MutableStateFlow(initialState())

        override suspend fun setConsent(kind: String, given: Boolean, version: String?): Consent {
            val (generation, owner) = currentVerifiedIdentity()
            val activeClient = getClient()
            val consent = activeClient.withAuthGeneration(generation) { consentRequest(kind, given, version) }
            synchronized(authLock) {
                // The request suspended without the lock, so identity is checked again; a sign-out
                // or user switch meanwhile throws instead of writing this consent into another
                // session's state.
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
            // Owner and generation are read under one lock so they describe the same session.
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
            val token = synchronized(authLock) {
                // Returns null without signing out when the caller's view of the identity is
                // already stale.
                if (authGeneration != expectedGeneration || verifiedUserId != expectedOwner) return null
                sessionStore.accessToken
            }
            if (transport == "msg" && token != null) {
                var revoked: Long? = null
                getClient().beginMessageSignOut(
                    token,
                    isCurrent = { authGeneration == expectedGeneration && verifiedUserId == expectedOwner },
                ) { revoked = invalidateAuth() }
                revoked?.let { generation ->
                    synchronized(authLock) {
                        // onRevoked runs only if no newer generation appeared after the
                        // invalidation.
                        if (authGeneration == generation) onRevoked()
                    }
                }
                return revoked
            }
            // Cancellation is held rather than rethrown here so the local revocation below still
            // runs; it is rethrown at the end. Other failures are ignored, so the server sign-out
            // is best effort.
            val cancellation = if (token != null) {
                try {
                    val activeClient = getClient()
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
            val revoked = synchronized(authLock) {
                if (authGeneration != expectedGeneration || verifiedUserId != expectedOwner) return null
                val generation = invalidateAuth()
                onRevoked()
                generation
            }
            synchronized(authLock) {
                // A later sign-in bumps the generation, so the state is reset only if nothing
                // newer has replaced it.
                if (authGeneration == revoked) mutable.value = SessionState(false, authGeneration = authGeneration)
            }
            cancellation?.let { throw it }
            return revoked
        }
    }

}
