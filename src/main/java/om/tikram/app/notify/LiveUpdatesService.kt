/*
 * Keeps live updates flowing while the app is in the background. `onCreate` marks the service
 * running and puts it in the foreground with an ongoing notification built from the current work
 * decision and snapshot. It then holds live updates and launches two collectors on one scope. The
 * first turns delivered events into system notifications while the app is out of sight. The second
 * stops the service, or rewrites the ongoing notification, each time the work or the snapshot
 * changes. `onDestroy` undoes this in reverse: it clears `running`, cancels the collectors and
 * releases the hold.
 */
package om.tikram.app.notify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.events.ActiveWork
import om.tikram.app.events.EventPolicy
import om.tikram.app.events.WatchSnapshot
import om.tikram.app.events.WorkDecision

/**
 * The foreground service behind the ongoing "happening right now" notification
 * ([NotificationIds.ONGOING] on the [NotificationChannels.LIVE] channel). While it runs it holds
 * live updates as [LiveUpdates.HOLDER_SERVICE], so events keep flowing with the app in the
 * background, and posts them ([SystemNotifier.post]); it stops itself once there is no live work
 * left.
 */
class LiveUpdatesService : Service() {

    /**
     * A `SupervisorJob` means a failure in one collector does not cancel the other. Work runs on
     * the main thread until `onDestroy` cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        running = true
        val live = LiveUpdates.get(this)
        val notifier = SystemNotifier(this)
        // The system wants the notification within seconds of the start.
        ServiceCompat.startForeground(
            this,
            NotificationIds.ONGOING,
            ongoing(live, notifier, live.work.value, live.snapshot.value),
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        // The hold is taken after the foreground start and is released again in `onDestroy`.
        live.acquire(LiveUpdates.HOLDER_SERVICE)
        scope.launch {
            // With the app out of sight an event reaches the person as a notification; in sight,
            // the in-app layer shows it instead.
            live.events.collect { delivered ->
                val origin = delivered.origin ?: return@collect
                if (live.foreground.value) return@collect
                // With no notification owner, the event is dropped rather than posted.
                val watcher = live.notificationOwner() ?: return@collect
                val model = live.model
                val snapshot = live.snapshot.value
                // The reference is taken from the snapshot's jobs and leads and the model's
                // followed job ids, as they stand when the event arrives.
                val reference = NotificationCopy.refOf(
                    delivered.event,
                    snapshot.jobs,
                    snapshot.leads.orEmpty(),
                    model.jobId,
                    model.awardedJobId,
                    model.jobRef,
                )
                // The owner lookup is passed in as a function, not only the `watcher` read above.
                // The language comes from the process session at the time of posting.
                live.notificationFence.postIfCurrent(delivered.sourceEpoch, origin, watcher, live::notificationOwner) {
                    notifier.post(delivered, ProcessSession.get(this@LiveUpdatesService).language, model.category, reference)
                }
            }
        }
        scope.launch {
            // Either flow changing gives a new pair. Each pair either stops the service or
            // replaces the notification under the same `ONGOING` id.
            combine(live.work, live.snapshot) { decision, snapshot -> decision to snapshot }.collect { (decision, snapshot) ->
                if (!ActiveWork.shouldRun(decision, live.notificationsEnabled())) {
                    stopSelf()
                } else {
                    notifier.update(NotificationIds.ONGOING, ongoing(live, notifier, decision, snapshot))
                }
            }
        }
    }

    /**
     * The system does not recreate this service by itself after killing it. It starts again only
     * through `start`.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onDestroy() {
        running = false
        scope.cancel()
        // The hold is released only when `peek()` gives an instance.
        LiveUpdates.peek()?.release(LiveUpdates.HOLDER_SERVICE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** The ongoing note for [decision] over what [snapshot] holds of the followed job, round and leads. */
    private fun ongoing(live: LiveUpdates, notifier: SystemNotifier, decision: WorkDecision, snapshot: WatchSnapshot) =
        run {
            // The followed job is looked up in the snapshot by `model.jobId`. The staff flag comes
            // from the currently active context.
            val model = live.model
            val copy = NotificationCopy.ongoing(
                decision,
                snapshot.round,
                model.jobId?.let { snapshot.jobs[it] },
                snapshot.leads.orEmpty(),
                staff = EventPolicy.visitOnly(model.backend.contexts.active.value),
                jobs = snapshot.jobs.values,
            )
            val res = notifier.resources(ProcessSession.get(this).language)
            val body = copy.body.resolve(res)
            // Without an action link, tapping the notification opens "hm-home".
            val open = notifier.contentIntent(copy.actionLink ?: DeepLink("hm-home"), NotificationIds.ONGOING)
            val builder = NotificationCompat.Builder(this, NotificationChannels.LIVE)
                .setSmallIcon(R.drawable.ic_stat_tikram)
                .setColor(ContextCompat.getColor(this, R.color.tikram_notification))
                .setContentTitle(copy.title.resolve(res))
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(NotificationCopy.expandedText(body, copy.summary?.resolve(res))))
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open)
            // An unparseable `countdownTo` leaves the notification without a countdown. A parsed
            // instant becomes a counting-down chronometer.
            copy.countdownTo?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() }?.let { at ->
                builder.setWhen(at).setShowWhen(true).setUsesChronometer(true).setChronometerCountDown(true)
            }
            // The action button fires the same intent as tapping the notification.
            copy.action?.let { builder.addAction(0, it.resolve(res), open) }
            builder.build()
        }

    companion object {
        /** True from the service's creation until its end. */
        @Volatile
        var running: Boolean = false
            private set

        fun start(context: Context) {
            // A foreground-service start obliges the service to call `startForeground` soon, which
            // `onCreate` does first.
            ContextCompat.startForegroundService(context, Intent(context, LiveUpdatesService::class.java))
        }

        fun stop(context: Context) {
            // Stopping the service runs `onDestroy`, which releases the live-updates hold.
            context.stopService(Intent(context, LiveUpdatesService::class.java))
        }
    }
}
