/*
 * Renders LiveUpdatesLayer over a full-screen box for a model signed in as a customer against the
 * fake backend. It shows a job notice through model.live, then taps the notice's title. The tap
 * must hand the deep link's route to the navigation callback and set the model's job id from the
 * link, so both the screen opened and the job it shows follow the notice.
 */
package om.tikram.app.notify

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import om.tikram.app.events.ServerEvent
import om.tikram.app.flow.FlowModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An event notice over the screen, as the nav host lays the live-updates layer: tapped, it opens its screen. */
@RunWith(RobolectricTestRunner::class)
class LiveNoticeTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aJobNoticeShowsOverTheScreenAndItsLinkOpensTheJob() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val backend = FakeTikramBackend()
        // Verifying the one-time code signs the fake backend in before FlowModel is built over it.
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        val model = FlowModel(app, MemorySessionStore(), backend)
        val opened = mutableListOf<String>()
        compose.setContent {
            TikramTheme(dark = false) {
                // The third argument collects each route the layer asks to open; the two callbacks
                // after it are left empty.
                Box(Modifier.fillMaxSize()) { LiveUpdatesLayer(model, "hm-home", { opened += it }, {}, {}) }
            }
        }

        model.live.show(
            Copy("jobs", Text.Raw("Your pro is on the way"), Text.Raw("Ahmed is 10 minutes away"), "status"),
            DeepLink("jb-tracking", jobId = "job-7"),
            ServerEvent.JobStatusChanged("job-7", "en_route"),
        )
        compose.onNodeWithText("Your pro is on the way").performClick()

        assertEquals(listOf("jb-tracking"), opened)
        assertEquals("job-7", model.jobId)
    }
}
