package om.tikram.app.feature.feedback

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.model.AiConsent
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.send
import om.tikram.app.flow.startNewAsk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The question conversation a report started on the ask is bound to, as the feedback layer reads it. */
@RunWith(RobolectricTestRunner::class)
class FeedbackConversationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = FakeTikramBackend()
    private val model = FlowModel(context, MemorySessionStore(), backend)

    private fun ask(words: String) {
        model.send(words, null, true) {}
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aReportOnTheQuestionConversationIsBoundToItsThreadUntilANewAskStartsInIt() {
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        backend.consents[AiConsent.KIND] = true
        ask("The AC is dripping in the majlis")

        val atTrigger = feedbackConversationBindingOnRoute(model, "ak-understand")
        assertNotNull(atTrigger)
        assertEquals("thread-salim", atTrigger!!.threadId)
        assertEquals(backend.session.state.value.verifiedUserId, atTrigger.ownerId)
        // Off a question conversation a report carries none.
        assertNull(feedbackConversationBindingOnRoute(model, "hm-home"))

        // A new ask in the same thread starts a new epoch: the report taken before no longer binds.
        model.startNewAsk()
        ask("Now the kitchen tap leaks")
        val now = feedbackConversationBindingOnRoute(model, "ak-understand")
        assertEquals("thread-salim", now?.threadId)
        assertFalse(feedbackCaptureBindingStillCurrent("ak-understand", "ak-understand", atTrigger, now, 1, 1))
    }
}
