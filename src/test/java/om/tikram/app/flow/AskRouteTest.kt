/*
 * Composes the urgent callout route and its wait route for a customer with an open gas callout,
 * switching between them with a state variable as a navigation host would. It checks that the
 * hazard and the price notice show, that the price cannot be confirmed before one exists, and that
 * asking a question moves to the wait route. There, the hazard stays visible while a pro is sought
 * and confirming still fails.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AskRouteTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds a signed-in customer on its own fresh backend, so every call to it starts from clean
     * data.
     */
    private fun customerModel(): FlowModel {
        val backend = FakeTikramBackend()
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        return FlowModel(context, MemorySessionStore(), backend)
    }

    @Test
    fun anUrgentGasCalloutIsAskedForAndItsWaitShowsTheHazardUntilAPriceIsKnown() {
        val model = customerModel()
        // As the safety route offers it for an unresolved gas hold.
        model.openUrgentCallout(UrgentCallout(UrgentHazard.Gas), "gas")
        // The navigate callback writes this state, and the when-block below recomposes to the
        // chosen route.
        var route by mutableStateOf("ak-urgent-callout")
        compose.setContent {
            TikramTheme(dark = false) {
                when (route) {
                    "ak-urgent-callout" -> UrgentCalloutRoute(model, {}, { route = it })
                    else -> UrgentCalloutWaitRoute(model, {})
                }
            }
        }

        compose.onNodeWithText("Gas leak").assertExists()
        // Both texts come from the callout's hazard and its pre-price notice before anything is
        // clicked.
        compose.onNodeWithText("The price will be confirmed before anyone comes.").assertExists()
        // No price yet: the price cannot be agreed to.
        compose.onNodeWithText("Confirm the price").assertIsNotEnabled()
        // Asking a question is what moves the callout on; the route passed to the navigate
        // callback is checked next.
        compose.onNodeWithText("Ask a question").performClick()
        compose.waitForIdle()

        assertEquals("ak-urgent-wait", route)
        compose.onNodeWithText("Gas leak").assertExists()
        compose.onNodeWithText("Finding a pro…").assertExists()
        // Confirming is refused while no price is known, even after moving to the wait route.
        assertFalse(model.confirmUrgentCallout())
    }
}
