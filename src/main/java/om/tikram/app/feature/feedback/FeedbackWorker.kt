package om.tikram.app.feature.feedback

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlin.ranges.coerceIn

/**
 * Drains the feedback outbox in the background, scheduling a further pass
 * when the flush asks for a retry.
 */
class FeedbackWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val outbox = FeedbackOutbox.get(applicationContext)
        val pass = outbox.flushNow(scheduleRetries = false)

        // When a retry is wanted but no further retry may be scheduled, the work simply ends and
        // the outbox waits for the next trigger.
        if (pass.retry && !outbox.canScheduleRetry()) return Result.success()

        return if (!pass.retry) {
            Result.success()
        } else {
            scheduleAfterPass(pass) { delayS -> FeedbackOutbox.schedule(applicationContext, delayS) }
        }
    }

    companion object {
        /**
         * Calls [schedule] once with the requested delay when [result] asks for
         * a retry. The worker itself always reports success.
         */
        internal fun scheduleAfterPass(
            result: FlushResult,
            schedule: (delayS: Long) -> Unit,
        ): ListenableWorker.Result {
            if (!result.retry) return ListenableWorker.Result.success()

            // Capped at ten minutes even if the server hints longer.
            schedule(result.delayS.coerceIn(0L, 600L))
            // Reports success even after scheduling, so retry timing comes from [schedule] rather
            // than WorkManager's backoff.
            return ListenableWorker.Result.success()
        }
    }
}
