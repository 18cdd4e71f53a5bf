/*
 * Drives the customer's offer comparison through three composed routes on an in-memory backend,
 * switching between them with a plain route string instead of a navigation host. The test seeds
 * the shared FlowModel with a job, round and category. It lets OffersRoute wait for the pros'
 * answers, then checks that each tap changes the route and also records the selection on the model
 * that the next route reads.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import om.tikram.app.feature.match.ProReviewsRoute
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OffersFlowTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Polls the semantics tree for up to ten seconds until some node contains the text as a
     * substring; if none appears in time, waitUntil throws and the test fails there.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the first substring match and scrolls it into view before clicking, so a text repeated
     * on screen or below the fold still gets exactly one click.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text, substring = true).onFirst().performScrollTo().performClick()

    @Test
    fun comparingOffersOpensOneThenItsProsReviewsFilteredAndPagedOn() {
        val backend = FakeTikramBackend()
        val model = FlowModel(context, MemorySessionStore(), backend)
        model.jobId = FakeFixtures.JOB_ID
        model.roundId = FakeFixtures.ROUND_ID
        model.category = "ac"
        // Held in Compose state, so assigning it through go recomposes the content onto the next
        // route; a route string outside the three branches renders nothing.
        var route by mutableStateOf("mt-offers")
        val go: (String) -> Unit = { route = it }

        compose.setContent {
            TikramTheme(dark = false) {
                when (route) {
                    "mt-offers" -> OffersRoute(model, back = {}, go = go)
                    "mt-offer-detail" -> OfferDetailRoute(model, back = {}, go = go)
                    "mt-reviews" -> ProReviewsRoute(model, back = {}, go = go)
                }
            }
        }
        // The pros answer one poll at a time; the second offer makes it a comparison.
        waitFor("2 of 5 pros answered")
        val first = FakeFixtures.offers.first()
        tap(first.merchantName!!)
        assertEquals("mt-offer-detail", route)
        // The next route reads the offer from the model, so the tap must set chosenOfferId as well
        // as change the route.
        assertEquals(first.id, model.chosenOfferId)

        waitFor("★")
        tap("★")
        assertEquals("mt-reviews", route)
        // The star opens the reviews of the offer's technician, whose id the reviews route reads
        // from the model.
        assertEquals(first.technician!!.id, model.reviewTechnicianId)

        // The AC reviews first, a page of them; more on request, then every trade.
        waitFor("Show more reviews")
        tap("Show more reviews")
        // This match is exact rather than a substring; the button disappearing means no further
        // page is offered, and only then is the filter widened to every trade.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Show more reviews")).fetchSemanticsNodes().isEmpty() }
        tap("All (63)")
        waitFor("Fixed the leak under the sink.")
    }
}
