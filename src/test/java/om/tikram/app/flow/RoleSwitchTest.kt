/*
 * Checks that choosing a context in the role switcher makes it the backend's active context. It
 * also opens that context's home route, closes the switcher and drops the job held by the flow
 * left behind. A partner signs in and a persona is assumed before the model is built.
 */
package om.tikram.app.flow

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoleSwitchTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun pickingAContextInTheSwitcherLandsOnItsHomeWithTheOldFlowDropped() {
        val backend = FakeTikramBackend()
        runBlocking {
            backend.session.verifyOtp(FakeFixtures.JOSEPH_PHONE, FakeFixtures.OTP_CODE, "partner")
            backend.contexts.assumePersona("joseph")
        }
        val model = FlowModel(context, MemorySessionStore(), backend)
        model.switcherOpen = true
        // A job id from the earlier flow, there only so the test can see it cleared.
        model.jobId = "job-of-the-dispatcher"
        val opened = mutableListOf<String>()

        model.selectContext(FakeFixtures.sureshContext.key!!) { opened += it }
        // The switch finishes on the main looper, so its posted work is run before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(FakeFixtures.sureshContext, backend.contexts.active.value)
        // Exactly one route is opened: the home of the chosen context.
        assertEquals(listOf("rn-tech-today"), opened)
        assertFalse(model.switcherOpen)
        assertNull(model.jobId)
    }
}
