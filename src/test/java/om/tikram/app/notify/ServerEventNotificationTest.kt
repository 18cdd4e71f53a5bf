/*
 * Runs LongPollServerEvents over the fake backend with the thread long poll off, changes the job's
 * state on the server, wakes the watcher and reads the event it emits. The first test hands that
 * event to SystemNotifier and checks it is posted on the visit channel only once
 * POST_NOTIFICATIONS is granted. The second wraps the poll source so its first change-order fetch
 * fails, then checks the approval event still arrives.
 */
package om.tikram.app.notify

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.IOException
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.events.LongPollServerEvents
import om.tikram.app.events.PollSource
import om.tikram.app.events.ServerEvent
import om.tikram.app.events.WatchTargets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerEventNotificationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun aJobChangeOnTheServerIsPostedOnItsChannelOnlyWhilePostingIsGranted() = runBlocking {
        val backend = FakeTikramBackend().apply { jobState.value = FakeFixtures.job("booked", "confirmed") }
        val context = FakeFixtures.salimContext
        val targets = MutableStateFlow(
            WatchTargets(signedIn = true, contextKey = context.key, contextKind = "customer", jobId = FakeFixtures.JOB_ID),
        )
        val watcher = LongPollServerEvents(PollSource.of(backend), targets, { LongPollServerEvents.Config(threadLongPoll = false) })
        // Collecting starts before the state change so the emitted event cannot be missed, and the
        // timeout keeps a lost event from hanging the test.
        val next = async(Dispatchers.Default) { withTimeout(10_000) { watcher.events.first() } }
        // The first poll only takes the job in as it stands; the change after it is the event.
        withTimeout(10_000) { watcher.snapshot.first { FakeFixtures.JOB_ID in it.jobs } }
        backend.jobState.value = FakeFixtures.job("en_route", "on_the_way")
        // Asks the watcher to poll again so it picks up the job now in en_route.
        watcher.wake()
        val event = next.await()
        assertEquals("en_route", (event as ServerEvent.JobStatusChanged).status)

        // Installs the channels the notifier posts onto, then denies the permission so that the
        // first post leaves no notification.
        NotificationChannels.install(app)
        val notifier = SystemNotifier(app)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notifier.post(Delivered(event, context), null, null, null)
        assertTrue(manager.allNotifications.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notifier.post(Delivered(event, context), null, null, null)
        // The id comes from NotificationIds.forEvent, so the lookup finds the notification posted
        // for this event.
        assertEquals("visit", manager.getNotification(NotificationIds.forEvent(event)).channelId)
    }

    @Test
    fun aChangeOrderWhoseFirstFetchFailsIsStillAnnouncedOnTheNextPoll() = runBlocking {
        val backend = FakeTikramBackend().apply {
            jobState.value = FakeFixtures.job("arrived", "arrived")
            changeOrderState.value = listOf(FakeFixtures.changeOrder("awaiting_customer"))
        }
        val targets = MutableStateFlow(
            WatchTargets(signedIn = true, contextKey = FakeFixtures.salimContext.key, contextKind = "customer", jobId = FakeFixtures.JOB_ID),
        )
        var fetches = 0
        val served = PollSource.of(backend)
        // Delegates every call to the fake's own source except changeOrders. On its first call,
        // fetches++ yields 0 and then becomes 1, so only that call throws and every later call
        // reaches the backend.
        val source = object : PollSource by served {
            override suspend fun changeOrders(jobId: String): List<ChangeOrder> {
                if (fetches++ == 0) throw IOException("network down")
                return served.changeOrders(jobId)
            }
        }
        val watcher = LongPollServerEvents(source, targets, { LongPollServerEvents.Config(threadLongPoll = false) })
        val announced = async(Dispatchers.Default) {
            withTimeout(10_000) { watcher.events.first { it is ServerEvent.ChangeOrderNeedsApproval } }
        }
        withTimeout(10_000) { watcher.snapshot.first { FakeFixtures.JOB_ID in it.jobs } }
        // The job's move to change_order_pending is what the watcher reacts to. With the first
        // fetch failing, the announcement can only come from a fetch made after it.
        backend.jobState.value = FakeFixtures.job("change_order_pending", "change_order")
        watcher.wake()
        assertEquals(FakeFixtures.CHANGE_ORDER_ID, (announced.await() as ServerEvent.ChangeOrderNeedsApproval).coId)
    }
}
