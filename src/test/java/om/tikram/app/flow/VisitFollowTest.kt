/*
 * Checks the customer's arrival step. With the fake job at its arrived state, tapping the button
 * that confirms the pro at the door should follow on to the working view of tracking and record
 * the job as verified in the model.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisitFollowTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun confirmingTheProAtTheDoorMovesTheVisitOnToTheWork() {
        val backend = FakeTikramBackend()
        // Both values given to setJob are arrived, so the route opens at the arrival step the test
        // taps through.
        backend.setJob("arrived", "arrived")
        val model = FlowModel(context, MemorySessionStore(), backend)
        model.jobId = FakeFixtures.JOB_ID
        val followed = mutableListOf<String>()

        compose.setContent { TikramTheme(dark = false) { ArrivalRoute(model, up = {}, follow = { followed += it }) } }

        // Scrolls first so the click lands even if the button lies below the visible area.
        compose.onNodeWithText("Yes, it's Suresh").performScrollTo().performClick()
        // The confirmation completes asynchronously, so the test waits up to five seconds for the
        // follow callback and fails if it never comes.
        compose.waitUntil(5_000) { followed.isNotEmpty() }
        assertEquals(listOf("jb-tracking-working"), followed)
        assertEquals(FakeFixtures.JOB_ID, model.verifiedJobId)
    }
}
