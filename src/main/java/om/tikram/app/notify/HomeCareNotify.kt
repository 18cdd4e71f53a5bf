package om.tikram.app.notify

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import om.tikram.app.R
import om.tikram.app.data.session.PrefsLocalStore
import om.tikram.app.feature.care.CareDelivery
import om.tikram.app.feature.care.CareDeliveryGuard
import om.tikram.app.feature.care.CareTask
import om.tikram.app.feature.care.HomeCarePlan
import om.tikram.app.feature.care.MuscatClock
import om.tikram.app.feature.care.careTitleRes

/**
 * Local home-care reminders, kept fresh by a periodic worker.
 */
object HomeCareNotify {
    private const val ACTION_SALT = 1605
    const val WORK_NAME = "tikram-home-care"

    /**
     * Runs one delivery pass, then keeps the periodic worker only while an
     * opted-in task has a due date. Returns whether the pass changed anything.
     */
    fun refresh(context: Context, fromWorker: Boolean): Boolean {
        val app = context.applicationContext
        val session = ProcessSession.get(app)
        // Channels are installed before any post, using resources in the session language so
        // channel names follow it.
        NotificationChannels.install(app, SystemNotifier(app).resources(session.language))

        val local = PrefsLocalStore(app)
        val plan = HomeCarePlan(local)
        // Without an owner token there is nobody to remind, so the worker is stopped and nothing
        // is posted.
        if (plan.ownerToken() == null) {
            cancel(app)
            return false
        }
        // One timestamp feeds both the day and the hour, so they cannot fall on different sides of
        // midnight.
        val now = System.currentTimeMillis()
        val notifier = SystemNotifier(app)
        return CareDelivery(local).pass(
            MuscatClock.today(now),
            MuscatClock.hour(now),
            fromWorker,
            notifier.canPost(),
        ) { task, owner, contextKey -> post(app, notifier, task, contextKey, owner) }
            .also {
                // This runs after the pass so it sees the pass's own updates. The worker stays
                // scheduled only while some opted-in task has a due date.
                val any = plan.snapshot().rows.values.any { it.optedIn && it.dueOn != null }
                if (any) schedule(app) else cancel(app)
            }
    }

    /** Removes the reminder of one task. */
    fun cancelTask(context: Context, taskId: String) {
        NotificationManagerCompat.from(context).cancel(notificationId(taskId))
    }

    /**
     * Forget every reminder of the signed-out owner: [CareDeliveryGuard] finishes
     * or revokes delivery and then every reminder and the worker are cancelled.
     */
    fun signOut(context: Context, finishing: Boolean) {
        val app = context.applicationContext
        val local = PrefsLocalStore(app)
        val guard = CareDeliveryGuard
        // cancelAll runs as the guard's callback, after it finishes or revokes delivery.
        if (finishing) guard.finish(local) { cancelAll(app) } else guard.revoke(local) { cancelAll(app) }
    }

    private fun cancelAll(app: Context) {
        // Every task's reminder is cancelled, whether or not one was posted.
        CareTask.entries.forEach { cancelTask(app, it.id) }
        cancel(app)
    }

    /**
     * Posts one task's reminder, with book, snooze and done actions, and a
     * neutral public version for the lock screen.
     */
    private fun post(
        context: Context,
        notifier: SystemNotifier,
        task: CareTask,
        contextKey: String?,
        owner: String,
    ) = run {
        val res = notifier.resources(ProcessSession.get(context).language)
        val title = res.getString(careTitleRes(task))
        val body = if (task.gas) res.getString(R.string.hc_gas_ntf) else res.getString(R.string.hc_ntf_body, title)
        val id = notificationId(task.id)
        val link = DeepLink(
            "hm-care", "customer", contextKey,
            careTaskId = task.id, careOwner = owner,
        )
        // The lock-screen version shows only the brand and the generic title, never the task
        // itself.
        val public = NotificationCompat.Builder(context, "bayti")
            .setSmallIcon(R.drawable.ic_stat_tikram)
            .setContentTitle(res.getString(R.string.ntf_brand))
            .setContentText(res.getString(R.string.hc_title))
            .build()
        // Category "status" and LOW priority: present but unobtrusive, and not
        // a heads-up interruption.
        val builder = NotificationCompat.Builder(context, "bayti")
            .setSmallIcon(R.drawable.ic_stat_tikram)
            .setColor(ContextCompat.getColor(context, R.color.tikram_notification))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .setAutoCancel(true)
            .setGroup("care:${task.id}")
            .setContentIntent(notifier.contentIntent(link, id))
            // Each action gets its own request code derived from the notification id.
            .addAction(0, res.getString(R.string.hc_book), notifier.contentIntent(link.copy(careAction = "book"), id xor ACTION_SALT))
            .addAction(0, res.getString(R.string.hc_snooze), notifier.contentIntent(link.copy(careAction = "snooze"), id xor (ACTION_SALT * 2)))
            .addAction(0, res.getString(R.string.hc_done), notifier.contentIntent(link.copy(careAction = "done"), id xor (ACTION_SALT * 4)))
        notifier.update(id, builder.build())
    }

    private fun schedule(context: Context) {
        // KEEP leaves an already enqueued worker untouched, so repeated refreshes do not restart
        // the six-hour period.
        val request = PeriodicWorkRequestBuilder<HomeCareWorker>(6, TimeUnit.HOURS).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    private fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }

    /**
     * A stable id derived from the task id; a hash of exactly 4821 is moved
     * up by one.
     */
    fun notificationId(taskId: String): Int {
        // The id depends only on the task id, so cancelTask finds the posted reminder without any
        // stored state.
        val raw = "care:$taskId".hashCode()
        return if (raw == NotificationIds.ONGOING) raw + 1 else raw
    }
}
