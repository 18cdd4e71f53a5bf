package om.tikram.app.data.live

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.Me
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.net.TikramClient
import om.tikram.app.data.net.TikramService
import om.tikram.app.data.repo.ContextRepository
import om.tikram.app.data.repo.HomeRepository
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.session.LocalStore

class LiveTikramBackend(
    val client: TikramClient,
    private val local: LocalStore,
) : TikramBackend {

    val service: TikramService = client.service
    private val sessionRepo = LiveSessionRepository()
    private val contextRepo = LiveContextRepository()

    // ----------------------------------------------------------- contexts

    private inner class LiveContextRepository : ContextRepository {
        private val list = MutableStateFlow(loadCached())
        private var selectionEpoch = 0L
        private val selectionLock = Any()
        private val current: MutableStateFlow<UserContext?> = MutableStateFlow(
            pick(list.value, local.get("active_context")),
        )

        override val contexts: StateFlow<List<UserContext>> = list.asStateFlow()
        override val active: StateFlow<UserContext?> = current.asStateFlow()

        override fun switchTo(context: UserContext) {
            // Epoch, cache clearing, active context and stored key change under one lock, so
            // concurrent switches cannot interleave these steps.
            synchronized(selectionLock) {
                // A repeat switch to an equal context with the same headers is a no-op, so caches
                // survive and the epoch stays put.
                if (current.value == context &&
                    current.value?.headers() == context.headers()) return
                // Bumped only on a real switch, before caches clear and the new context becomes
                // visible.
                selectionEpoch++
                clearReadCaches()
                current.value = context
                // Persisted under the same key read at startup, so the choice survives a restart.
                local.put("active_context", context.key)
            }
        }

        override suspend fun makeDefault(context: UserContext): Me {
            // Generation and owner are captured before the request and passed back to meUpdated,
            // tying the result to the identity verified before the call.
            val (generation, ownerKey) = sessionRepo.currentVerifiedIdentity()
            val me = client.withAuthGeneration(generation) { makeDefaultMe(context) }
            sessionRepo.meUpdated(me, generation, ownerKey)
            return me
        }

        override suspend fun assumePersona(persona: String): List<UserContext> {
            val (generation, ownerKey) = sessionRepo.currentVerifiedIdentity()
            val me = client.withAuthGeneration(generation) { assumePersonaMe(persona) }
            sessionRepo.meUpdated(me, generation, ownerKey)
            return list.value
        }
    }

    // --------------------------------------------------------------- home

    private inner class LiveHomeRepository : HomeRepository {
        private suspend fun customerHouseholdId(): String? {
            val active = contextRepo.active.value
            // Only a customer context that carries a household id short-circuits the lookup.
            if (active != null && active.kind == "customer" && active.householdId != null) {
                return active.householdId
            }
            // Fall back to the cached profile, then to a fresh one from the service.
            sessionRepo.state.value.me?.households?.firstOrNull()?.let { return it.id }
            // Null when the fresh profile lists no households; a service failure propagates.
            return service.me().households.firstOrNull()?.id
        }

        override suspend fun household(): Household? =
            customerHouseholdId()?.let { service.household(it) }

        override suspend fun preferences(): StylePreferences =
            service.householdPreferences(
                customerHouseholdId() ?: throw TikramApiException("not_found", 404, "No household"),
            )

        override suspend fun savePreferences(style: StylePreferences): StylePreferences =
            service.saveHouseholdPreferences(
                customerHouseholdId() ?: throw TikramApiException("not_found", 404, "No household"),
                style,
            )

        override suspend fun historyUse(): HomeHistoryUse {
            // No household means Ask, without a network call.
            val id = customerHouseholdId() ?: return HomeHistoryUse.Ask
            // A 404 from the service falls back to Ask.
            return try {
                service.historyUse(id)
            } catch (e: TikramApiException) {
                // Only 404 maps to Ask; every other API error is rethrown.
                if (e.status == 404) HomeHistoryUse.Ask else throw e
            }
        }

        override suspend fun saveHistoryUse(use: HomeHistoryUse): HomeHistoryUse =
            service.saveHistoryUse(
                customerHouseholdId() ?: throw TikramApiException("not_found", 404, "No household"),
                use,
            )

    }
}
