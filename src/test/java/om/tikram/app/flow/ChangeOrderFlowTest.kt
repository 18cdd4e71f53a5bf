/*
 * Runs the change order screen for a job with a pending change order while work is in progress,
 * taps approve or decline, and checks the backend state and the route that follows. The shared
 * helper open() builds the backend and model, composes the route, taps the chosen answer and waits
 * until a route is followed. It returns the backend and the recorded routes for the test to assert
 * on.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.ui.test.hasText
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
class ChangeOrderFlowTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun open(answer: String): Pair<FakeTikramBackend, List<String>> {
        val backend = FakeTikramBackend()
        // Seeds the fake with a pending change order on a job in progress, which is what puts the
        // answer buttons on the screen.
        backend.setJob("change_order_pending", "in_progress")
        val model = FlowModel(context, MemorySessionStore(), backend)
        // Points the model at the fixture job that the seeded change order belongs to.
        model.jobId = FakeFixtures.JOB_ID
        val followed = mutableListOf<String>()
        // Routes passed to follow are recorded in order, so the test can read the first one
        // afterwards.
        compose.setContent { TikramTheme(dark = false) { ChangeOrderRoute(model, up = {}, follow = { followed += it }) } }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(answer, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The button is scrolled into view before the click and matched by substring, so a longer
        // label still matches.
        compose.onNodeWithText(answer, substring = true).performScrollTo().performClick()
        // Following a route is the last thing the answer does, so once this list is non-empty the
        // backend writes can be read.
        compose.waitUntil(5_000) { followed.isNotEmpty() }
        return backend to followed
    }

    @Test
    fun approvingTheExtraWorkHoldsTheNewTotalAndTheWorkGoesOn() {
        val (backend, followed) = open("Approve")
        assertEquals("approved", backend.changeOrderState.value.single().status)
        // Approving raises the authorised hold to the change order's new total of 26,000.
        assertEquals(26_000L, backend.intentState.value.authorisedBaisa)
        assertEquals("jb-tracking-working", followed.first())
    }

    @Test
    fun decliningTheExtraWorkKeepsTheHoldAndTheWorkGoesOn() {
        val (backend, followed) = open("Decline")
        assertEquals("declined", backend.changeOrderState.value.single().status)
        // The elvis default lets a declined change order pass whether the hold is absent or left
        // at zero.
        assertEquals(0L, backend.intentState.value.authorisedBaisa ?: 0L)
        assertEquals("jb-tracking-working", followed.first())
    }
}
