/*
 * Walks a new customer through the real navigation host, from splash to the style step, against an
 * in-memory backend. Each screen is found by its string resource rather than by fixed words, and
 * each waitFor blocks up to ten seconds until a screen's text shows, which keeps the taps behind
 * asynchronous screen changes. At the end the test checks that the backend holds the chosen PIN
 * and that the device is registered.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import om.tikram.app.R
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import om.tikram.app.feature.onboarding.PinStage
import om.tikram.app.navigation.MainFlowNavHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingNavTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Resolves a string resource to the text the composed screens show.
     */
    private fun text(id: Int) = context.getString(id)

    /**
     * Exact match on the resolved text; waitUntil throws if the text does not appear within ten
     * seconds.
     */
    private fun waitFor(id: Int) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aNewCustomerSignsInWithPhoneAndCodeThenSetsAPinAndReachesTheStyleStep() {
        val backend = FakeTikramBackend()
        val model = FlowModel(context, MemorySessionStore(), backend)
        compose.setContent { TikramTheme { MainFlowNavHost(model, "en", {}) } }

        // Splash → language → welcome (skipped) → role.
        waitFor(R.string.ob02_title)
        compose.onNodeWithText(text(R.string.ob02_continue)).performClick()
        compose.onNodeWithText(text(R.string.ob03_skip)).performClick()
        compose.onNodeWithText(text(R.string.ob04_customer)).performClick()
        compose.onNodeWithText(text(R.string.ob04_continue)).performClick()

        // Phone → code on the fake backend.
        compose.onNode(hasSetTextAction()).performTextInput("91234567")
        compose.onNodeWithText(text(R.string.ob05_send)).performClick()
        waitFor(R.string.ob06_title)
        // No button is pressed after the code; the PIN screen follows from the input alone.
        compose.onNode(hasSetTextAction()).performTextInput("123456")

        // A new device chooses its PIN and repeats it; the customer named on the account goes on
        // to the style step.
        waitFor(R.string.ob07_choose)
        // A new device starts at PinStage.Choose rather than Enter.
        assertEquals(PinStage.Choose, model.pinStage)
        compose.onNode(hasSetTextAction()).performTextInput("246810")
        waitFor(R.string.ob07_repeat)
        // Typed a digit at a time, as a person types it.
        "246810".forEach { compose.onNode(hasSetTextAction()).performTextInput(it.toString()) }
        waitFor(R.string.ob_style_title)
        assertEquals("246810", backend.pin)
        // Repeating the PIN both stores it on the backend and registers the device.
        assertTrue(backend.session.state.value.deviceRegistered)
    }
}
