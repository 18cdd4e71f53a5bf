package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onLast
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.model.AiConsent
import om.tikram.app.data.model.Message
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DescribeRouteTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = FakeTikramBackend()
    private val model = FlowModel(context, MemorySessionStore(), backend)
    /**
     * Holding the route in state lets a navigate callback recompose showAsk onto the new screen.
     */
    private var route by mutableStateOf("ak-describe")

    init {
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
    }

    /** The ask's routes as the nav host joins them, moving on through replace. */
    private fun showAsk() {
        // Routes other than these two compose nothing, so leaving the pair shows an empty screen.
        compose.setContent {
            TikramTheme(dark = false) {
                when (route) {
                    "ak-describe" -> DescribeRoute(model, {}, { route = it })
                    "ak-safety" -> SafetyRoute(model, {}, { route = it })
                }
            }
        }
    }

    private fun typeAndSend(words: String) {
        // The composer is opened and the draft set on the model directly; only the send tap goes
        // through the UI.
        model.composerOpen = true
        model.describeDraft = words
        compose.onNodeWithContentDescription("Send").performClick()
        // Waits for the send and any reply to settle before the caller reads the route or the
        // messages.
        compose.waitForIdle()
    }

    @Test
    fun aTypedProblemStopsAtTheSafetyCardUntilAcknowledgedThenItsQuestionsEndInAPrice() {
        backend.consents[AiConsent.KIND] = true
        model.openAskFromHome({ route = it })
        showAsk()
        typeAndSend("Water is dripping from the majlis light")

        // The safety hold comes first: the questions wait behind it.
        assertEquals("ak-safety", route)
        // Safety comes first: no question card has been posted yet.
        assertTrue(backend.messageList.value.none { it.kind == "question_card" })
        compose.onNodeWithText("I'm safe, continue").performClick()
        compose.waitForIdle()
        // Acknowledging returns the flow to the describe route and records the safety event.
        assertEquals("ak-describe", route)
        assertTrue("safety-s3" in model.safetyAcked)

        // Each question card is answered in the conversation ("don't know" leads the fake to an
        // inspection price) until the price comes.
        var asked = 0
        while (backend.messageList.value.none { it.kind == "price_card" } && asked < 10) {
            compose.onAllNodesWithText("I don't know").onLast().performClick()
            compose.waitForIdle()
            asked++
        }
        // As in the model-level test, the 10-answer limit keeps a fake that never prices from
        // looping forever, and asked > 0 proves that questions came before the price.
        assertTrue(asked > 0)
        assertTrue(backend.messageList.value.any { it.kind == "price_card" })
        assertFalse(model.turnPending)
    }

    @Test
    fun aSendThatFailedStaysMarkedAndIsSentAgainByItsRetry() {
        // Without the AI consent the server refuses the ask.
        backend.consents[AiConsent.KIND] = false
        model.openAskFromHome({ route = it })
        showAsk()
        typeAndSend("The AC is not cooling")

        // single() asserts that exactly one optimistic text is shown for the refused send.
        val failed = model.optimisticTexts.single()
        assertTrue(failed.failed)
        assertTrue(backend.messageList.value.none { it.senderKind == "customer" })

        backend.consents[AiConsent.KIND] = true
        // The retry reuses the message's client id, so the same entry is resent rather than a new
        // one being added.
        model.retryOptimistic(failed.clientMessageId)
        compose.waitForIdle()
        assertEquals("The AC is not cooling", backend.messageList.value.first { it.senderKind == "customer" }.text)
        // A successful retry clears the failed mark from every optimistic text.
        assertTrue(model.optimisticTexts.none { it.failed })
    }

    @Test
    fun aFirstSentTextOtherThanTheHeldWordsStaysInTheThread() {
        val messages = listOf(
            Message("m1", 1, senderKind = "customer", kind = "text", text = "The sink drains slowly"),
            Message("m2", 2, senderKind = "concierge", kind = "text", text = "Since when?"),
        )

        // The held words differ from m1's text, so m1 is kept as a thread row and not taken as the
        // typed entry.
        val layout = describeLayout(messages, "Water leaks under the sink", null, "Photo")

        assertEquals("Water leaks under the sink", layout.typed)
        // Both messages stay in their sequence order as later rows, after the typed words.
        assertEquals(
            listOf("The sink drains slowly", "Since when?"),
            layout.later.map { (it as DescribeRow.Text).text },
        )
    }
}
