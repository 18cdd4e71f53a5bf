package om.tikram.app.data.live

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import om.tikram.app.data.cmf.CmfCodec
import om.tikram.app.data.cmf.CmfList
import om.tikram.app.data.model.HomeHistory
import om.tikram.app.data.model.HomeHistoryLook
import om.tikram.app.data.model.JobLocationResult
import om.tikram.app.data.model.JobLocationSelection
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.PriceCard
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.net.ContextRequestSnapshot
import om.tikram.app.data.net.TikramService
import om.tikram.app.data.repo.AskRepository
import om.tikram.app.data.repo.ContextRepository
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.session.Hex
import om.tikram.app.data.session.LocalStore

class LiveTikramBackend(
    private val local: LocalStore,
    private val sessionRepo: LiveSessionRepository,
    private val service: TikramService,
) : TikramBackend {

    inner class LiveAskRepository : AskRepository {
        override suspend fun saveJobLocation(
            specId: String,
            expectedVersion: Int,
            homeId: String,
            roomId: String,
            clientRequestId: String?,
        ): JobLocationResult {
            val selection = JobLocationSelection(homeId, roomId, clientRequestId, expectedVersion)
            val saved = getService().saveJobLocation(specId, selection)
            return JobLocationResult(selection, saved)
        }
        override suspend fun media(id: String): Media? = getService().media(id)
        override suspend fun priceCards(jobSpecId: String): List<PriceCard> =
            getService().priceCards(jobSpecId)

        // The household is not sent on the GET; the reply is scoped to it locally.
        override suspend fun homeHistory(
            specId: String,
            householdId: String,
            category: String?,
            leaf: String?,
        ): HomeHistoryLook {
            val reply = getService().homeHistory(specId, category, leaf)
            return HomeHistory.scoped(reply, householdId)
        }
        override suspend fun decideHomeHistory(
            specId: String, householdId: String, yes: Boolean, damageNote: String?,
        ): HomeHistoryLook {
            val reply = getService().postHomeHistory(specId,
                HomeHistory.decisionBody(householdId, yes, damageNote))
            return HomeHistory.scoped(reply, householdId)
        }
        override suspend fun approveHomeHistory(
            specId: String, householdId: String, add: Boolean, text: String,
        ): HomeHistoryLook {
            val reply = getService().postHomeHistory(specId,
                HomeHistory.approvalBody(householdId, add, text))
            return HomeHistory.scoped(reply, householdId)
        }
        override suspend fun revisitHomeHistory(
            specId: String, householdId: String, revisit: Boolean,
        ): HomeHistoryLook {
            val reply = getService().postHomeHistory(specId,
                HomeHistory.revisitBody(householdId, revisit))
            return HomeHistory.scoped(reply, householdId)
        }
    }

    inner class LiveContextRepository : ContextRepository {
        private val selectionLock = Any()
        private var selectionEpoch = 0L
        private val selectionChangesMutable = MutableStateFlow(0L)
        /**
         * The list must be initialized before current, because current's initial pick reads
         * list.value.
         */
        private val list = MutableStateFlow(loadCached())
        /**
         * Startup picks the stored active key, then the default context, then the first one; the
         * result is null when nothing is cached.
         */
        private val current = MutableStateFlow(pick(list.value, local.get("active_context")))
        override val contexts: StateFlow<List<UserContext>> = list.asStateFlow()
        override val active: StateFlow<UserContext?> = current.asStateFlow()
        override val selectionChanges: StateFlow<Long> = selectionChangesMutable.asStateFlow()

        fun <T> withSelectionLock(action: () -> T): T = synchronized(selectionLock) { action() }
        /**
         * Callers must hold selectionLock. The field and the flow always move together, so
         * selectionChanges emits every new epoch.
         */
        private fun setSelectionEpoch(value: Long) {
            selectionEpoch = value
            selectionChangesMutable.value = value
        }
        override val selectionVersion: Long
            get() = synchronized(selectionLock) { selectionEpoch }

        /**
         * Any decode failure yields an empty list, so a corrupt cache cannot make construction
         * throw.
         */
        private fun loadCached(): List<UserContext> {
            return try {
                local.get("contexts_cmf")?.let { stored ->
                    CmfCodec.decodeList(Hex.decode(stored)).objects().map { UserContext.fromCmf(it) }
                } ?: emptyList()
            } catch (_: Exception) { emptyList() }
        }

        private fun pick(options: List<UserContext>, key: String?): UserContext? =
            options.find { it.key == key } ?: options.find { it.isDefault } ?: options.firstOrNull()

        /**
         * Everything happens under selectionLock, so snapshot readers never see the new list with
         * the old epoch or active context.
         */
        fun update(newList: List<UserContext>) {
            synchronized(selectionLock) {
                list.value = newList
                // An empty list stores null rather than an encoded empty list.
                local.put("contexts_cmf", when {
                    newList.isEmpty() -> null
                    else -> Hex.encode(CmfCodec.encode(CmfList(newList.map { it.toCmf() })))
                })
                // Re-resolve the active key against the new list; the epoch only
                // moves when the selected key or its headers change.
                val resolved: UserContext? = pick(newList, current.value?.key ?: local.get("active_context"))
                // Both comparisons must run before current.value is replaced below.
                val changedSelection = resolved?.key != current.value?.key
                val changedHeaders = resolved?.headers() != current.value?.headers()
                // For example, if the epoch is 3 and the key moves from A to B, it becomes 4 and
                // selectionChanges emits 4.
                if (changedSelection) {
                    setSelectionEpoch(selectionEpoch + 1)
                    clearReadCaches()
                } else if (changedHeaders) {
                    // Same key, but its request headers changed.
                    setSelectionEpoch(selectionEpoch + 1)
                    clearReadCaches()
                }
                // Current is assigned after the epoch bump but inside the same lock, so readers
                // see both changes at once. An empty list leaves it null.
                current.value = resolved
                local.put("active_context", resolved?.key)
            }
        }

        /**
         * Key, headers and epoch are read under one lock, so they always describe the same
         * selection.
         */
        fun requestSnapshot(): ContextRequestSnapshot {
            return synchronized(selectionLock) {
                val context = current.value
                ContextRequestSnapshot(
                    key = context?.key,
                    headers = context?.headers().orEmpty(),
                    selectionEpoch = selectionEpoch,
                )
            }
        }

        /**
         * Headers are not compared because any header change in update already moves the epoch.
         */
        fun matchesRequestSnapshot(snapshot: ContextRequestSnapshot): Boolean {
            return synchronized(selectionLock) {
                selectionEpoch == snapshot.selectionEpoch &&
                    current.value?.key == snapshot.key
            }
        }

        override suspend fun refresh(): List<UserContext> {
            sessionRepo.refreshMe()
            return list.value
        }

        fun remember(context: UserContext) {
            // Adds a context whose key is not in the list yet.
            if (list.value.none { it.key == context.key }) update(list.value + context)
        }
    }

    companion object {
        // Current time as an ISO-8601 UTC timestamp.
        private fun utcNow(): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date())
    }
}
