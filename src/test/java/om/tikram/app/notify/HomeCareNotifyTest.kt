/*
 * Runs HomeCareNotify.refresh as its worker would, on Robolectric's settable clock. A reminder due
 * today is only scheduled while the clock reads late morning in Muscat. Once the clock moves to
 * the next morning, the reminder is posted on its channel. WorkManager runs on a synchronous
 * executor, and the notification is looked up by the id that HomeCareNotify derives from the item.
 */
package om.tikram.app.notify

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.utils.SynchronousExecutor
import java.time.Instant
import om.tikram.app.data.session.PrefsLocalStore
import om.tikram.app.feature.care.HomeCarePlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// notify/ is instrumented so that HomeCareNotify's System.currentTimeMillis reads Robolectric's
// clock, which the test sets.
@Config(instrumentedPackages = ["om.tikram.app.notify"])
@RunWith(RobolectricTestRunner::class)
class HomeCareNotifyTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun aDueReminderIsScheduledThenPostedInTheMorningWindow() {
        // WorkManager is set up before any refresh, so work enqueued by refresh has an instance to
        // go to. SynchronousExecutor runs its tasks inline on the calling thread.
        WorkManager.initialize(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // 11:00 in Muscat (UTC+4): past the worker's morning window.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-03-10T07:00:00Z").toEpochMilli())
        val local = PrefsLocalStore(app)
        local.put("user_id", "user-salim")
        local.put("active_context", "customer|household-1|owner|home-1")
        // Opts the item in and dates it to the day the clock shows, so it is due when refresh
        // first runs.
        HomeCarePlan(local).run {
            optIn("ac-service")
            setDate("ac-service", "2026-03-10")
        }
        val id = HomeCareNotify.notificationId("ac-service")

        HomeCareNotify.refresh(app, fromWorker = true)
        // Nothing is posted at 11:00 local, even though the item is due.
        assertNull(manager.getNotification(id))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(HomeCareNotify.WORK_NAME).get()
        // WorkManager may already be running it; either way the periodic work stands.
        assertFalse(work.single().state.isFinished)

        // 09:00 the next morning.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-03-11T05:00:00Z").toEpochMilli())
        HomeCareNotify.refresh(app, fromWorker = true)
        assertEquals("bayti", manager.getNotification(id).channelId)
    }
}
