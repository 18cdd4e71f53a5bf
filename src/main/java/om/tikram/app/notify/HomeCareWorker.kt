package om.tikram.app.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Periodic background refresh of the home-care reminders. */
class HomeCareWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * The refresh itself reschedules or cancels this worker, so a run may end its own periodic
     * work.
     */
    override suspend fun doWork(): Result {
        HomeCareNotify.refresh(applicationContext, fromWorker = true)
        // The outcome of the refresh is not a failure signal; the work always succeeds.
        return Result.success()
    }
}
