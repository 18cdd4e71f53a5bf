/*
 * Compose tests cover waiting on an invite round, asking again at another time, and cancelling the
 * request. The model is preset with the fixture job, round and spec ids, so each test starts with
 * a request already out. The route's replace callback records where it leads, and the fake's
 * invite requests and job status show what the model sent. The cancel test signs the customer in
 * first.
 */
package om.tikram.app.flow

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InviteFlowTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = FakeTikramBackend()
    /**
     * Each test gets a new instance, so each starts from these fixture ids and a fresh fake.
     */
    private val model = FlowModel(context, MemorySessionStore(), backend).apply {
        jobId = FakeFixtures.JOB_ID
        roundId = FakeFixtures.ROUND_ID
        specId = FakeFixtures.SPEC_ID
    }

    @Test
    fun waitingOnTheInviteRoundMovesToTheOffersOnceAProAnswers() {
        val went = mutableListOf<String>()
        compose.setContent { TikramTheme(dark = false) { InviteRoute(model, back = {}, replace = { went += it }) } }
        // Polling may take several rounds, so the wait is 10 seconds, until replace has led to the
        // offers.
        compose.waitUntil(10_000) { "mt-offers" in went }
        assertEquals(FakeFixtures.ROUND_ID, model.inviteRound?.id)
        assertTrue(model.candidates.isNotEmpty())
    }

    @Test
    fun askingAgainAtAnotherTimeOpensAFreshRoundOnTheSpecsCardAndFollowsIt() {
        // The second of the effective slots for the current job is picked.
        val slot = model.wiaEffectiveSlots(backend.jobState.value)[1]
        model.askAgain(listOf(slot))
        shadowOf(Looper.getMainLooper()).idle()

        // single requires that asking again sent exactly one invite request.
        val sent = backend.inviteRequestsById.values.single()
        assertEquals(FakeFixtures.SPEC_ID, sent.jobSpecId)
        assertEquals(listOf(slot), sent.preferredWindows)
        // The model follows the new round returned for the request, and its busy flag is down
        // again.
        assertEquals(sent.result.id, model.roundId)
        assertFalse(model.askAgainBusy)
    }

    @Test
    fun aSignedInCustomerCancelsTheRequestWhileItWaitsForOffers() {
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        compose.setContent { TikramTheme(dark = false) { InviteRoute(model, back = {}, replace = {}) } }
        // Each tap waits up to 10 seconds for the text, scrolls it into view and clicks it.
        fun tap(text: String) {
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(text).performScrollTo().performClick()
        }
        tap("Cancel request")
        tap("Yes, cancel request")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Request cancelled")).fetchSemanticsNodes().isNotEmpty() }
        // Confirming the cancel is expected to set the fake's job status to "cancelled".
        assertEquals("cancelled", backend.jobState.value.status)
    }
}
