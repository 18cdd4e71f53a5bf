package om.tikram.app.data.queue

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import om.tikram.app.data.api.HomeCreate
import om.tikram.app.data.api.TikramApi
import om.tikram.app.data.api.TikramApiException
import java.util.concurrent.TimeUnit

/** Enqueues setup changes locally and hands the network to WorkManager.
 *
 *  [clock] stamps queued rows; it defaults to wall-clock ms. */
class SetupQueue(
    context: Context,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val appContext = context.applicationContext
    private val dao = TikramDatabase.get(appContext).queuedChanges()

    /** Queue a HomeCreate: persist locally, then ask WorkManager to sync when
     *  the network allows. Returns the queued row. */
    suspend fun enqueueHome(body: HomeCreate): QueuedChange {
        // The row id is the body's clientId, and replay sends that same id with the create
        // request.
        val row = QueuedChange(
            id = body.clientId,
            kind = "HOME_CREATE",
            payloadJson = LocalRowFormat.encodeToString(HomeCreate.serializer(), body),
            clientAtMillis = clock(),
        )
        // The row is stored before any scheduling, so a worker that starts now still finds it.
        dao.insert(row)
        scheduleSync()
        return row
    }

    /** Live queue state for the UI. */
    fun pending(): Flow<List<QueuedChange>> = dao.pending()

    suspend fun pendingNow(): List<QueuedChange> = dao.pendingNow()

    /** Replay every pending setup change against [api]. Returns the rows
     *  changed this pass. */
    suspend fun replayNow(api: TikramApi): List<QueuedChange> {
        val changed = mutableListOf<QueuedChange>()
        // Rows are replayed one at a time; an exception other than TikramApiException ends the
        // pass and leaves the rest for the next run.
        for (row in dao.pendingNow()) {
            when (row.kind) {
                "HOME_CREATE" -> {
                    val body = LocalRowFormat.decodeFromString(
                        HomeCreate.serializer(), row.payloadJson,
                    )
                    try {
                        val home = api.createHome(row.id, body)
                        dao.markSynced(row.id, home.id)
                    } catch (e: TikramApiException) {
                        // Unretryable: surface the code, keep the local row.
                        dao.markRejected(row.id, e.code)
                    }
                    // Other errors propagate so the WorkManager job retries.
                }
                else -> dao.markRejected(row.id, "Unknown change kind ${row.kind}")
            }
            // Re-reading the row makes the result carry its status after marking; a row that can't
            // be read back is left out.
            dao.byId(row.id)?.let(changed::add)
        }
        return changed
    }

    fun scheduleSync() {
        // Retries back off exponentially from 30 seconds, and run only while a network is
        // connected.
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(SetupQueue.UNIQUE_SYNC_WORK)
            .build()
        // APPEND_OR_REPLACE: a new sync runs after one already scheduled or running, so newly
        // queued rows are picked up.
        // If scheduling fails, the queue has already persisted the row.
        runCatching {
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                SetupQueue.UNIQUE_SYNC_WORK,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }.onFailure { Log.w(TAG, "setup sync not scheduled; the rows stay pending", it) }
    }

    companion object {
        private const val TAG = "SetupQueue"
        /**
         * Used both as the unique work name and as the request's tag.
         */
        const val UNIQUE_SYNC_WORK = "tikram-setup-sync"

        // Local persistence only. Ignoring unknown keys keeps older rows
        // readable if fields are added later.
        private val LocalRowFormat = Json { ignoreUnknownKeys = true }
    }
}
