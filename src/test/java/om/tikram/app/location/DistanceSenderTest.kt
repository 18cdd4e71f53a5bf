package om.tikram.app.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.LocationAck
import om.tikram.app.data.model.LocationPing
import om.tikram.app.data.model.LocationPingsIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The trip's fixes, read from the platform's LocationManager, as the sender posts them. */
@RunWith(RobolectricTestRunner::class)
class DistanceSenderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(LocationManager::class.java)!!
    private val start = 1_800_000_000_000L
    private var now = start

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** Each tick's sleep is where the phone moves: a new GPS fix arrives on the main looper. */
    private fun sender(post: suspend (LocationPingsIn) -> LocationAck) = DistanceSender(
        post = post,
        fixes = AndroidTripFixes(app),
        nowMs = { now },
        sleep = { ms ->
            now += ms
            check(now < start + 20 * DistanceSender.INTERVAL_MS) { "the trip never stopped" }
            // The platform's clock moves with the trip, so the location service sees time pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            shadowOf(manager).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    time = now
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    latitude = 23.58
                    longitude = lngAt(now)
                    accuracy = 8f
                },
            )
            shadowOf(Looper.getMainLooper()).idle()
        },
    )

    private fun lngAt(t: Long) = 58.38 + t % 100_000 / 1e7

    @Test
    fun fixesArePostedUntilA409StopsTheTripAndItsLocationUpdates() = runBlocking {
        // The first tick finds no fix yet; the first arrives during its sleep.
        val firstFixAt = now + DistanceSender.INTERVAL_MS
        val posted = mutableListOf<LocationPingsIn>()
        val stop = sender { batch ->
            posted += batch
            if (posted.size == 1) LocationAck("on", batch.pings.size, 0)
            else throw TikramApiException("not_en_route", 409, "not en route")
        }.run("job-1")

        assertEquals(SenderStop.NotEnRoute, stop)
        assertEquals(2, posted.size)
        assertEquals("job-1", posted[0].jobId)
        assertEquals(
            listOf(LocationPing(DistanceSender.utc(firstFixAt), 23.58, lngAt(firstFixAt), 8.0, null, false)),
            posted[0].pings,
        )
        // The sender switched the fixes off on its way out.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun aBatchRefusedByTheNetworkGoesAgainWithTheNextFix() = runBlocking {
        val posted = mutableListOf<LocationPingsIn>()
        val stop = sender { batch ->
            posted += batch
            when (posted.size) {
                1 -> throw IOException("offline")
                2 -> LocationAck("on", batch.pings.size, 0)
                else -> throw TikramApiException("forbidden", 403, "forbidden")
            }
        }.run("job-2")

        assertEquals(SenderStop.Refused, stop)
        assertEquals(listOf(1, 2, 1), posted.map { it.pings.size })
        // The retried batch still leads with the fix that failed to go.
        assertEquals(posted[0].pings[0], posted[1].pings[0])
    }
}
