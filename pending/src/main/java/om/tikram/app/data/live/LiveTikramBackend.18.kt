package om.tikram.app.data.live

import kotlinx.coroutines.flow.MutableStateFlow
import om.tikram.app.data.model.Me
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.net.TikramClient
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.data.repo.SessionState
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.session.LocalStore
import om.tikram.app.data.session.SessionStore

class LiveTikramBackend(
    private val sessionStore: SessionStore,
    private val local: LocalStore,
    private val beforePublishVerifiedOwner: (String) -> Unit,
    val client: TikramClient,
) : TikramBackend {
    private val contextRepo = LiveContextRepository()

    inner class LiveSessionRepository : SessionRepository {
        @Volatile
        private var verifiedUserId: String? = null
        private val authLock = Any()
        @Volatile
        private var authGeneration = 0L
        private var installEpoch: InstallEpoch? = null
        private val mutable: MutableStateFlow<SessionState> = MutableStateFlow(initialState())

        override suspend fun refreshMe(): Me {
            // Snapshot the generation before the network call so a sign-out or account switch
            // during getMe can be detected afterwards.
            val generation = synchronized(authLock) { authGeneration }
            val me = client.withAuthGeneration(generation) { client.getMe() }
            synchronized(authLock) {
                // Both checks run under the lock, so a profile is never published for a superseded
                // generation or after the token was cleared.
                if (authGeneration != generation || sessionStore.getAccessToken() == null) {
                    throw AuthIdentityChangedException()
                }
                // A different account answered than the one already verified: drop the auth state.
                if (verifiedUserId != null && verifiedUserId != me.id) {
                    invalidateAuth()
                    throw AuthIdentityChangedException()
                }
                // Runs under authLock and before any state is written, so this hook sees the new
                // owner before observers of the flow do.
                beforePublishVerifiedOwner(me.id)
                verifiedUserId = me.id
                // A verified identity replaces the install epoch.
                installEpoch = null
                local.put("user_id", me.id)
                contextRepo.update(me.contexts)
                mutable.value = mutable.value.copy(
                    signedIn = true,
                    userId = me.id,
                    me = me,
                    verifiedUserId = me.id,
                    userIdGeneration = authGeneration,
                )
            }
            return me
        }

        @Throws(AuthIdentityChangedException::class)
        suspend fun createMerchantForCurrentIdentity(create: suspend () -> UserContext): UserContext {
            val (generation, owner) = synchronized(authLock) {
                // Refuses to start without a token or a signed-in session, so nothing is created
                // without an owner.
                if (sessionStore.getAccessToken() == null || !mutable.value.signedIn) {
                    throw AuthIdentityChangedException()
                }
                authGeneration to mutable.value.userId
            }
            val created = client.withAuthGeneration(generation) { create() }
            val stillCurrent = synchronized(authLock) {
                authGeneration == generation && sessionStore.getAccessToken() != null && mutable.value.userId == owner
            }
            // The create has already run on the server, so its result is returned even when the
            // identity changed. Only the profile refresh is skipped.
            if (!stillCurrent) return created
            val me = client.withAuthGeneration(generation) { client.getMe() }
            synchronized(authLock) {
                // Publish the refreshed profile only while the same owner and auth generation are still active.
                if (
                    authGeneration != generation ||
                    sessionStore.getAccessToken() == null ||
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
                    userIdGeneration = authGeneration,
                )
            }
            return created
        }

        override suspend fun updateMe(name: String?, language: String?): Me {
            val (generation, owner) = currentVerifiedIdentity()
            val me = client.withAuthGeneration(generation) { client.updateMe(name, language) }
            synchronized(authLock) {
                requireCurrentMe(generation, owner, me)
                contextRepo.update(me.contexts)
                // Only the profile and contexts change here. userId and the generation stay as
                // they were.
                mutable.value = mutable.value.copy(me = me)
            }
            return me
        }
    }
}
