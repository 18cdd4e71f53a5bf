package om.tikram.app.data.queue

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import om.tikram.app.data.api.DevTikramApi
import om.tikram.app.data.api.TikramApi

/** Replays queued setup changes when the network allows.
 *
 *  Failed replays retry with WorkManager's backoff; once [MAX_ATTEMPTS] runs
 *  have failed, the work reports failure. The queued rows are kept either way. */
class SyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = try {
        val queue = SetupQueue(applicationContext)
        // Reads the shared api at run time, so whatever was last assigned is used.
        val changed = queue.replayNow(api)
        Log.i(TAG, "replayed ${changed.size} queued change(s)")
        Result.success()
    } catch (e: Exception) {
        Log.w(TAG, "replay attempt ${runAttemptCount + 1} failed", e)
        // runAttemptCount starts at 0, so with MAX_ATTEMPTS 5 the fifth failed run reports failure
        // instead of retrying.
        if (runAttemptCount + 1 >= MAX_ATTEMPTS) Result.failure() else Result.retry()
    }

    companion object {
        private const val TAG = "TikramSyncWorker"
        const val MAX_ATTEMPTS = 5

        /** Backend the worker replays against. */
        @Volatile
        var api: TikramApi = DevTikramApi()
    }
}
