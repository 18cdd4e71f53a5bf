/*
 * Robolectric tests cover how FlowModel resumes a saved job and how its static rank tables order
 * the steps of a job and of an ask. The resume tests seed a MemorySessionStore with FlowIds and an
 * active context on the fake, call the resume path, drain the main looper and then read the routes
 * passed to the callbacks. The rank test checks routeRank, jobRank and askRank against one
 * another.
 */
package om.tikram.app.flow

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.FlowIds
import om.tikram.app.data.session.MemorySessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlowModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun pastThePinTheSavedJobReopensAtItsCurrentStatus() {
        val backend = FakeTikramBackend()
        val home = backend.f.salimContext
        backend.activeContext.value = home
        backend.jobState.value = backend.f.job("en_route", "on_the_way")
        val session = MemorySessionStore()
        // The saved key matches the active context, so this job may be resumed.
        session.flowIds = FlowIds(jobId = backend.jobState.value.id, contextKey = home.key)
        val model = FlowModel(context, session, backend)
        val opened = mutableListOf<String>()

        // The first callback receives the root route and the second the route pushed over it.
        model.continueAfterAuthentication({ opened += "root $it" }, { opened += it }, freshPartnerResume = false)
        shadowOf(Looper.getMainLooper()).idle()

        // An "en_route" job opens home as the root and tracking above it, in that order.
        assertEquals(listOf("root hm-home", "jb-tracking"), opened)
        assertEquals(backend.jobState.value.id, model.jobId)
        assertFalse(model.resuming)
    }

    @Test
    fun aSavedJobFromAnotherContextIsNotResumed() {
        val backend = FakeTikramBackend()
        backend.activeContext.value = backend.f.salimContext
        val session = MemorySessionStore()
        // The key differs from the active context, so resume must open nothing and leave jobId
        // null.
        session.flowIds = FlowIds(jobId = backend.jobState.value.id, contextKey = "someone-else")
        val model = FlowModel(context, session, backend)
        val opened = mutableListOf<String>()

        model.resume { opened += it }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(emptyList<String>(), opened)
        assertEquals(null, model.jobId)
    }

    @Test
    fun jobRungsFollowTheVisitAndStatusesLandOnTheirRung() {
        val visit = listOf("jb-booked", "jb-tracking", "jb-arrival", "jb-change-order", "jb-done", "jb-rate", "jb-released")
        // sortedBy is stable, so an unchanged list means each rung ranks no lower than the one
        // before it.
        assertEquals(visit, visit.sortedBy { FlowModel.routeRank(it) })
        // The working variant of tracking shares the arrival rung.
        assertEquals(FlowModel.routeRank("jb-arrival"), FlowModel.routeRank("jb-tracking-working"))
        // Routes outside the job, and the cancelled status, rank -1.
        assertEquals(-1, FlowModel.routeRank("hm-home"))
        assertEquals(FlowModel.routeRank("jb-change-order"), FlowModel.jobRank("change_order_pending"))
        assertEquals(-1, FlowModel.jobRank("cancelled"))
        // Understanding and the self-test share rank 2.
        assertEquals(listOf(0, 1, 2, 2, 3), listOf("ak-describe", "ak-safety", "ak-understand", "ak-selftest", "ak-diagnosis").map(FlowModel::askRank))
    }
}
