/*
 * Compose tests cover the end of a visit: DoneRoute confirms the finished work and RateRoute sends
 * a rating with a tip. Each test builds its own FakeTikramBackend with the job set to a status,
 * then a FlowModel pointed at the fixture job. After the taps, it checks the fake's job and
 * payment intent states and the model's rating fields.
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
import om.tikram.app.design.formatOmr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinishVisitTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun confirmingTheDoneWorkCapturesThePaymentAwaitsTheReleaseAndOffersTheRating() {
        val backend = FakeTikramBackend()
        // The job starts at "work_done", the status before the customer confirms.
        backend.setJob("work_done", "done")
        val model = FlowModel(context, MemorySessionStore(), backend)
        // jobId is set before composing so the route loads this job.
        model.jobId = FakeFixtures.JOB_ID
        val went = mutableListOf<String>()

        compose.setContent { TikramTheme(dark = false) { DoneRoute(model, home = {}, go = { went += it }, follow = { went += it }) } }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("It works")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("It works").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Rate the visit")).fetchSemanticsNodes().isNotEmpty() }

        // Confirming is expected to complete the job, capture the intent and leave the model
        // awaiting release.
        assertEquals("completed", backend.jobState.value.status)
        assertEquals("captured", backend.intentState.value.status)
        assertTrue(model.awaitingRelease)
        compose.onNodeWithText("Rate the visit").performScrollTo().performClick()
        // Only the rating route reached go, and follow was never called.
        assertEquals(listOf("jb-rate"), went)
    }

    @Test
    fun ratingTheProWithATipSendsItAndGoesHomeWithAFreshDraft() {
        val backend = FakeTikramBackend()
        backend.setJob("completed", "done")
        val model = FlowModel(context, MemorySessionStore(), backend)
        model.jobId = FakeFixtures.JOB_ID
        var home = 0

        compose.setContent { TikramTheme(dark = false) { RateRoute(model, back = {}, home = { home++ }) } }
        // The chip is found by the same formatter, applied to 1_000L, that the screen uses for its
        // label.
        val tip = formatOmr(1_000L)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(tip)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("5★").performScrollTo().performClick()
        compose.onNodeWithText(tip).performScrollTo().performClick()
        // The tapped chip sits at index 1 of the tip choices.
        assertEquals(1, model.tipIndex)
        compose.onNodeWithText("Send").performScrollTo().performClick()
        compose.waitUntil(5_000) { home == 1 }

        // After the send, the stars are back to 0 and the tip is null, which is a fresh draft.
        assertEquals(0, model.techStars)
        assertNull(model.tipIndex)
    }
}
